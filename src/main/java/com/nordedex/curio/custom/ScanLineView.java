package com.nordedex.curio.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Image that sweeps from the top to the bottom of its parent and back while it is visible.
 */
public class ScanLineView extends AppCompatImageView {

    private final TranslateAnimation scanAnimation;

    public ScanLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs the override below with GONE, whose branch doesn't touch scanAnimation. That
        // matters because scanAnimation is only assigned on the next line.
        setVisibility(View.GONE);

        // X stays fixed. Y moves from 0 to 1.0 times the parent's height.
        scanAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        // Animation duration, in milliseconds
        scanAnimation.setDuration(1000);
        // Animation repeat count
        scanAnimation.setRepeatCount(Animation.INFINITE);
        // Repeat animation in reverse order on every iteration
        scanAnimation.setRepeatMode(Animation.REVERSE);
        // Interpolator defines the rate of change of an animation,
        // making its appearance more fluid
        scanAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Starting and stopping the animation is tied to visibility, so callers only show or hide
        // the view.
        if(visibility == View.VISIBLE) {
            setAnimation(scanAnimation);
        } else {
            clearAnimation();
        }
    }
}
