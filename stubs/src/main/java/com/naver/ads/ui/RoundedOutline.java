// Part of the stand-in for the base library's ui views (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Rounded corners that clip a view's drawing, and a 1dp border along them. */
final class RoundedOutline {
    private final View view;
    private final float[] radii = new float[8];
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean rounded = false;
    private boolean borderShown = false;
    private int saveCount = -1;

    RoundedOutline(View view) {
        this.view = view;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(view.getResources().getDisplayMetrics().density);
    }

    void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        rounded = topLeft > 0f || topRight > 0f || bottomRight > 0f || bottomLeft > 0f;
        view.setWillNotDraw(false);
        view.invalidate();
    }

    void setBorderColor(int color) {
        borderPaint.setColor(color);
        borderShown = true;
        view.setWillNotDraw(false);
        view.invalidate();
    }

    /** Call before the view draws itself: clips to the rounded corners. */
    void clip(Canvas canvas) {
        if (!rounded) {
            return;
        }
        saveCount = canvas.save();
        canvas.clipPath(outline(0f));
    }

    /** Call after the view drew itself: ends the clip and draws the border. */
    void finish(Canvas canvas) {
        if (saveCount >= 0) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
        }
        if (borderShown) {
            canvas.drawPath(outline(borderPaint.getStrokeWidth() / 2f), borderPaint);
        }
    }

    private Path outline(float inset) {
        float left = view.getScrollX();
        float top = view.getScrollY();
        rect.set(left + inset, top + inset, left + view.getWidth() - inset, top + view.getHeight() - inset);
        path.reset();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        return path;
    }
}
