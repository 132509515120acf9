// Stand-in for the base library's NasFrameLayout (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

/**
 * A FrameLayout that can clip itself and its children to rounded corners and draw a 1dp border.
 * Written in Java so that Kotlin callers may use both {@code cornerRadius = x} and
 * {@code setCornerRadius(x)}.
 */
public class NasFrameLayout extends FrameLayout {
    private final RoundedOutline roundedOutline = new RoundedOutline(this);
    private float cornerRadius = 0f;

    public NasFrameLayout(Context context) {
        this(context, null);
    }

    public NasFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NasFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /** Rounds all four corners by the given radius in pixels. */
    public void setCornerRadius(float cornerRadius) {
        setCornerRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
    }

    /** Rounds each corner by its own radius in pixels. */
    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        this.cornerRadius = topLeft;
        roundedOutline.setRadii(topLeft, topRight, bottomRight, bottomLeft);
    }

    public void setBorderColor(@ColorInt int color) {
        roundedOutline.setBorderColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        roundedOutline.clip(canvas);
        super.draw(canvas);
        roundedOutline.finish(canvas);
    }
}
