/*
 * Builds the navigation drawer list: a header row, one row per navigation_title_array entry with
 * an inactive/active icon pair, and a footer with the user's name or email, the app version and a
 * logout button. The host activity must implement OnListItemClickListener; it is cast in onAttach
 * and handed to the adapter there or in onActivityCreated, whichever runs while both exist.
 * onListItemClick turns list positions into listener calls, and the footer's logout button calls
 * the listener itself. showDotForMessages may run before the adapter exists; the flag is kept and
 * applied again once onActivityCreated builds the adapter.
 */
package com.valdelia.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;

public class NavigationDrawerListFragment extends ListFragment {

    private static final String TAG = "NavigationDrawerListFragment";

    /**
     * The cast in onAttach throws ClassCastException if the host does not implement
     * OnListItemClickListener; onListItemClick uses this field without a null check.
     */
    private OnListItemClickListener listener;

    String[] titles;
    User user;
    NavigationDrawerAdapter adapter;
    /**
     * Remembered so that a call made before the adapter exists still takes effect in
     * onActivityCreated.
     */
    boolean showDotForMessages = false;

    public NavigationDrawerListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation_drawer_list, null);
    }

    public void showDotForMessages(boolean show) {
        showDotForMessages = show;
        // Index 4 is the fifth adapter entry: header at 0, then titles from 1, so it is the fourth
        // title, which is paired with the messages icons. At least six entries are required before
        // anything changes.
        if (adapter != null && adapter.getCount() > 5) {
            NavigationDrawerItem item = adapter.getItem(4);
            item.showDot = show;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            listener = (OnListItemClickListener) activity;
            if (adapter != null) {
                adapter.setListener(listener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && getActivity() != null) {
            // Refreshes the fragment's user field; the adapter keeps its own copy, but the footer
            // reads the user again on each getView, so the redraw shows current data.
            user = GlobalData.getInstance().getUser(getActivity());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = GlobalData.getInstance().getUser(getActivity());
        adapter = new NavigationDrawerAdapter(getActivity(), user);

        titles = getResources().getStringArray(R.array.navigation_title_array);
        // Each row is {inactive, active}, paired with titles by index; the string array may have
        // at most seven entries, or icons[i] throws ArrayIndexOutOfBoundsException.
        int icons[][] = new int[][] {
                {R.drawable.logs_dvir_inactive, R.drawable.logs_dvir_active},
                {R.drawable.dot_inspection_mode_inactive, R.drawable.dot_inspection_mode_active},
                {R.drawable.documents_inactive, R.drawable.documents_active},
                {R.drawable.messages_inactive, R.drawable.messages_active},
                {R.drawable.help_support_inactive, R.drawable.help_support_active},
                {R.drawable.settings_inactive, R.drawable.settings_active},
                {R.drawable.share_valdelia_inactive, R.drawable.share_valdelia_active}
        };

        // Order matters: header first, titles at positions 1 to titles.length, footer last;
        // onListItemClick and showDotForMessages rely on these positions.
        adapter.add(new NavigationDrawerItem(NavigationDrawerItem.TYPE_HEADER));
        for (int i = 0; i < titles.length; i++) {
            adapter.add(new NavigationDrawerItem(icons[i], titles[i]));
        }
        adapter.add(new NavigationDrawerItem(NavigationDrawerItem.TYPE_FOOTER));

        // onAttach may have run before the adapter existed, so hand the listener over here.
        if (listener != null) {
            adapter.setListener(listener);
        }
        setListAdapter(adapter);

        // Update the dot for new messages after the adapter has been created
        showDotForMessages(showDotForMessages);
        // Position 1 is the first title row, since the header at 0 is not treated as a menu entry.
        getListView().setItemChecked(1, true);   //show the log screen (header is not selectable)
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        // Positions map as 0 header, 1 to titles.length menu rows, titles.length + 1 footer; with
        // seven titles, position 8 is the footer and sends -1 with an empty title.
        if (position == 0 || position > titles.length) {
            // header and footer
            listener.onListItemClick(-1, "");
        } else {
            // We need to activate this position
            v.setSelected(true);
            // Reports position + 1 with the title one below: tapping position 3 sends 4 and
            // titles[2], so menu rows start at 2, clear of 0 for logout and -1 for header and
            // footer.
            listener.onListItemClick(position+1, titles[position - 1]);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(int position, String title);
    }

    public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

        OnListItemClickListener listener;
        User user;

        public NavigationDrawerAdapter(Context context, User user) {
            super(context, 0);
            this.user = user;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NavigationDrawerItem item = getItem(position);
            View v = null;
            final Context context = getContext();
            // A new view is inflated for each call according to the item type; convertView is not
            // reused.
            switch (item.type) {
                case NavigationDrawerItem.TYPE_HEADER:
                    v = LayoutInflater.from(getContext()).inflate(R.layout.navigation_drawer_header, null);
                    break;

                case NavigationDrawerItem.TYPE_LIST_ITEM:
                    v = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_item, null);
                    // A StateListDrawable uses the first state set that matches, so the five
                    // active states show iconRes[1] and the empty set, which matches anything,
                    // must come last to give iconRes[0].
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, item.iconRes[1]));
                    states.addState(new int[]{android.R.attr.state_active}, ContextCompat.getDrawable(context, item.iconRes[1]));
                    states.addState(new int[]{android.R.attr.state_activated}, ContextCompat.getDrawable(context, item.iconRes[1]));
                    states.addState(new int[]{android.R.attr.state_focused}, ContextCompat.getDrawable(context, item.iconRes[1]));
                    states.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, item.iconRes[1]));
                    states.addState(new int[]{}, ContextCompat.getDrawable(context, item.iconRes[0]));

                    ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                    iconView.setImageDrawable(states);

                    TextView titleView = (TextView) v.findViewById(R.id.title);
                    titleView.setText(item.title);

                    ImageView dotIcon = (ImageView) v.findViewById(R.id.drawerDotIcon);
                    if (item.showDot) {
                        dotIcon.setVisibility(View.VISIBLE);
                    } else {
                        dotIcon.setVisibility(View.GONE);
                    }
                    break;

                case NavigationDrawerItem.TYPE_FOOTER:

                    // This local user shadows the adapter's field, so the footer always shows the
                    // user currently held by GlobalData.
                    User user = GlobalData.getInstance().getUser(context);
                    v = LayoutInflater.from(getContext()).inflate(R.layout.navigation_drawer_footer, null);

                    TextView text = (TextView) v.findViewById(R.id.email);
                    // The username is preferred, the email is the fallback, and if both are empty
                    // or the user is null the label keeps its layout text.
                    if (user != null && !TextUtils.isEmpty(user.username)) {
                        text.setText(user.username);
                    } else if (user != null && !TextUtils.isEmpty(user.email)) {
                        text.setText(user.email);
                    }

                    v.findViewById(R.id.buttonDebug).setVisibility(View.GONE);

                    v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DebugLog.d(TAG, "onClick logout");
                            if (listener != null) {
                                // Logout is reported as position 0 with the log_out string as
                                // title.
                                listener.onListItemClick(0, getResources().getString(R.string.log_out));
                            }
                        }
                    });

                    try {
                        String versionString = context.getString(R.string.version);
                        versionString += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        if (!TextUtils.equals("com.valdelia.android", "com.valdelia.android")) {
                            versionString += "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        }

                        TextView textView1 = (TextView) v.findViewById(R.id.version);
                        textView1.setText(versionString);
                    } catch (Exception exception) {
                        // Any failure while reading package info is only logged; the version label
                        // then keeps its layout text.
                        DebugLog.e(TAG, "Failed to get version: " + exception.toString());
                    }

                    break;
            }

            return v;
        }

        public void setListener(OnListItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Header and footer items carry only a type; list items also carry a title and an icon pair,
     * where index 0 is inactive and index 1 active.
     */
    private class NavigationDrawerItem {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_LIST_ITEM = 1;
        public static final int TYPE_FOOTER = 2;

        public int type;
        public boolean header;
        private String title;
        private int[] iconRes;
        public boolean showDot = false;

        public NavigationDrawerItem(int type) {
            this.type = type;
        }

        public NavigationDrawerItem(int[] iconRes, String title) {
            this.iconRes = iconRes;
            this.title = title;
            this.type = TYPE_LIST_ITEM;
        }
    }
}
