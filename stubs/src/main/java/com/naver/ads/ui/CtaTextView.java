// Stand-in for the base library's CtaTextView (com.naver.ads): written from the callers in this project.
package com.naver.ads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The call-to-action text view that layouts name; callers use only TextView behaviour. */
public class CtaTextView extends TextView {
    public CtaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
