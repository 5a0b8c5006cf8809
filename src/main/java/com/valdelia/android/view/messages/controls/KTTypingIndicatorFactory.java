/*
 * Supplies the typing indicator view. onCreateView builds a horizontal row of three dots and
 * stores a Tag holding them, and onBindView later reads that Tag to show who is typing. Each bind
 * moves name TextViews between the Tag's active and passive maps, reusing detached views instead
 * of creating new ones. It then writes either individual names, for up to two typists, or a single
 * several-people line. The dots pulse in a staggered fade loop that starts when the typing map
 * becomes non-empty and stops when it empties, tracked by a flag on the first dot.
 */
package com.valdelia.android.view.messages.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.layer.atlas.AtlasTypingIndicator;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class KTTypingIndicatorFactory implements AtlasTypingIndicator.TypingIndicatorFactory<LinearLayout> {
    private final static String TAG = KTTypingIndicatorFactory.class.getSimpleName();

    private final ParticipantProvider participantProvider;

    private static final int DOT_RES_ID = R.drawable.atlas_typing_indicator_dot;
    private static final float DOT_ON_ALPHA = 0.31f;
    private static final long ANIMATION_PERIOD = 600;
    private static final long ANIMATION_OFFSET = 200;
    /**
     * Eases in with 1 - cos(v·π/2): v=0 gives 0, v=0.5 gives about 0.29 and v=1 gives 1, so each
     * fade starts slowly and finishes fast.
     */
    private final Interpolator COSINE_INTERPOLATOR = new Interpolator() {
        @Override public float getInterpolation(float v) {
            return (float)(1 - Math.cos(v * Math.PI / 2));
        }
    };

    public int getTextColor() {
        return textColor;
    }

    /**
     * Zero means unset: onCreateView replaces it with primary grey, so an explicit colour value of
     * 0 cannot be kept.
     */
    private int textColor = 0;

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * default KT text size
     */
    private int textSize = 0;
    /**
     * default KT text typeface
     */
    private Typeface typeface = null;


    /*
     * AtlasTypingIndicator.TypingIndicatorFactory
     */

    public KTTypingIndicatorFactory(ParticipantProvider participantProvider) {
        this.participantProvider = participantProvider;
    }

    @Override
    public LinearLayout onCreateView(Context context) {
        Tag tag = new Tag();

        // in case if nothing is injected explicitly don't throw default Atlas styling on KT style screen
        textColor = textColor == 0 ? ContextCompat.getColor(context,R.color.primary_grey) : textColor;
        // 12 is read as sp, since onBindView passes it to TextView.setTextSize(float).
        textSize = textSize == 0 ? 12 : textSize;
        typeface = typeface == null ? Typeface.create("sans-serif", Typeface.NORMAL) : typeface;

        Resources r = context.getResources();
        int dotSize = r.getDimensionPixelSize(R.dimen.atlas_typing_indicator_dot_size);
        int dotSpace = r.getDimensionPixelSize(R.dimen.atlas_typing_indicator_dot_space);
        int dotSpaceLeft = r.getDimensionPixelSize(R.dimen.atlas_padding_narrow);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // First dot
        ImageView dot = new ImageView(context);
        dot.setBackground(ContextCompat.getDrawable(context, DOT_RES_ID));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
        // Only the first dot gets a left margin, separating the dots from the name TextViews that
        // onBindView inserts in front of them. The first two dots take dotSpace on their right so
        // the three dots are evenly spaced.
        lp.setMargins(dotSpaceLeft, 0, dotSpace, 0);
        dot.setLayoutParams(lp);
        // Order in tag.dots matters, because doAnimations takes indices 0, 1 and 2 as the first,
        // second and third dot of the stagger.
        tag.dots.add(dot);
        layout.addView(dot);

        // Second dot
        dot = new ImageView(context);
        dot.setBackground(ContextCompat.getDrawable(context, DOT_RES_ID));
        lp = new LinearLayout.LayoutParams(dotSize, dotSize);
        lp.setMargins(0, 0, dotSpace, 0);
        dot.setLayoutParams(lp);
        tag.dots.add(dot);
        layout.addView(dot);

        // Third dot
        dot = new ImageView(context);
        dot.setBackground(ContextCompat.getDrawable(context, DOT_RES_ID));
        lp = new LinearLayout.LayoutParams(dotSize, dotSize);
        dot.setLayoutParams(lp);
        tag.dots.add(dot);
        layout.addView(dot);

        // onBindView finds the dots and text views only through this Tag, so any layout passed to
        // it must come from onCreateView.
        layout.setTag(tag);
        return layout;
    }

    @Override
    public void onBindView(LinearLayout indicator, Map<String, LayerTypingIndicatorListener.TypingIndicator> typingUserIds) {
        Tag tag = (Tag)indicator.getTag();

        // If one person is typing vs many people typing, update text.  Reuse TextView's so animation
        // doesn't stutter as often.

        // Organise TextViews
        Map<String, TextView> newlyFinished = new HashMap<String, TextView>();
        // Starts as every id in the map; the loop below removes ids that already have an active
        // view, leaving only those that need one.
        Set<String> newlyActives = new HashSet<String>(typingUserIds.keySet());
        for (String key : tag.actives.keySet()) {
            TextView textView = tag.actives.get(key);
            // Resets every active view to visible, undoing the GONE that bindSeveralPeople set on
            // an earlier bind.
            textView.setVisibility(View.VISIBLE);
            // An id counts as finished when it has dropped out of the map or is reported as
            // FINISHED.
            if (!typingUserIds.containsKey(key) || typingUserIds.get(key) == LayerTypingIndicatorListener.TypingIndicator.FINISHED) {
                newlyFinished.put(key, textView);
            } else {
                newlyActives.remove(key);
            }
        }
        // This is done in a second pass because removing from tag.actives while iterating its key
        // set would throw ConcurrentModificationException. Finished views are detached from the
        // layout but kept in passives for reuse.
        for (String key : newlyFinished.keySet()) {
            TextView textView = newlyFinished.get(key);
            tag.actives.remove(key);
            tag.passives.put(key, textView);
            indicator.removeView(textView);
        }

        // Add new TextViews, using passives if possible
        for (String key : newlyActives) {
            // Try to reuse
            TextView textView = null;
            // Takes the earliest detached view if there is one; it already carries this factory's
            // styling, and the bind step below overwrites its old text.
            String passiveKey = getPassiveKey(tag.passives);
            if (passiveKey != null) {
                textView = tag.passives.get(passiveKey);
                tag.passives.remove(passiveKey);
            }

            // Else create new
            if (textView == null) {
                textView = new TextView(indicator.getContext());

                textView.setTypeface(typeface);
                textView.setTextColor(textColor);
                textView.setTextSize(textSize);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);
            }
            // Start actively
            textView.setVisibility(View.VISIBLE);
            tag.actives.put(key, textView);
            // Index 0 puts each new name before the dots and before earlier names; if A becomes
            // active and then B, the row reads B's view, A's view, then the dots.
            indicator.addView(textView, 0);
        }

        // Bind Text (after hydration so we know who is actively typing)
        if (tag.actives.size() <= 2) {
            bindActivePeople(tag, indicator.getResources());
        } else {
            bindSeveralPeople(tag);
        }

        // Animate dots
        doAnimations(tag, typingUserIds);
    }

    /**
     * Returns the first key in iteration order, which for the LinkedHashMap passed in is the
     * earliest inserted, or null when there are none.
     */
    private String getPassiveKey(HashMap<String, TextView> passives) {
        Iterator<String> iterator = passives.keySet().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    // Binds text to individually active TextViews
    private void bindActivePeople(Tag tag, Resources r) {
        // Users typing
        int i = 0;
        // Iterates in insertion order, which is the reverse of on-screen order because views are
        // inserted at index 0. With actives A then B, A's view gets "A" plus the are_typing plural
        // for a count of 2, and B's view gets "B and ", so the row shows "B and " before A's text.
        // With one typist, only the i == 0 branch runs, and the plural is chosen for a count of 1.
        for (String key : tag.actives.keySet()) {
            String typingText = participantProvider.getParticipant(key).getName();
            TextView textView = tag.actives.get(key);

            // Append text
            if (i == 0) {
                typingText += " " + r.getQuantityString(R.plurals.are_typing, tag.actives.keySet().size());
            } else if (i == 1) {
                typingText += " " + r.getString(R.string.and) + " ";
            }

            // show names individually
            textView.setText(typingText);
            textView.setVisibility(View.VISIBLE);

            i++;
        }
    }

    // Binds the several-people text to the last active TextView
    private void bindSeveralPeople(Tag tag) {
        int i = 0;
        for (String key : tag.actives.keySet()) {
            TextView textView = tag.actives.get(key);

            // Set last TextView to various people, and hide others
            if (i == tag.actives.size() -1 ) {
                textView.setText(R.string.several_people_typing);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            i++;
        }
    }

    private void doAnimations(Tag tag, Map<String, LayerTypingIndicatorListener.TypingIndicator> typingUserIds) {
        View dot1 = tag.dots.get(0);
        View dot2 = tag.dots.get(1);
        View dot3 = tag.dots.get(2);
        // The first dot's tag records whether the loop is running; null on the first bind means it
        // is not.
        Boolean animating = (Boolean)dot1.getTag();
        if (animating == null) animating = false;
        // Only transitions act: the loop starts when someone begins typing and stops when nobody
        // is. Repeated binds while people are typing keep the current phase instead of restarting
        // it.
        if (animating && typingUserIds.isEmpty()) {
            dot1.clearAnimation();
            dot2.clearAnimation();
            dot3.clearAnimation();
            dot1.setTag(false);
        } else if (!animating && !typingUserIds.isEmpty()) {
            // The view alpha of 0.31 scales the animated alpha, so while the loop runs each dot
            // pulses between fully transparent and about 31% opacity.
            dot1.setAlpha(DOT_ON_ALPHA);
            dot2.setAlpha(DOT_ON_ALPHA);
            dot3.setAlpha(DOT_ON_ALPHA);
            // Start offsets of 0, 200 and 400 ms make the three dots fade one after another.
            startAnimation(dot1, ANIMATION_PERIOD, 0);
            startAnimation(dot2, ANIMATION_PERIOD, ANIMATION_OFFSET);
            startAnimation(dot3, ANIMATION_PERIOD, ANIMATION_OFFSET * 2);
            dot1.setTag(true);
        }
    }

    /**
     * Chains two half-period fades, 1→0 then 0→1, each starting the other when it ends. With a
     * period of 600, each dot repeats a 300 ms fade-out and a 300 ms fade-in until clearAnimation
     * is called. startOffset delays only the very first fade-out.
     */
    private void startAnimation(final View view, final long period, final long startOffset) {
        final AlphaAnimation next = new AlphaAnimation(1, 0);
        next.setDuration(period / 2);
        next.setStartOffset(startOffset);
        next.setInterpolator(COSINE_INTERPOLATOR);

        final AlphaAnimation previous = new AlphaAnimation(0, 1);
        previous.setDuration(period / 2);
        previous.setStartOffset(0);
        previous.setInterpolator(COSINE_INTERPOLATOR);

        next.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The offset is cleared so only the initial fade is delayed, and reset() lets an
                // ended Animation be started again.
                previous.setStartOffset(0);
                previous.reset();
                view.startAnimation(previous);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        previous.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same as the opposite listener: clear the offset and reset before restarting, so
                // the loop continues without further delay.
                next.setStartOffset(0);
                next.reset();
                view.startAnimation(next);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(next);
    }

    /**
     * Per-view state attached to the layout: the three dots, the TextViews currently showing
     * typists keyed by user id, and detached TextViews waiting for reuse. LinkedHashMap keeps
     * insertion order, which both the text binding and the reuse step rely on.
     */
    private static class Tag {
        public final ArrayList<View> dots = new ArrayList<View>(3);
        public final LinkedHashMap<String, TextView> actives = new LinkedHashMap<String, TextView>();
        public final LinkedHashMap<String, TextView> passives = new LinkedHashMap<String, TextView>();
    }
}
