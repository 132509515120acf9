// Stand-in for the base library's NasTextView (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;

/** A TextView that can draw a 1dp border around itself. */
public class NasTextView extends TextView {
    private final RoundedOutline roundedOutline = new RoundedOutline(this);

    public NasTextView(Context context) {
        this(context, null);
    }

    public NasTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NasTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
