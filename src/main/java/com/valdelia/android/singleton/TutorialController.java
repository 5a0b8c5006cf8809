/*
 * Manages onboarding tutorial steps for the current user. A static table maps each step id to an
 * HTML page bundled in the app assets. show() makes a hidden button visible and pulsing when the
 * user has not completed that step, and wires its click to open TutorialActivity. complete() and
 * reset() add or remove the step id in the user's completed list, save the user flagged as dirty,
 * and ask APIClient to refresh the user. The button recorded by show() is what hide() later stops
 * and hides, so show() must run first for hiding to have any effect.
 */
package com.valdelia.android.singleton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.TutorialActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TutorialController {

	private static final String TAG = "TutorialController";

	/**
	 * Each constant serves as both the map key and the holder's id, so for these entries the two
	 * always match.
	 */
	public static final String UPDATE_DUTY_STATUS = "update_duty_status";
	public static final String NEW_DUTY_STATUS = "new_duty_status";
	public static final String EDIT_DUTY_STATUS = "edit_duty_status";
	public static final String HOS_VIOLATION = "hos_violation";
	public static final String NEW_DVIR = "new_dvir";
	public static final String SELECT_VEHICLE = "select_vehicle";
	public static final String SEND_LOGS = "send_logs";
	public static final String FM_VIOLATION = "fm_violation";

	/**
	 * This map is static, so each holder outlives clear() and is shared by every controller
	 * instance; the view attached to a holder is only weakly referenced. The keys are the ids that get stored in
	 * mobile_onboarding_steps_completed.
	 */
	private static Map<String, TutorialHolder> TUTORIAL_DATA = new HashMap<String, TutorialController.TutorialHolder>();

	static {
		TUTORIAL_DATA.put(UPDATE_DUTY_STATUS,
				new TutorialHolder(UPDATE_DUTY_STATUS,
						"file:///android_asset/update_duty_status.html"));
		TUTORIAL_DATA.put(NEW_DUTY_STATUS,
				new TutorialHolder(NEW_DUTY_STATUS,
						"file:///android_asset/new_duty_status.html"));
		TUTORIAL_DATA.put(EDIT_DUTY_STATUS,
				new TutorialHolder(EDIT_DUTY_STATUS,
						"file:///android_asset/edit_duty_status.html"));
		TUTORIAL_DATA.put(HOS_VIOLATION,
				new TutorialHolder(HOS_VIOLATION,
						"file:///android_asset/hos_violation.html"));
		TUTORIAL_DATA.put(NEW_DVIR, new TutorialHolder(NEW_DVIR,
				"file:///android_asset/new_dvir.html"));
		TUTORIAL_DATA.put(SEND_LOGS, new TutorialHolder(SEND_LOGS,
				"file:///android_asset/send_logs.html"));
		TUTORIAL_DATA.put(FM_VIOLATION,
				new TutorialHolder(FM_VIOLATION,
						"file:///android_asset/fm_violation.html"));
		TUTORIAL_DATA.put(SELECT_VEHICLE, new TutorialHolder(SELECT_VEHICLE,
				"file:///android_asset/select_vehicle.html"));
	}

	private static TutorialController singleton;

	/**
	 * The instance is created lazily; after clear() the next call builds a new one.
	 */
	public static TutorialController getInstance() {
		if (singleton == null) {
			singleton = new TutorialController();
		}

		return singleton;
	}

	public void clear() {
		try {
			singleton = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload that always asks for the tutorial to be shown.
	 */
	public void show(final Activity activity, final View button, final String id) {
		show(activity, button, id, true);
	}

	public void show(final Activity activity, final View button,
			final String id, boolean showIt) {
		final TutorialHolder tutorial = TUTORIAL_DATA.get(id);
		// An unknown id or a null activity or button only logs an error. When the user is null,
		// nothing happens at all, not even hide().
		if (activity == null || button == null || tutorial == null) {
			DebugLog.e(TAG, "show failed: " + id);
		} else {
			User user = GlobalData.getInstance().getUser(activity);
			if (user != null) {
				DebugLog.v(
						TAG,
						(showIt ? "show" : "hide") + " tutorial: "
								+ tutorial.toString() + " --  completed: "
								+ user.mobile_onboarding_steps_completed
										.toString());
				// Shows only when the step is not yet completed and showIt is true. Otherwise
				// hide(id) acts on whatever view an earlier show() recorded for this id, not
				// necessarily the button passed in.
				if (!user.mobile_onboarding_steps_completed
						.contains(tutorial.id) && showIt) {
					// An already visible button is left alone, so repeated calls neither restart
					// the animation nor replace the recorded view.
					if (button.getVisibility() != View.VISIBLE) {
						// Held weakly so hide() can find the button later without keeping it
						// alive.
						tutorial.viewRef = new WeakReference<View>(button);
						// start pulsing animation
						if (button.getVisibility() != View.VISIBLE) {
							button.setVisibility(View.VISIBLE);
							// Scales from 1.0 to 1.2 about the view's centre (pivots 0.5 relative
							// to itself). With REVERSE and INFINITE repeats at 1000 ms each, one
							// grow-and-shrink pulse takes 2 seconds.
							Animation anim = new ScaleAnimation(1.0f, 1.2f,
									1.0f, 1.2f, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							anim.setRepeatCount(Animation.INFINITE);
							anim.setRepeatMode(Animation.REVERSE);
							anim.setDuration(1000);
							button.startAnimation(anim);

							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Results come back to the given activity under request code
									// 4001, with the step passed as "extra_id" and "extra_url".
									Intent intent = new Intent(activity,
											TutorialActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("extra_id",
											tutorial.id);
									intent.putExtra("extra_url",
											tutorial.url);
									activity.startActivityForResult(intent,
											4001);
								}
							});
						}
					}
				} else {
					hide(id);
				}
			}
		}
	}

	/**
	 * The contains check keeps the id from being added twice, and the user is saved only when the
	 * list changes. hide() and refreshUser run on every call for a known id, even if the step was
	 * already complete.
	 */
	public void complete(final Context context, final String id) {
		DebugLog.d(TAG, "complete: " + id);
		TutorialHolder tutorial = TUTORIAL_DATA.get(id);
		if (tutorial != null && context != null) {
			User user = GlobalData.getInstance().getUser(context);
			if (!user.mobile_onboarding_steps_completed.contains(tutorial.id)) {
				user.mobile_onboarding_steps_completed.add(tutorial.id);
				GlobalData.getInstance().saveUserAndFlagAsDirty(context, user,
						true);
			}
			hide(tutorial.id);
			DebugLog.d(TAG, "complete! : " + tutorial.toString() + "  "
					+ user.mobile_onboarding_steps_completed.toString());
			// send to server
			APIClient.getInstance(context).refreshUser(context, false, null);
		}
	}

	/**
	 * Inverse of complete(), but it does not touch the view, so a button hidden earlier stays
	 * hidden until show() runs again.
	 */
	public void reset(final Context context, final String id) {
		DebugLog.d(TAG, "reset: " + id);
		TutorialHolder tutorial = TUTORIAL_DATA.get(id);
		if (tutorial != null && context != null) {
			User user = GlobalData.getInstance().getUser(context);
			if (user.mobile_onboarding_steps_completed.contains(tutorial.id)) {
				user.mobile_onboarding_steps_completed.remove(tutorial.id);
				GlobalData.getInstance().saveUserAndFlagAsDirty(context, user,
						true);
			}
			DebugLog.d(TAG, "reset: " + tutorial.toString() + "  "
					+ user.mobile_onboarding_steps_completed.toString());
			// send to server
			APIClient.getInstance(context).refreshUser(context, false, null);
		}
	}

	/**
	 * Does nothing when the id is unknown, no view was recorded, or the view has been collected.
	 * The weak reference itself is left in place.
	 */
	private void hide(String id) {
		TutorialHolder tutorial = TUTORIAL_DATA.get(id);
		View view = (tutorial != null && tutorial.viewRef != null) ? tutorial.viewRef.get() : null;
		if (view != null) {
			view.clearAnimation();
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * id and url are fixed at construction; viewRef is the only field that changes, and only
	 * show() sets it.
	 */
	public static class TutorialHolder {
		String id;
		String url;
		WeakReference<View> viewRef;

		public TutorialHolder(String id, String url) {
			super();
			this.id = id;
			this.url = url;
		}

		@Override
		public String toString() {
			return id + "  " + url;
		}
	}

}
