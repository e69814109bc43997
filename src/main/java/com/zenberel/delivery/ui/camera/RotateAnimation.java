/*
 * Rotates a list of views from one angle to another over 200 ms. From Honeycomb on it uses one
 * ObjectAnimator per view on the rotation property; on older devices it uses a single shared view
 * RotateAnimation about each view's centre. rotateViews builds and starts the rotation, and
 * running tracks whether any part of it is still active. cancel stops whichever kind was started.
 */
package com.zenberel.delivery.ui.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

class RotateAnimation {
    private static final long DURATION_MS = 200;

    private android.view.animation.RotateAnimation rotateAnimation;
    private List<View> views;
    private float startAngleDeg;
    private float endAngleDeg;
    /**
     * The most recently created animator, which is also held in objectAnimators.
     */
    private ObjectAnimator objectAnimator;
    /**
     * The animators still running; each one removes itself when it ends.
     */
    private final List<ObjectAnimator> objectAnimators = new ArrayList<>();

    private boolean running;

    public static RotateAnimation rotateViews(List<View> views, float startAngleDeg, float endAngleDeg) {
        RotateAnimation rotateAnimation = new RotateAnimation(views, startAngleDeg, endAngleDeg);
        rotateAnimation.start();

        return rotateAnimation;
    }

    private RotateAnimation(List<View> views, float startAngleDeg, float endAngleDeg) {
        // Copies the list so later changes to the caller's list do not affect the rotation.
        this.views = new ArrayList<>(views);
        this.startAngleDeg = startAngleDeg;
        this.endAngleDeg = endAngleDeg;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * start is private and called once from rotateViews; the guard prevents a second set of
     * animators.
     */
    private void start() {
        if (!isRunning()) {
            running = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for (View v : views) {
                    objectAnimator = ObjectAnimator.ofFloat(v, "rotation", startAngleDeg, endAngleDeg);
                    objectAnimators.add(objectAnimator);
                    objectAnimator.setDuration(DURATION_MS);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            objectAnimators.remove(animation);
                            // running clears only when the last view finishes. With two views, the
                            // first end leaves one animator in the list and the second empties it.
                            if (objectAnimators.isEmpty()) {
                                running = false;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Cancelling any single animator clears running at once, even if
                            // others are still going.
                            running = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    objectAnimator.start();
                }
            } else {
                // One Animation instance serves all the views. A pivot of 0.5 relative to self is
                // each view's centre. FillAfter keeps the end angle because a view animation does
                // not change the view's real rotation.
                rotateAnimation = new android.view.animation.RotateAnimation(
                        startAngleDeg, endAngleDeg,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                rotateAnimation.setDuration(DURATION_MS);
                rotateAnimation.setFillAfter(true);

                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        running = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                for (View v : views) {
                    v.startAnimation(rotateAnimation);
                }
            }
        }
    }

    /**
     * ObjectAnimator needs Honeycomb; on older devices the list is empty and objectAnimator is
     * null, so these calls are never reached.
     */
    @SuppressLint("NewApi")
    public void cancel() {
        if (isRunning()) {
            running = false;

            // Iterates over a copy because cancel() triggers the end callback, which removes
            // entries from objectAnimators while the loop would still be reading it.
            for (ObjectAnimator animator : new ArrayList<>(objectAnimators)) {
                animator.cancel();
            }
            objectAnimators.clear();

            // Already cancelled through the list; it is also nulled here so no stale reference
            // remains.
            if (objectAnimator != null) {
                objectAnimator.cancel();
                objectAnimator = null;
            }

            if (rotateAnimation != null) {
                rotateAnimation.cancel();
                rotateAnimation = null;
            }
        }
    }
}
