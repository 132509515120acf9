// Stand-in for the base library's NasImageView (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

/** An ImageView that can clip itself to rounded corners and draw a 1dp border. */
public class NasImageView extends ImageView {
    private final RoundedOutline roundedOutline = new RoundedOutline(this);

    public NasImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Rounds all four corners by the given radius in pixels. */
    public void setCornerRadius(float cornerRadius) {
        setCornerRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
    }

    /** Rounds each corner by its own radius in pixels. */
    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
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
