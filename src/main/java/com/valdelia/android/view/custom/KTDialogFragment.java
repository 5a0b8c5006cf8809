/*
 * Builds an alert-style dialog whose title, body text, icon, action button and cancel label come
 * from an arguments Bundle filled by one of the newInstance factories. onCreateView reads saved
 * state when it exists and the arguments otherwise, then sets the inherited views and refreshes
 * the title and section. The title and section setters write both the field and the arguments so
 * that later reads agree, and they need arguments to exist, which only the factories set.
 * Instances are retained across configuration changes, and both show methods do nothing while the
 * fragment is already added.
 */
package com.valdelia.android.view.custom;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

/**
 * Dialog fragment which can be shown with custom title, text and call to action button.
 */
public class KTDialogFragment extends BaseDialogFragment {

    /**
     * Each text arrives either as a resource id or as a string, and a non-zero resource id wins
     * over the string in refreshTitle and refreshSection.
     */
    int sectionID;
    String section;
    int titleID;
    String title;
    int buttonID;
    int cancelID;
    /**
     * 0 selects the default alert icon, -1 hides the icon and its layout, and any other value is
     * used as a drawable resource.
     */
    int iconID;
    String iconTitleText;
    boolean iconTextAllCaps;
    /**
     * 0 keeps the text color from the layout.
     */
    int iconTextColorID;

    // Use setters to set data and to avoid mismatching between saved data and arguments
    public void setTitleID(int titleID) {
        // refreshTitle does nothing until the view exists, so this setter works both before and
        // after the dialog is shown.
        getArguments().putInt("title_res_id", titleID);
        this.titleID = titleID;
        refreshTitle();
    }

    public void setSectionID(int sectionID) {
        getArguments().putInt("section_res_id", sectionID);
        this.sectionID = sectionID;
        refreshSection();
    }

    /**
     * The icon setters store fields only, so their values are applied at the next onCreateView.
     */
    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public void setIconText(String iconText) {
        iconTitleText = iconText;
    }

    public void setIconTextColor(int textColorID) {
        iconTextColorID = textColorID;
    }

    public void setIconTextAllCaps(boolean textAllCaps) {
        iconTextAllCaps = textAllCaps;
    }

    /**
     * A button id of 0 hides the button row, and a cancel id of 0 leaves the cancel text from the
     * layout.
     */
    public static KTDialogFragment newInstance(int title,
                                          int section,
                                          int buttonID,
                                          int cancelID) {
        KTDialogFragment frag = new KTDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_res_id", title);
        args.putInt("section_res_id", section);
        args.putInt("button_res_id",  buttonID);
        args.putInt("cancel_res_id",  cancelID);
        frag.setArguments(args);
        // Retaining the instance keeps field values such as the icon settings across configuration
        // changes.
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * No section_res_id is stored, so it reads back as 0 in onCreateView and the literal section
     * text is shown.
     */
    public static KTDialogFragment newInstance(int title,
                                          String section,
                                          int buttonID,
                                          int cancelID) {
        KTDialogFragment frag = new KTDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_res_id", title);
        args.putString("section_text", section);
        args.putInt("button_res_id",  buttonID);
        args.putInt("cancel_res_id",  cancelID);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    public static KTDialogFragment newInstance(String title,
                                          String section,
                                          int buttonID,
                                          int cancelID) {
        KTDialogFragment frag = new KTDialogFragment();
        Bundle args = new Bundle();
        args.putString("title_text", title);
        args.putString("section_text", section);
        args.putInt("button_res_id",  buttonID);
        args.putInt("cancel_res_id",  cancelID);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key that onCreateView reads is written here, because saved state replaces the
        // arguments entirely.
        outState.putInt("title_res_id", titleID);
        outState.putString("title_text", title);
        outState.putInt("section_res_id", sectionID);
        outState.putString("section_text", section);
        outState.putInt("button_res_id",  buttonID);
        outState.putInt("cancel_res_id",  cancelID);
        outState.putInt("icon_id",  iconID);
        outState.putString("icon_title_text",  iconTitleText);
        outState.putInt("icon_text_color_id",  iconTextColorID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The Bundle is either the saved state or the arguments, never a mix of both.
        Bundle params = savedInstanceState != null ? savedInstanceState : getArguments();

        titleID = params.getInt("title_res_id");
        title = params.getString("title_text");
        sectionID = params.getInt("section_res_id");
        section = params.getString("section_text");
        buttonID = params.getInt("button_res_id");
        cancelID = params.getInt("cancel_res_id");

        // Icon values are read only from saved state, so on first creation they keep whatever the
        // setters stored.
        if (savedInstanceState != null) {
            iconID = params.getInt("icon_id");
            iconTitleText = params.getString("icon_title_text");
            iconTextColorID = params.getInt("icon_text_color_id");
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // For example, iconID 0 shows alert_icon, -1 hides the icon and iconLayout, and any other
        // id is shown as given.
        icon.setImageResource(iconID == 0 || iconID == -1 ? R.drawable.alert_icon : iconID);
        icon.setVisibility(iconID == -1 ? View.GONE : View.VISIBLE);

        iconLayout.setVisibility(iconID == -1 ? View.GONE : View.VISIBLE);

        // When the icon text is empty, iconText is left as inflated, and the color and all-caps
        // settings apply only when text is present.
        if (!TextUtils.isEmpty(iconTitleText)) {
            iconText.setVisibility(View.VISIBLE);
            iconText.setText(iconTitleText);
            if (iconTextColorID != 0) {
                iconText.setTextColor(resources.getColor(iconTextColorID));
            }
            if (iconTextAllCaps) {
                iconText.setAllCaps(true);
            }
        }

        refreshTitle();
        refreshSection();

        if (cancelID != 0) {
            cancelButton.setText(cancelID);
        }

        // A button id of 0 hides the whole button layout rather than showing an empty button.
        buttonLayout.setVisibility(buttonID != 0 ? View.VISIBLE : View.GONE);
        if (buttonID != 0) {
            button.setText(buttonID);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so tearing down the view does
        // not send the dialog's dismiss message.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Calls made while the fragment is already added are ignored, so the same instance is not
        // added twice.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (!isAdded()) {
            return super.show(transaction, tag);
        }

        // -1 stands in for the back-stack id the superclass returns and signals that nothing was
        // committed.
        return -1;
    }

    private void refreshTitle() {
        // Before onCreateView, titleText is null and only the field changes, and onCreateView
        // calls this method again.
        if (titleText != null) {
            titleText.setVisibility(titleID != 0 || !TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
            if (titleID != 0 || !TextUtils.isEmpty(title)) {
                titleText.setText(titleID != 0 ? resources.getText(titleID) : title);
            }
        }
    }

    private void refreshSection() {
        if (sectionLayout != null && sectionText != null) {
            sectionLayout.setVisibility(!TextUtils.isEmpty(section) || sectionID != 0 ? View.VISIBLE : View.GONE);
            // The text is set even when the layout is hidden; with a null section and id 0,
            // setText receives null and shows empty text.
            sectionText.setText(sectionID != 0 ? resources.getText(sectionID) : section);
        }
    }
}
