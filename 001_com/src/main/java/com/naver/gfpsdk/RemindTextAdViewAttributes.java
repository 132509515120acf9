/*
 * Holds optional display settings for a remind-text ad view: background, text and vertical-bar
 * colors, plus close and window icons. A Builder fills a single Param object through chained
 * setters, and build wraps that same object. The getters read the settings back, with null meaning
 * a setting was never given.
 */
package com.naver.gfpsdk;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RemindTextAdViewAttributes {
    @Nullable
    public final Param param;

    public RemindTextAdViewAttributes(@Nullable Param param) {
        // The param is stored as given, without copying.
        this.param = param;
    }

    @Nullable
    public Integer getBackgroundColor() {return param.backgroundColor;}

    @Nullable
    public Integer getTextColor() {return param.textColor;}

    @Nullable
    public Integer getVerticalBarColor() {return param.verticalBarColor;}

    @Nullable
    public Drawable getCloseIcon() {return param.closeIcon;}

    @Nullable
    public Drawable getWindowIcon() {return param.windowIcon;}

    /**
     * The color fields use boxed Integer so that null can mean unset, distinct from any real color
     * value such as 0.
     */
    public static final class Param {
        @Nullable public Integer backgroundColor;
        @Nullable public Integer textColor;
        @Nullable public Integer verticalBarColor;
        @Nullable public Drawable closeIcon;
        @Nullable public Drawable windowIcon;

        /**
         * The private constructor means only this class and its Builder can create a Param.
         */
        private Param() {}
    }

    public static final class Builder {
        public Param param;

        /**
         * Each Builder owns one Param, created here with every field null.
         */
        public Builder() {param = new Param();}

        public Builder setBackgroundColor(@ColorInt int backgroundColor){
            param.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTextColor(@ColorInt int textColor){
            param.textColor = textColor;
            return this;
        }

        public Builder setVerticalBarColor(@ColorInt int verticalBarColor){
            param.verticalBarColor = verticalBarColor;
            return this;
        }

        public Builder setCloseIcon(@NonNull Drawable closeIcon){
            param.closeIcon = closeIcon;
            return this;
        }

        public Builder setWindowIcon(@NonNull Drawable windowIcon){
            param.windowIcon = windowIcon;
            return this;
        }

        /**
         * The builder's own Param is passed on, not a copy. Setters called after build therefore
         * also change attributes already built, and two build calls share one Param.
         */
        public RemindTextAdViewAttributes build(){ return new RemindTextAdViewAttributes(param);}
    }

}
