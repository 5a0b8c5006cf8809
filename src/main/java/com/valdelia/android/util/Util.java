package com.valdelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.model.GeoLocation;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class Util {

    private static final String TAG = "Util";

    /**
     * At most this many cities are offered by a city search.
     */
    private static final int MAX_CITY_RESULTS = 20;

    // Strings

    /**
     * "" for null, otherwise the string itself.
     */
    public static String safeGetString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Capitalizes the first letter of every word: "fuel receipt" gives "Fuel Receipt". Null stays
     * null.
     */
    public static String upperCaseFirstLetters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                sb.append(c);
            } else {
                sb.append(wordStart ? Character.toUpperCase(c) : c);
                wordStart = false;
            }
        }
        return sb.toString();
    }

    // Display

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Makes child react to touches up to extraPadding pixels outside its bounds, through a
     * TouchDelegate on parent. The bounds are taken once parent has been laid out.
     */
    public static void expandTouchArea(final View parent, final View child, final int extraPadding) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                child.getHitRect(rect);
                rect.top -= extraPadding;
                rect.left -= extraPadding;
                rect.bottom += extraPadding;
                rect.right += extraPadding;
                parent.setTouchDelegate(new TouchDelegate(rect, child));
            }
        });
    }

    // App

    /**
     * The installed app's versionCode, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "getAppVersionCode error: " + e.toString());
            return 0;
        }
    }

    // Files and crypto

    /**
     * The file's bytes Base64-encoded with the given android.util.Base64 flags, or null when the
     * file cannot be read.
     */
    public static String getBase64Data(File file, int flags) {
        try {
            return Base64.encodeToString(FileUtil.readFile(file), flags);
        } catch (Exception e) {
            DebugLog.e(TAG, "getBase64Data error: " + e.toString());
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of payload with an RSA public key (PKCS#1 v1.5 padding). The key
     * is a Base64 X.509 SubjectPublicKeyInfo, with or without its PEM header lines.
     */
    public static byte[] encryptRSA(String payload, String publicKey) throws Exception {
        String base64Key = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(payload.getBytes("UTF-8"));
    }

    // Preferences

    /**
     * Stores a list of strings, in order, under key in the named preferences file.
     */
    public static void setStringArrayPref(Context context, String prefsName, String key, ArrayList<String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (values == null) {
            editor.remove(key);
        } else {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            editor.putString(key, array.toString());
        }
        editor.apply();
    }

    /**
     * The list stored by setStringArrayPref, or an empty list.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String prefsName, String key) {
        ArrayList<String> values = new ArrayList<String>();
        String json = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            } catch (JSONException e) {
                DebugLog.e(TAG, "getStringArrayPref error: " + e.toString());
            }
        }
        return values;
    }

    // City search

    /**
     * A city found by searchCity.
     */
    static class CityResult {
        final String city;
        final String stateAbbr;
        final String stateName;

        CityResult(String city, String stateAbbr, String stateName) {
            this.city = city;
            this.stateAbbr = stateAbbr;
            this.stateName = stateName;
        }

        /**
         * What the suggestion list shows and what a picked suggestion leaves in a location field:
         * "City, ST".
         */
        @Override
        public String toString() {
            return city + ", " + stateAbbr;
        }
    }

    /**
     * Offers as suggestions in view the places whose "City, ST" starts with text, as the server's
     * geo locations (GEO_LOCATIONS_API) give them; the suggestions are set on the UI thread when
     * the answer comes. date is the log date the entry is for; the search does not narrow by it.
     */
    public static void searchCity(Context context, String text, String date, AutoCompleteTextView view) {
        searchCity(context, text, null, date, view, null, null);
    }

    /**
     * As searchCity(context, text, date, view), and listener is told when a suggestion is picked.
     */
    public static void searchCity(Context context, String text, String date, AutoCompleteTextView view, AdapterView.OnItemClickListener listener) {
        searchCity(context, text, null, date, view, null, listener);
    }

    /**
     * City search for an address: only cities of state (full name or abbreviation; null for
     * any). Picking a suggestion leaves the city name alone in cityView and selects its state in
     * stateView, whose items are state names or abbreviations.
     */
    public static void searchCity(Context context, String text, String state, String date, AutoCompleteTextView cityView, AdapterView<?> stateView) {
        searchCity(context, text, state, date, cityView, stateView, null);
    }

    private static void searchCity(final Context context, final String text, final String state, final String date,
                                   final AutoCompleteTextView view, final AdapterView<?> stateView,
                                   final AdapterView.OnItemClickListener listener) {
        if (view == null || text == null || TextUtils.isEmpty(text.trim())) {
            return;
        }

        APIClient.getInstance(context).getGeoLocations(text.trim(), new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                final List<CityResult> cities = new ArrayList<CityResult>();
                for (GeoLocation location : APIDataParser.getGeoLocations(response.response)) {
                    if (cities.size() < MAX_CITY_RESULTS && (TextUtils.isEmpty(state)
                            || TextUtils.equals(state, location.state) || TextUtils.equals(state, location.state_name))) {
                        cities.add(new CityResult(location.city, location.state, location.state_name));
                    }
                }
                DebugLog.d(TAG, "searchCity: " + text + "  state: " + state + "  date: " + date + "  found: " + cities.size());

                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<CityResult> adapter = new ArrayAdapter<CityResult>(context, android.R.layout.simple_dropdown_item_1line, cities);
                        view.setAdapter(adapter);

                        if (stateView != null) {
                            final AdapterView.OnItemClickListener previous = view.getOnItemClickListener() instanceof CityClickListener
                                    ? ((CityClickListener) view.getOnItemClickListener()).previous
                                    : view.getOnItemClickListener();
                            view.setOnItemClickListener(new CityClickListener(view, stateView, previous));
                        } else if (listener != null) {
                            view.setOnItemClickListener(listener);
                        }

                        // show the suggestions for what is typed now
                        adapter.getFilter().filter(view.getText(), view);
                    }
                });
            }
        });
    }

    /**
     * Puts the picked city's name in the city field and its state in the state picker, then
     * hands the click on to the listener the field had before.
     */
    static class CityClickListener implements AdapterView.OnItemClickListener {
        final AutoCompleteTextView cityView;
        final AdapterView<?> stateView;
        final AdapterView.OnItemClickListener previous;

        CityClickListener(AutoCompleteTextView cityView, AdapterView<?> stateView, AdapterView.OnItemClickListener previous) {
            this.cityView = cityView;
            this.stateView = stateView;
            this.previous = previous;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof CityResult) {
                CityResult city = (CityResult) item;
                cityView.setText(city.city);
                cityView.setSelection(cityView.getText().length());
                Adapter states = stateView.getAdapter();
                if (states != null) {
                    for (int i = 0; i < states.getCount(); i++) {
                        Object s = states.getItem(i);
                        if (s != null && (TextUtils.equals(s.toString(), city.stateAbbr) || TextUtils.equals(s.toString(), city.stateName))) {
                            stateView.setSelection(i);
                            break;
                        }
                    }
                }
            }
            if (previous != null) {
                previous.onItemClick(parent, v, position, id);
            }
        }
    }
}
