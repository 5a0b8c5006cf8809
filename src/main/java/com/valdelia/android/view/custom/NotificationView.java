/*
 * Shows a banner at the top of a container with id notificationParent, found in the activity or in
 * a given parent view. The constructor picks a RelativeLayout or LinearLayout parent, and init
 * inflates the banner hidden and attaches it. Every show overload that sets text reaches
 * show(String, int, int), which on the UI thread sets colors and text, makes the banner visible
 * and calls animate. When fading is on, the banner slides down, waits, then slides up and goes
 * GONE. When it is off, the banner stays until hide is called.
 */
package com.valdelia.android.view.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.util.HTTPResponseObject;

import org.json.JSONObject;

public class NotificationView {

	private static final String TAG = "NotificationView";

	/**
	 * Root of the inflated banner; the background view and text view below are found inside it.
	 */
	View notification;
	View notificationBackground;
	TextView notificationText;

	/**
	 * Only one of the two parent fields is set, and init uses that to choose the layout params
	 * type.
	 */
	RelativeLayout relativeLayoutParent;
	LinearLayout linearLayoutParent;
	LayoutInflater inflater;

	/**
	 * Durations are in milliseconds and are the pause between slide-down and slide-up.
	 */
	public static final int DURATION_SHORT = 3000;
	public static final int DURATION_LONG = 10000;

	Activity activity;
	boolean enableFadeAnimation = true;
	int duration = DURATION_SHORT;

	@SuppressLint("WrongViewCast")
	public NotificationView(Activity activity, LayoutInflater inflater) {
		this.activity = activity;
		this.inflater = inflater;
		// The container must exist and be a RelativeLayout or LinearLayout. Any other view type
		// fails the cast, and a missing view leaves both parents null for init.
		if (activity.findViewById(R.id.notificationParent) instanceof RelativeLayout) {
			relativeLayoutParent = (RelativeLayout) activity.findViewById(R.id.notificationParent);
		} else {
			linearLayoutParent = (LinearLayout) activity.findViewById(R.id.notificationParent);
		}
		init();
	}

	@SuppressLint("WrongViewCast")
	public NotificationView(Activity activity, LayoutInflater inflater, View parent) {
		this.activity = activity;
		this.inflater = inflater;
		if (parent.findViewById(R.id.notificationParent) instanceof RelativeLayout) {
			relativeLayoutParent = (RelativeLayout) parent.findViewById(R.id.notificationParent);
		} else {
			linearLayoutParent = (LinearLayout) parent.findViewById(R.id.notificationParent);
		}
		init();
	}

	private void init() {
		// The banner is inflated without a root, so the layout params are built by hand below for
		// the actual parent type.
		this.notification = inflater.inflate(R.layout.notification_layout, null);
		this.notificationBackground = this.notification.findViewById(R.id.notificationBackground);
		this.notificationText = (TextView) this.notification.findViewById(R.id.textView);
		// Starts GONE, so nothing shows until a show call.
		this.notification.setVisibility(View.GONE);
		if (relativeLayoutParent != null) {
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Pinned to the top edge when the parent is a RelativeLayout; in a LinearLayout it is
			// simply appended after the existing children.
			rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.notification.setLayoutParams(rllp);
			relativeLayoutParent.addView(this.notification);
		} else {
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			this.notification.setLayoutParams(llp);
			linearLayoutParent.addView(this.notification);
		}
	}

	public void enableFadeAnimation(boolean enableFadeAnimation) {
		this.enableFadeAnimation = enableFadeAnimation;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Status 0 gives the network_error string as an error. Status 400 or above gives the JSON
	 * "message" field as an error, and other codes give it as a normal notice. If the body does
	 * not parse or lacks the field, messageStr stays empty and nothing shows. Example: 404 with
	 * body {"message":"Not found"} shows "Not found" in error colors, while 200 with a non-JSON
	 * body shows nothing.
	 */
	public void show(HTTPResponseObject reponse) {
		String messageStr = "";
		boolean isError = false;

		if (reponse.statusCode == 0) {
			isError = true;
			messageStr = activity.getResources().getString(R.string.network_error);
		} else if (reponse.statusCode >= 400) {
			isError = true;
			try {
				messageStr = new JSONObject(reponse.response).getString("message");
			} catch (Exception e) {
			}
		} else {
			isError = false;
			try {
				messageStr = new JSONObject(reponse.response).getString("message");
			} catch (Exception e) {
			}
		}
		if (!TextUtils.isEmpty(messageStr)) {
			show(messageStr, isError);
		}
	}

	/**
	 * The string resource is resolved on the UI thread, and the call then goes through the
	 * error/normal styling.
	 */
	public void show(final int resID, final boolean error) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String stringToShow = activity.getResources().getString(resID);
				show(stringToShow, error);
			}
		});
	}

	public void show(String str, boolean error) {
		// Errors use white text on notification_error; normal notices use primary_grey text on
		// notification.
		if (error) {
			show(str, R.color.white, R.color.notification_error);
		} else {
			show(str, R.color.primary_grey, R.color.notification);
		}
	}

	/**
	 * Unlike the resID overload, the string is resolved on the calling thread before the UI-thread
	 * post below.
	 */
	public void show(int strId, int textColor, int backgroundColor) {
		String str = activity.getResources().getString(strId);
		show(str, textColor, backgroundColor);
	}

	/**
	 * textColor and backgroundColor are color resource IDs, not color values; they are resolved
	 * with getColor inside the posted runnable.
	 */
	public void show(final String str, final int textColor, final int backgroundColor) {
		activity.runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				notificationBackground.setBackgroundColor(activity.getResources().getColor(backgroundColor));
				notificationText.setTextColor(activity.getResources().getColor(textColor));
				notificationText.setText(str);
				notification.setVisibility(View.VISIBLE);
				animate();
			}
		});
	}

	/**
	 * Reshows the banner with whatever text and colors it last had.
	 */
	public void show() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notification.setVisibility(View.VISIBLE);
				animate();
			}
		});
	}

	public void hide() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notification.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reads visibility directly, off the UI queue, so calls still queued through runOnUiThread are
	 * not reflected yet.
	 */
	public boolean isShowing() {
		if (this.notification.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	private void animate() {
		final int ANIMATION_DURATION = 500;

		this.notification.setVisibility(View.VISIBLE);
		if (enableFadeAnimation) {
			Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
			final Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up_top);
			// slideUp is started only when slideDown ends, so its offset counts from then. With
			// the default 3000 ms duration, the slide-up waits 500 + 3000 = 3500 ms before it
			// runs.
			slideUp.setStartOffset(ANIMATION_DURATION + duration);
			notification.setAnimation(slideDown);
			slideDown.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so the slide-up starts after the slide-down end callback has
					// returned, not from inside it.
					notification.post(new Runnable() {

						@Override
						public void run() {
							notification.startAnimation(slideUp);
						}
					});
				}
			});

			slideUp.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only this path hides the banner on its own. With fading disabled, the banner
					// stays visible until hide.
					notification.setVisibility(View.GONE);
				}
			});
		}
	}
}
