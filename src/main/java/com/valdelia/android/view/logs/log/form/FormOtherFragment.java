/*
 * Lets the user edit the rest of a Log: co-drivers entered as tokens, trip origin and destination,
 * and free-text notes. It follows the same lifecycle as the carrier form: onCreateView restores
 * state and inflates a themed layout, initUI binds the fields, and updateViews fills them from the
 * log. updateLogFromFields writes the fields back and is called by save and onSaveInstanceState.
 * This class attaches no focus or editor-action listeners of its own. handleTouchEvent forwards
 * touches to the co-driver token view.
 */
package com.valdelia.android.view.logs.log.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.valdelia.android.R;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.KTTokenAutoCompleteView;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class FormOtherFragment extends LogFormBaseFragment {
    private static final String TAG = "FormOtherFragment";
    NotificationView notification;
    boolean initialized = false;
    /**
     * Five fields take ids from this counter. Because initCoDriverUI runs first, the co-driver
     * field gets 8000, then origin 8001, destination 8002 and notes 8003.
     */
    int baseID = 8000;

    private KTTokenAutoCompleteView coDriverView;
    private KTEditText notesView;
    private AutoCompleteTextView fromOriginView;
    private AutoCompleteTextView toDestinationView;

    static FormOtherFragment newInstance(Log log, int focusField) {
        FormOtherFragment f = new FormOtherFragment();

        Bundle args = new Bundle();
        args.putSerializable("log", log);
        args.putInt("focus_field", focusField);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        loadDataFromBundle(savedInstanceState);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = localInflater.inflate(R.layout.fragment_log_form_other, container, false);

        // View elements
        notification = new NotificationView(parentActivity, inflater, rootView);

        initUI(rootView);
        DebugLog.d(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DebugLog.i(TAG, "onSaveInstanceState: "+outState);
        updateLogFromFields(log);
        outState.putSerializable("log",log);
    }

    private void initUI(View view) {
        initCoDriverUI(view);

        View from = view.findViewById(R.id.from);
        ((KTTextView) from.findViewById(R.id.param)).setText(R.string.from_cap);
        fromOriginView = from.findViewById(R.id.editText);
        fromOriginView.setHint(R.string.origin);
        fromOriginView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        fromOriginView.setId(baseID++);
        fromOriginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As in the carrier form, a city search runs only when exactly one character was
                // inserted. This searchCity call passes no state and no spinner.
                if(count == 1)
                    Util.searchCity(parentActivity, s.toString(), log.date, fromOriginView);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View to = view.findViewById(R.id.to);
        ((KTTextView) to.findViewById(R.id.param)).setText(R.string.to_cap);
        toDestinationView = to.findViewById(R.id.editText);
        toDestinationView.setHint(R.string.destination);
        toDestinationView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        toDestinationView.setId(baseID++);
        toDestinationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count == 1)
                    Util.searchCity(parentActivity, s.toString(), log.date, toDestinationView);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View notes = view.findViewById(R.id.notes);
        ((KTTextView) notes.findViewById(R.id.param)).setText(R.string.notes);
        notesView = notes.findViewById(R.id.editText);
        notesView.setHint(R.string.notes);
        notesView.setId(baseID++);
        // Notes are capped at 1000 characters. Input past the cap is cut off by the length filter.
        notesView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000) });

        initialized = true;

        updateViews();
        parentActivity.focusOn(view, preOrientationChangeFocusId);
        preOrientationChangeFocusId = -1;
    }

    private void initCoDriverUI(View view) {
        View coDriver = view.findViewById(R.id.coDriver);
        KTTextView coDriverLabel = coDriver.findViewById(R.id.param);
        coDriverLabel.setText(R.string.co_driver);
        coDriverView = coDriver.findViewById(R.id.editText);
        coDriverView.setHint(R.string.co_driver);
        // A co-driver can be added only once. Suggestions start after one typed character.
        coDriverView.allowDuplicates(false);
        coDriverView.setThreshold(1);
        coDriverView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        coDriverView.setId(baseID++);
    }

    @Override
    protected void updateViews() {
        if (initialized) {
            DebugLog.i(TAG, "updateViews");
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log l = log;

                    fromOriginView.setText(Util.safeGetString(l.origin));
                    toDestinationView.setText(Util.safeGetString(l.destination));
                    notesView.setText(Util.safeGetString(l.notes));

                    // The company's drivers become the suggestion source. The token list is
                    // cleared before the log's co-drivers are added, so repeated updateViews calls
                    // do not add duplicate tokens.
                    List<User> userList = GlobalData.getInstance().getCompanyDrivers(parentActivity);
                    coDriverView.setAdapter(userList);
                    coDriverView.clear();
                    for(User u: l.get_co_drivers(parentActivity))
                        coDriverView.addObject(u);

                    View target = null;
                    switch (focusField) {
                        case R.string.origin:
                            target = fromOriginView;
                            break;
                        case R.string.destination:
                            target = toDestinationView;
                            break;
                        case R.string.co_driver:
                            target = coDriverView;
                            break;
                        case R.string.notes:
                            target = notesView;
                            break;
                    }

                    if (target != null) {
                        final View view = target;
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.requestFocus();

                                if (view instanceof EditText) {
                                    int length = ((EditText) view).getText().length();
                                    ((EditText) view).setSelection(length, length);
                                }

                                // Unlike in the carrier form, the keyboard is shown for any
                                // target, including the co-driver token view.
                                parentActivity.showSoftInput();
                            }
                        }, 500);
                    }
                    focusField = 0;
                    // updateErrors has an empty body, so no fields on this form are marked with
                    // errors.
                    FormOtherFragment.this.updateErrors(l);
                }
            });
        }
    }

    @Override
    public void handleTouchEvent(MotionEvent ev) {
        super.handleTouchEvent(ev);
        // Base handling runs first, then the token view also receives the touch event.
        coDriverView.handleTouchEvent(ev);
    }

    private void updateErrors(Log l) {

    }

    private void updateLogFromFields(Log l) {
        l.notes = notesView.getText().toString();
        l.origin = fromOriginView.getText().toString();
        l.destination = toDestinationView.getText().toString();

        // Any pending completion of typed text runs before the tokens are read, so the text can
        // appear in getObjects.
        coDriverView.performCompletion();
        List<User> coDriversList = new ArrayList<>();

        for (Object userObject: coDriverView.getObjects())
            coDriversList.add(userObject instanceof User? (User) userObject: new User(userObject.toString()));

        l.save_co_drivers(coDriversList);
    }

    /**
     * Unlike the carrier form, this copies the fields and saves without an error pass.
     */
    @Override
    public void save() {
        updateLogFromFields(log);
        // Save the data
        DebugLog.i(TAG, "save: " + log.toString());
        parentActivity.saveData(log);

    }
}
