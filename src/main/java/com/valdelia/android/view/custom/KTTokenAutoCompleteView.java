/*
 * Shows a row of tokens in a FlowLayout ahead of an autocomplete text field, with a floating panel
 * for the tapped token. Typed text becomes a token on a trailing comma, on the IME search, done or
 * enter action, or when the field loses focus; a dropdown pick becomes one through the click
 * listener set in setAdapter. performCompletion builds the KTTokenHolder, and addTokenView and
 * removeTokenView keep tokenViews, the FlowLayout children, the TokenListener and the adapter's
 * hidden list in step. After each token the field holds FAKE_EMPTY, so a backspace empties it and
 * onTextChanged removes the last token or asks for confirmation. Objects added before the first
 * layout wait in tokenAddQueue.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

public class KTTokenAutoCompleteView extends RelativeLayout {

    // Static
    private static final String TAG = "KTTokenAutoCompleteView";
    /**
     * The filter ignores exactly this string, and performCompletion trims it to nothing, so it
     * never filters the dropdown or becomes a token.
     */
    private static final String FAKE_EMPTY = " "; //add a space at the beginning to allow delete detection

    /**
     * Merged into this view's drawable state while error is set, so state selectors can draw an
     * error look.
     */
    private static final int[] STATE_ERROR = {R.attr.state_error};

    // Passed in items
    Context context;
    View.OnFocusChangeListener onFocusChangeListener;
    String hint;
    /**
     * Raw objects from setAdapter; performCompletion scans them for a Vehicle whose number matches
     * free text.
     */
    List<? extends Object> originalObjects;

    // Internal Lists
    List<Object> tokenAddQueue = new ArrayList<Object>();
    /**
     * Token views in display order; the list size doubles as the insert index into flowLayout,
     * which keeps every token ahead of the text field.
     */
    List<KTTokenView> tokenViews = new ArrayList<KTTokenView>();
    List<KTTokenHolder> adapterList;

    // UI
    RelativeLayout container;
    View line;
    KTAutoCompleteTextView current;
    FlowLayout flowLayout;
    TextView selectedLabel, selectedDescription;
    TokenListener tokenListener;
    FilterableAdapter adapter;
    KTTokenView selectedTokenView;
    View selectedLayout;

    // State
    boolean error = false;
    boolean allowDuplicates = true;
    boolean confirmRemove = false;
    /**
     * Set on the first layout; until then addObject queues objects instead of building views.
     */
    boolean onLayoutCalled = false;

    /**
     * Stays 0 until onLayout runs, which makes selectToken fall back to the display width.
     */
    int containerWidth = 0;

    /**
     * When confirmRemove is set, a backspace on an empty field calls onTokenConfirmRemove and
     * leaves the token in place; the listener can then call removeObject.
     */
    public interface TokenListener {
        void onTokenAdded(Object object);
        void onTokenRemoved(Object object);
        void onTokenConfirmRemove(Object object);
    }

    public KTTokenAutoCompleteView(Context context)  {
        super(context);
        init(context);
    }

    public KTTokenAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KTTokenAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Does nothing in the layout editor, so every view field stays null there. The MainTheme
     * wrapper styles the inflated views and is also the context used for system services.
     */
    public void init(Context c) {

        if (!isInEditMode()) {
            context = new ContextThemeWrapper(c, R.style.MainTheme);
            LayoutInflater view = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = view.inflate(R.layout.kt_token_auto_complete_layout, this, true);

            container = (RelativeLayout) v.findViewById(R.id.container);
            line = v.findViewById(R.id.line);

            flowLayout = (FlowLayout) v.findViewById(R.id.flowLayout);

            flowLayout.setClickable(true);
            // Any finger-up in the flow area closes the token panel, puts the caret at the end,
            // focuses the field and toggles the soft keyboard; returning false lets the touch
            // continue to other handlers.
            flowLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int action = MotionEventCompat.getActionMasked(motionEvent);
                    switch (action) {
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            if (current != null) {
                                deselectToken();
                                setSelectionEnd();
                                current.requestFocus();
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            }
                            break;
                    }
                    return false;
                }
            });

            current = (KTAutoCompleteTextView) flowLayout.findViewById(R.id.autoCompleteTextView);
            // Long click, text selection and the selection menu are all turned off, so the caret
            // cannot be moved in front of the FAKE_EMPTY space.
            current.setLongClickable(false);
            current.setTextIsSelectable(false);
            current.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {

                }
            });
            current.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // IME actions may come with a null keyEvent; since && binds tighter than ||,
                    // the enter-key test runs only when keyEvent is non-null.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            keyEvent != null &&
                                    keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        performCompletion();

                        //close it
                        textView.clearFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                        handled = true;
                    }

                    return handled;
                }
            });

            current.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    String string = charSequence.toString().trim();

                    // Example: "ab," with the dropdown open commits dropdown position 0; with no
                    // popup showing, performCompletion strips the comma and makes a token from
                    // "ab".
                    if (string.length() > 0 && string.charAt(string.length() - 1) == ',') {

                        // A lone comma opens a non-empty dropdown first, so the check below then
                        // commits its first entry.
                        if (string.length() == 1 && current.getAdapter() != null && current.getAdapter().getCount() > 0)
                            current.showDropDown();

                        if (current.isPopupShowing()) {
                            CompletionInfo ci = new CompletionInfo(0, 0, null);

                            current.onCommitCompletion(ci);
                        }
                        else {
                            performCompletion();
                        }

                    }
                    else if (current.getText().length() == 0 && tokenViews.size() > 0) {

                        KTTokenView v = tokenViews.get(tokenViews.size() - 1);

                        if (confirmRemove) {
                            if (tokenListener != null) {
                                tokenListener.onTokenConfirmRemove(v.getObject().object);
                            }
                            // Putting FAKE_EMPTY back means the next backspace asks again rather
                            // than removing anything.
                            current.setText(FAKE_EMPTY);
                            setSelectionEnd();
                        }
                        else {
                            // remove the last token
                            removeTokenView(v);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            current.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Red for error wins over blue for focus, which wins over the divider colour.
                    line.setBackgroundColor(getResources().getColor(error ? R.color.primary_red : hasFocus ? R.color.primary_blue : R.color.divider));
                    if (!hasFocus)
                        performCompletion();

                    if (onFocusChangeListener != null)
                        onFocusChangeListener.onFocusChange(view, hasFocus);
                }
            });

            selectedLayout = findViewById(R.id.selectedLayout);
            selectedLabel = (TextView) findViewById(R.id.selectedName);
            selectedDescription = (TextView) findViewById(R.id.selectedDescription);

            View selectedTextLayout = findViewById(R.id.selectedTextLayout);
            selectedTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectToken();
                }
            });

            View deleteIcon = findViewById(R.id.deleteIcon);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no token selected, selectedTokenView is null and removeTokenView
                    // ignores it.
                    removeTokenView(selectedTokenView);
                    deselectToken();
                }
            });

        }
    }

    /**
     * Only this overload stores the hint string, which removeTokenView puts back once the last
     * token is gone; the String overload only sets it on the field.
     */
    public void setHint(int id) {
        hint = getResources().getString(id);
        current.setHint(id);
    }

    public void setHint(final String hint) {
        current.setHint(hint);
    }

    /**
     * Pushes the error flag to every existing token view and sets the underline colour with the
     * same precedence as the focus listener.
     */
    public void setError(boolean isError) {

        error = isError;
        line.setBackgroundColor(getResources().getColor(error ? R.color.primary_red : current.hasFocus() ? R.color.primary_blue : R.color.divider));

        for (KTTokenView v : tokenViews) {
            v.setError(error);
            v.refreshDrawableState();
        }

    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setInputType(int type) {
        current.setInputType(type);
    }

    public void setThreshold(int t) {
        current.setThreshold(t);
    }

    public void confirmRemove(boolean c) {
        confirmRemove = c;
    }

    /**
     * Builds a new list on each call, in display order, holding each holder's object rather than
     * the holder.
     */
    public List<Object> getObjects() {

        List<Object> tokens = new ArrayList<Object>();

        for (KTTokenView v : tokenViews) {
            tokens.add(v.getObject().object);
        }

        DebugLog.v(TAG, "getObjects: " + tokens.toString());

        return tokens;
    }

    public void performCompletion() {
        performCompletion(null);
    }

    /**
     * Example: text " AB12 , " trims to "AB12 ,", loses the comma and becomes "AB12"; empty text
     * does nothing. A null tokenHolder becomes a free-form holder whose name and object are both
     * the text, unless a Vehicle matches.
     */
    public void performCompletion(KTTokenHolder tokenHolder) {

        DebugLog.v(TAG,
              "performCompletion ["
            + current.getText().toString()
            + "]  "
            + (tokenHolder != null ? tokenHolder.toString() : null));

        String string = current.getText().toString().trim();

        if (string.length() > 0 && string.charAt(string.length() - 1) == ',') {
            string = string.substring(0, string.length() - 1).trim();
        }

        if (!TextUtils.isEmpty(string)) {

            if (tokenHolder == null) {
                tokenHolder = new KTTokenHolder(string, "", string);

                if(originalObjects != null) { // null until an adapter list is set, so free-form entries still work
                    for (Object autoCompleteToken : originalObjects) {

                        if (autoCompleteToken instanceof Vehicle) {

                            Vehicle vehicle = (Vehicle) autoCompleteToken;

                            // Case-insensitive against the trimmed number, so "ab12" matches a
                            // vehicle numbered " AB12 ".
                            if (tokenHolder.name.toLowerCase(Locale.US).equals(vehicle.number.trim().toLowerCase(Locale.US))) {

                                tokenHolder = createTokenHolder(vehicle);
                                DebugLog.i(TAG,
                                        "found vehicle matching free form entry.. using structured vehicle: "
                                                + vehicle.toString());
                                break;
                            }
                        }
                    }
                }
            }

            // Compares objects with equals against the current tokens, so a repeat is refused here
            // even when allowDuplicates is true; allowDuplicates only drives the adapter's hidden
            // list.
            if (!getObjects().contains(tokenHolder.object)) {
                DebugLog.d(TAG, "adding token: " + tokenHolder.object);
                KTTokenView token = createTokenView(tokenHolder);
                addTokenView(token);
            }
            else {
                DebugLog.w(TAG, "duplicate token: " + tokenHolder.object);

                if (tokenViews.size() > 0) {
                    current.setHint(null);
                }

                current.setText(FAKE_EMPTY);
                setSelectionEnd();

            }
        }
    }

    /**
     * Wraps every object through createTokenHolder. The threshold is forced to 1 here, so a
     * setThreshold call only sticks if made after this method.
     */
    public void setAdapter(List<? extends Object> objectsList) {
        originalObjects = objectsList;
        adapterList = new ArrayList<KTTokenHolder>();
        for (Object obj : objectsList) {
            KTTokenHolder holder = createTokenHolder(obj);
            adapterList.add(holder);
        }

        adapter = new FilterableAdapter(context, R.layout.dropdown_item, adapterList);

        current.setAdapter(adapter);

        current.setThreshold(1);

        current.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                DebugLog.d(TAG, "onItemClick: " + position);
                // position may be -1 when no item is selected; fall back to the first one
                final int pos = (position == -1 ? 0 : position);

                performCompletion((KTTokenHolder)parent.getItemAtPosition(pos));

            }

        });
    }

    /**
     * Can be any object; objects of unsupported types use toString as the token name.
     */
    public void addObject(Object tokenObject) {

        // Before the first layout the object is only queued; afterwards it goes straight to
        // addTokenView, skipping performCompletion's duplicate check.
        DebugLog.v(TAG, "addObject: " + tokenObject.toString());

        if (onLayoutCalled) {
            KTTokenView token = createTokenView(createTokenHolder(tokenObject));
            addTokenView(token);
        }
        else {
            tokenAddQueue.add(tokenObject);
        }
    }

    /**
     * Removes only the first token whose object equals the argument; an unknown object changes
     * nothing.
     */
    public void removeObject(Object tokenObject) {
        for (KTTokenView v : tokenViews) {
            if (v.getObject().object.equals(tokenObject)) {
                removeTokenView(v);
                break;
            }
        }
    }

    /**
     * Clears all added Tokens
     */
    public void clear() {
        tokenViews.clear();
        tokenAddQueue.clear();
        flowLayout.removeAllViews();
        // removeAllViews also dropped the text field, so it is added back as the only child.
        flowLayout.addView(current);
    }

    public void setTokenListener(TokenListener l) {
        tokenListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // keep the listener; focus changes of the text field are forwarded to it
        onFocusChangeListener = l;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // This stores the width r - l. selectToken uses it as
        // the available width once it is positive.
        containerWidth = r - l;

        if (!isInEditMode()) {
            onLayoutCalled = true;

            // Example: r - l = 1000 with a 200-pixel field gives a 1100-pixel dropdown shifted 100
            // pixels left.
            if (changed) {
                // widen the drop down and shift it left by half the text field's width
                current.setDropDownWidth(r - l + current.getWidth()/2);
                current.setDropDownHorizontalOffset(-current.getWidth()/2);
                flowLayout.setLayoutParams(new RelativeLayout.LayoutParams(container.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

                // add all the objects waiting in the queue
                for (Object o : tokenAddQueue) {
                    // onLayoutCalled is already true, so each queued object becomes a view at
                    // once; the queue is cleared only after the loop, because changing a list
                    // while iterating it throws.
                    addObject(o);
                }

                tokenAddQueue.clear();
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int nbExtraSpace) {

        // The extra slot leaves room for STATE_ERROR to be merged.
        final int[] drawableState = super.onCreateDrawableState(nbExtraSpace + 1);

        if (error) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }

        return drawableState;
    }

    public void setEditTextId(int id) {
        current.setId(id);
    }

    /**
     * Puts the caret after FAKE_EMPTY so that the next backspace deletes the space.
     */
    private void setSelectionEnd() {
        int length = current.getText().length();
        current.setSelection(length, length);
    }

    /**
     * A tap on the token opens its panel, then clears the field's focus, which turns any typed
     * text into a token through the focus listener.
     */
    private KTTokenView createTokenView(final KTTokenHolder object) {
        KTTokenView token = new KTTokenView(context);
        token.setObject(object);
        token.setActionListener(new KTTokenView.OnTokenActionListener() {
            @Override
            public void onSelected(KTTokenView view, KTTokenHolder object) {
                selectToken(view, object);

                if (current.hasFocus()) {
                    current.clearFocus();
                }
            }
        });

        return token;
    }

    /**
     * Vehicle uses number and make_model, User uses full_name and driver_company_id; any other
     * type uses toString for both name and object, so the token then carries a String, not the
     * original object. A null object yields a null holder.
     */
    private KTTokenHolder createTokenHolder(Object object) {
        KTTokenHolder holder;

        if (object == null) {
            holder = null;
        }
        else if (object instanceof Vehicle) {
            Vehicle vehicle = (Vehicle)object;
            holder = new KTTokenHolder(vehicle.number, vehicle.make_model(), vehicle);
        }
        else if (object instanceof User) {
            User u = (User)object;
            holder = new KTTokenHolder(u.full_name(), u.driver_company_id, u);
        }
        else {
            holder = new KTTokenHolder(object.toString(), "", object.toString());
        }

        return holder;
    }

    private void addTokenView(KTTokenView token) {

        // The text field is the last child, so inserting at the current token count places the new
        // token just before it.
        flowLayout.addView(token, tokenViews.size());
        tokenViews.add(token);

        if (tokenViews.size() > 0) {
            current.setHint(null);
        }

        current.setText(FAKE_EMPTY);
        setSelectionEnd();

        if (tokenListener != null) {
            tokenListener.onTokenAdded(token.getObject().object);
        }

        // Hides this holder from later filtering while it is a token; removeTokenView shows it
        // again.
        if (!allowDuplicates && adapter != null) {
            adapter.addDuplicate(token.getObject());
        }
    }

    /**
     * Removing the last token empties the field and restores a stored hint; otherwise FAKE_EMPTY
     * goes back so backspace keeps working.
     */
    private void removeTokenView(KTTokenView token) {
        if (token != null) {

            flowLayout.removeView(token);
            tokenViews.remove(token);

            if (tokenViews.size() == 0) {
                current.setText("");
                if (!TextUtils.isEmpty(hint)) {
                    current.setHint(hint);
                }
            }
            else {
                current.setText(FAKE_EMPTY);
                setSelectionEnd();
            }

            if (tokenListener != null) {
                tokenListener.onTokenRemoved(token.getObject().object);
            }

            if (!allowDuplicates && adapter != null) {
                adapter.removeDuplicate(token.getObject());
            }

        }
    }

    private void selectToken(KTTokenView v, KTTokenHolder object) {
        final KTTokenView selectedToken = v;

        // before the first layout, fall back to the screen width minus the card margins
        final int containerWidth;
        if(this.containerWidth > 0) {
            containerWidth = this.containerWidth;
        }
        else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            containerWidth = size.x - (int)(2 * getResources().getDimension(R.dimen.card_margin_side));
        }

        final View selectedTextLayout = findViewById(R.id.selectedTextLayout);

        selectedLabel.setText(object.name);
        selectedDescription.setText(object.description);
        selectedDescription.setVisibility(TextUtils.isEmpty(object.description) ? View.GONE : View.VISIBLE);

        // Hidden at once; the delayed task below resizes, positions and shows it again.
        selectedLayout.setVisibility(View.GONE);

        final int left = selectedToken.getLeft();
        final int right = selectedToken.getRight();
        final int top = selectedToken.getTop();

        // Horizontal position of the token as a fraction of the width, e.g. left 200 in 1000 gives
        // 0.2.
        final float widthPercentile = ((float) left / (float) containerWidth);

        // Posted so it runs after the new label text has been measured.
        selectedTextLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                // cap the width of the text layout at 80% of containerWidth
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)selectedTextLayout.getLayoutParams();
                // Example: with containerWidth 1000, a measured width of 900 is capped at 800,
                // while 700 keeps its current params width.
                params.width = selectedTextLayout.getMeasuredWidth() < containerWidth * 0.8f ? params.width : (int)(containerWidth * 0.8f);

                selectedTextLayout.setLayoutParams(params);

                // move the layout horizontally so it doesn't go off the screen
                selectedLayout.measure(0, 0);
                RelativeLayout.LayoutParams selParams = (RelativeLayout.LayoutParams)selectedLayout.getLayoutParams();
                int width = selectedLayout.getMeasuredWidth();

                // Example with containerWidth 1000 and a 300-pixel panel: a token at 200–400
                // starts the panel at 200; a token at 700–900 ends it at 900 (margin 600); a
                // 950-pixel panel under a token ending at 900 is centred at 25.
                if (widthPercentile < 0.55 && left + width <= containerWidth) {
                    selParams.setMargins(left, top, 0, 0);
                }
                else if (right - width >= 0) {
                    selParams.setMargins(right - width, top, 0, 0);
                }
                else {
                    selParams.setMargins((containerWidth-width)/2, top, 0, 0);
                }

                selectedLayout.setLayoutParams(selParams);
                selectedLayout.setVisibility(View.VISIBLE);

            }
        }, 0);

        // Set at once, before the delayed task runs, so the delete icon already acts on this
        // token.
        selectedTokenView = v;
    }

    private void deselectToken() {
        selectedLayout.setVisibility(View.GONE);
        selectedTokenView = null;
    }

    /**
     * Deselects the selected token on a quick tap outside of the selectedLayout
     */
    public void handleTouchEvent(MotionEvent event) {

        // Must be fed touches by the host, since nothing here calls it; only an up event within
        // 400 ms of its down counts. Raw screen coordinates are tested against the panel's
        // on-screen rectangle.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 400) {
            Rect r = new Rect();
            selectedLayout.getGlobalVisibleRect(r);

            if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                // on a quick tap outside of the selected token, so deselect it
                DebugLog.v(TAG, "handleTouchEvent deselecting token");
                deselectToken();
            }
        }
    }

    /**
     * ArrayAdapter works on the list it is given, so clear and add in publishResults rewrite
     * adapterList; originalObjects is a separate copy that keeps the full set for filtering.
     */
    public class FilterableAdapter extends ArrayAdapter<KTTokenHolder> implements Filterable {

        List<KTTokenHolder> originalObjects, objects, hidden;

        public FilterableAdapter(Context context, int resource, List<KTTokenHolder> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.hidden = new ArrayList<KTTokenHolder>();
            originalObjects = new ArrayList<KTTokenHolder>();
            originalObjects.addAll(objects);
        }

        /**
         * hidden holds the holders currently shown as tokens while duplicates are not allowed.
         */
        public void removeDuplicate(KTTokenHolder object) {
            hidden.remove(object);
        }

        public void addDuplicate(KTTokenHolder object) {
            hidden.add(object);
        }

        /**
         * Inflates dropdown_double_item, not the layout passed to the constructor, and reuses
         * convertView when given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dropdown_double_item, parent, false);
            }

            KTTokenHolder object = getItem(position);

            TextView label = (TextView) view.findViewById(R.id.label);
            label.setText(object.name);

            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(object.description == null ? "" : object.description);

            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    FilterResults results = new FilterResults();
                    ArrayList<KTTokenHolder> tempList = new ArrayList<KTTokenHolder>();

                    // A null query or FAKE_EMPTY leaves values null, which makes publishResults
                    // keep the current list. Otherwise it is a case-insensitive substring match on
                    // the trimmed query, e.g. "ab" matches "CAB1", with hidden holders left out.
                    if (charSequence != null && !TextUtils.equals(charSequence.toString(), FAKE_EMPTY) && originalObjects != null) {
                        for (KTTokenHolder object : originalObjects) {
                            if (!hidden.contains(object) &&
                                object.name.toLowerCase(Locale.US).contains(charSequence.toString().trim().toLowerCase(Locale.US))) {
                                tempList.add(object);
                            }
                        }

                        results.values = tempList;
                        results.count = tempList.size();
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {

                    // Null values, from the skipped case above, leave the shown items unchanged.
                    objects = (ArrayList<KTTokenHolder>) results.values;

                    if (objects != null) {
                        clear();
                        for (KTTokenHolder object : objects) {
                            add(object);
                        }
                        notifyDataSetChanged();
                    }
                }

            };
        }
    }

}
