/*
 * Plays a two-step 3D flip between two overlapping views (a back face and a front face): the face
 * being shown turns edge-on, the views swap visibility, and the other face turns in from the
 * opposite edge.
 */
package com.dallavan.callrecorder.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class CardFlipHelper {
    private static final long DURATION = 150;

    /**
     * Turns the icon over: the shown face rotates away, then the other one rotates in.
     */
    public static void flipCard(Context context, final View back, final View front, boolean showBack) {
        final View from = showBack ? front : back;
        final View to = showBack ? back : front;
        // A large camera distance, scaled by screen density, keeps the perspective mild, so the
        // rotating view isn't stretched or clipped and looks the same on any screen.
        float distance = 8000 * context.getResources().getDisplayMetrics().density;
        from.setCameraDistance(distance);
        to.setCameraDistance(distance);
        // Visibility is reset first, so the flip starts from a known state.
        to.setVisibility(View.GONE);
        from.setVisibility(View.VISIBLE);

        ObjectAnimator out = ObjectAnimator.ofFloat(from, View.ROTATION_Y, 0f, 90f).setDuration(DURATION);
        // At 90° the face is edge-on and unseen, so the views swap there. Its rotation is reset so
        // it lies flat the next time it is shown.
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                from.setRotationY(0f);
                to.setVisibility(View.VISIBLE);
            }
        });
        ObjectAnimator in = ObjectAnimator.ofFloat(to, View.ROTATION_Y, -90f, 0f).setDuration(DURATION);
        AnimatorSet set = new AnimatorSet();
        // Played one after the other, so a whole flip takes 2 × 150 = 300 ms.
        set.playSequentially(out, in);
        set.start();
    }
}
