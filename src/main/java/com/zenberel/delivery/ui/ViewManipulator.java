package com.zenberel.delivery.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.R;

/**
 * Greys out ("whiteout") or blackens the texts of a view tree, and swaps icons, in a way that can
 * be undone. Each touched view keeps its original look in a tag, so:
 * - whiteout(view, false) and blackoutText(view, false) restore what the true call changed, for
 *   that view and everything under it, in any order;
 * - a text that is both whited out and blacked out shows black.
 */
public class ViewManipulator {

    private static final float WHITEOUT_ALPHA = 0.4f;

    private ViewManipulator() {
    }

    /**
     * True greys out every text and image under view (view included); false restores them.
     */
    public static void whiteout(View view, boolean whiteout) {
        if (view instanceof TextView) {
            TextState state = getTextState((TextView) view);
            state.whitedOut = whiteout;
            state.apply((TextView) view);
        } else if (view instanceof ImageView) {
            ImageState state = (ImageState) view.getTag(R.id.viewManipulatorImageState);
            if (whiteout) {
                if (state == null) {
                    state = new ImageState(view.getAlpha());
                    view.setTag(R.id.viewManipulatorImageState, state);
                }
                view.setAlpha(state.originalAlpha * WHITEOUT_ALPHA);
            } else if (state != null) {
                view.setAlpha(state.originalAlpha);
                view.setTag(R.id.viewManipulatorImageState, null);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                whiteout(group.getChildAt(i), whiteout);
            }
        }
    }

    /**
     * True paints every text under view (view included) black; false restores the colours.
     */
    public static void blackoutText(View view, boolean blackout) {
        if (view instanceof TextView) {
            TextState state = getTextState((TextView) view);
            state.blackedOut = blackout;
            state.apply((TextView) view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                blackoutText(group.getChildAt(i), blackout);
            }
        }
    }

    /**
     * Replaces the icon of textView (the first side that has one, else the left) with drawableRes.
     * The first replacement remembers the original icons for resetRevertableCompoundDrawable.
     */
    public static void setRevertableCompoundDrawable(TextView textView, int drawableRes) {
        Drawable[] original = (Drawable[]) textView.getTag(R.id.viewManipulatorCompoundDrawables);
        if (original == null) {
            original = textView.getCompoundDrawables().clone();
            textView.setTag(R.id.viewManipulatorCompoundDrawables, original);
        }

        Drawable[] replaced = new Drawable[4];
        int side = 0;
        for (int i = 0; i < original.length; i++) {
            if (original[i] != null) {
                side = i;
                break;
            }
        }
        for (int i = 0; i < original.length; i++) {
            replaced[i] = original[i];
        }
        replaced[side] = ContextCompat.getDrawable(textView.getContext(), drawableRes);
        textView.setCompoundDrawablesWithIntrinsicBounds(replaced[0], replaced[1], replaced[2], replaced[3]);
    }

    /**
     * Puts back the icons saved by setRevertableCompoundDrawable; does nothing if none were saved.
     */
    public static void resetRevertableCompoundDrawable(TextView textView) {
        Drawable[] original = (Drawable[]) textView.getTag(R.id.viewManipulatorCompoundDrawables);
        if (original != null) {
            textView.setCompoundDrawables(original[0], original[1], original[2], original[3]);
            textView.setTag(R.id.viewManipulatorCompoundDrawables, null);
        }
    }

    /**
     * Shows drawableRes in imageView; the first replacement remembers the original image for
     * resetRevertableDrawable.
     */
    public static void setRevertableDrawable(ImageView imageView, int drawableRes) {
        if (imageView.getTag(R.id.viewManipulatorDrawable) == null) {
            imageView.setTag(R.id.viewManipulatorDrawable, new DrawableHolder(imageView.getDrawable()));
        }
        imageView.setImageResource(drawableRes);
    }

    /**
     * Puts back the image saved by setRevertableDrawable; does nothing if none was saved.
     */
    public static void resetRevertableDrawable(ImageView imageView) {
        DrawableHolder holder = (DrawableHolder) imageView.getTag(R.id.viewManipulatorDrawable);
        if (holder != null) {
            imageView.setImageDrawable(holder.drawable);
            imageView.setTag(R.id.viewManipulatorDrawable, null);
        }
    }

    private static TextState getTextState(TextView textView) {
        TextState state = (TextState) textView.getTag(R.id.viewManipulatorTextState);
        if (state == null) {
            state = new TextState(textView.getTextColors());
            textView.setTag(R.id.viewManipulatorTextState, state);
        }
        return state;
    }

    /**
     * Original text colours of a TextView and the changes applied to it.
     */
    private static class TextState {
        final ColorStateList originalColors;
        boolean whitedOut;
        boolean blackedOut;

        TextState(ColorStateList originalColors) {
            this.originalColors = originalColors;
        }

        void apply(TextView textView) {
            if (blackedOut) {
                textView.setTextColor(Color.BLACK);
            } else if (whitedOut) {
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.text_light_gray));
            } else {
                textView.setTextColor(originalColors);
                textView.setTag(R.id.viewManipulatorTextState, null);
            }
        }
    }

    private static class ImageState {
        final float originalAlpha;

        ImageState(float originalAlpha) {
            this.originalAlpha = originalAlpha;
        }
    }

    /**
     * Wraps the original image, which may be null, so that a null tag means "nothing saved".
     */
    private static class DrawableHolder {
        final Drawable drawable;

        DrawableHolder(Drawable drawable) {
            this.drawable = drawable;
        }
    }
}
