/*
 * LinearLayout panel that reads its animation duration from the animDuration attribute, with 300
 * as the default, and loads the fade animation resource at construction. hideListener sets the
 * panel to GONE when an animation it is attached to ends, so the view leaves the layout only after
 * the animation finishes. SavedState carries a visibility int through a Parcel for state
 * restoration.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animDuration = 300;
    private boolean isOpen = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        // Going GONE at the end rather than at the start keeps the panel visible while the
        // animation plays.
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    // Constructors
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SlidingPanel, 0, 0);

        // Parse the animation duration attribute.
        animDuration = a.getInt(R.styleable.SlidingPanel_animDuration, 300);
        a.recycle();

        // Load the fade animation.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcel in) {
            super(in);
            // Fields must be read in the same order that writeToParcel writes them: the superclass
            // state first, then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
