/*
 * Holds the options for a video ad schedule: an id, a duration, a content start offset, a notice
 * duration and a pre, mid and post roll policy. A Builder fills a single Param, and build() wraps
 * that same Param, so the getters of the built object read it directly. Each SchedulePolicy pairs
 * an on flag with whether the policy may be overridden, and getAdSchedulePolicy reduces the three
 * policies to a compact on/off string. buildUpon copies every field into a fresh Builder.
 */
package com.naver.gfpsdk;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.Serializable;
import java.util.Locale;

/**
 * {@code VideoAdScheduleParam} includes the configuration to pass video ad schedule options.
 */
public class VideoAdScheduleParam implements Serializable {

    /**
     * {@code Param} contains the necessary object properties used to construct a {@code VideoAdScheduleParam} object.
     */
    public static final class Param implements Serializable {
        /**
         * The id is fixed at construction; the other fields are public and stay writable through
         * the builder or directly.
         */
        public final String adScheduleId;
        public long duration;

        public SchedulePolicy preAdPolicy;
        public SchedulePolicy midAdPolicy;
        public SchedulePolicy postAdPolicy;

        public long contentStartOffset;
        public long adNoticeDurationSec;

        /**
         * Every roll starts as ON (on and overridable) and the notice duration as 0; duration and
         * contentStartOffset keep the Java default of 0.
         */
        public Param(@NonNull String adScheduleId) {
            this.preAdPolicy = SchedulePolicy.ON;
            this.midAdPolicy = SchedulePolicy.ON;
            this.postAdPolicy = SchedulePolicy.ON;
            this.adScheduleId = adScheduleId;
            this.adNoticeDurationSec = 0;
        }

        public SchedulePolicy getPreAdPolicy() {
            return preAdPolicy;
        }

        public SchedulePolicy getMidAdPolicy() {
            return midAdPolicy;
        }

        public SchedulePolicy getPostAdPolicy() {
            return postAdPolicy;
        }

    }

    @VisibleForTesting
    public static final long DEFAULT_DURATION = 0L;

    /**
     * The name of channel type.
     */
    @VisibleForTesting
    public static final String CHANNEL_TYPE = "aos";

    public static final class Builder {

        /**
         * This is the Param that build() wraps, and build() does not copy it, so setters called
         * after build() also change objects already built from this builder.
         */
        public Param param;

        public Builder(@NonNull String adScheduleId) {
            param = new Param(adScheduleId);
        }

        public Builder setDuration(long duration) {
            param.duration = duration;
            return this;
        }

        /**
         * Set ad schedulers by SchedulePolicy
         * @param isPreOn The flag of pre schedule policy.
         * @param isMidOn The flag of mid schedule policy.
         * @param isPostOn The flag of post schedule policy.
         * @return Builder
         */
        public Builder setAdSchedulePolicy(boolean isPreOn, boolean isMidOn, boolean isPostOn) {
            // Booleans always map to an overridable policy, with true giving ON and false giving
            // OFF; the per-roll setters are the way to reach the ALWAYS variants.
            param.preAdPolicy = SchedulePolicy.valueOf(isPreOn, true);
            param.midAdPolicy = SchedulePolicy.valueOf(isMidOn, true);
            param.postAdPolicy = SchedulePolicy.valueOf(isPostOn, true);
            return this;
        }

        public Builder setAdSchedulePolicy(
                @NonNull SchedulePolicy preAdPolicy, @NonNull SchedulePolicy midAdPolicy, @NonNull SchedulePolicy postAdPolicy) {
            param.preAdPolicy = preAdPolicy;
            param.midAdPolicy = midAdPolicy;
            param.postAdPolicy = postAdPolicy;
            return this;
        }

        public Builder setPreAdPolicy(boolean isOn, boolean isMutable) {
            // For example, (true, false) selects ON_ALWAYS and (false, true) selects OFF.
            param.preAdPolicy = SchedulePolicy.valueOf(isOn, isMutable);
            return this;
        }

        public Builder setMidAdPolicy(boolean isOn, boolean isMutable) {
            param.midAdPolicy = SchedulePolicy.valueOf(isOn, isMutable);
            return this;
        }

        public Builder setPostAdPolicy(boolean isOn, boolean isMutable) {
            param.postAdPolicy = SchedulePolicy.valueOf(isOn, isMutable);
            return this;
        }
        public Builder setAdNoticeDurationSec(@IntRange(from = 0) long adNoticeDurationSec) {
            // Negative values are clamped, so -5 is stored as 0.
            param.adNoticeDurationSec = adNoticeDurationSec >= 0 ? adNoticeDurationSec : 0;
            return this;
        }

        public Builder setContentStartOffset(long contentStartOffset) {
            param.contentStartOffset = contentStartOffset;
            return this;
        }

        /**
         * Create a new {@code VideoAdScheduleParam}.
         * @return VideoAdScheduleParam
         */
        public VideoAdScheduleParam build() {
            return new VideoAdScheduleParam(param);
        }
    }

    public final Param param;

    private VideoAdScheduleParam(@NonNull Param param) {
        this.param = param;
    }

    public long getDuration() {
        return param.duration;
    }

    public String getAdScheduleId() {
        return param.adScheduleId;
    }

    /**
     * @return  AdSchedulePolicy String
     */
    public String getAdSchedulePolicy() {
        // Only the on flag is written, so ON, OFF, ON_ALWAYS gives "pre:1,mid:0,post:1" and
        // mutability is dropped. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "pre:%d,mid:%d,post:%d",
                param.getPreAdPolicy().isOn() ? 1 : 0,
                param.getMidAdPolicy().isOn() ? 1 : 0,
                param.getPostAdPolicy().isOn() ? 1 : 0);
    }

    public long getContentStartOffset() {
        return param.contentStartOffset;
    }

    public String getChannelType() {
        return CHANNEL_TYPE;
    }

    public long getAdNoticeDurationSec() {
        return param.adNoticeDurationSec;
    }

    /**
     * @return a {@link Param}
     */
    public Param getParam() {
        // Returns the live Param, not a copy, so changes to its public fields show through every
        // getter.
        return param;
    }

    /**
     * Create a builder prepopulated with all the values of this instance.
     * @return  Builder
     */
    public Builder buildUpon() {
        // The enum overload of setAdSchedulePolicy is used so each policy keeps its mutability;
        // the boolean overload would turn ON_ALWAYS into ON. The new Builder has its own Param, so
        // the result does not share state with this instance.
        return new Builder(param.adScheduleId)
                .setDuration(param.duration)
                .setAdSchedulePolicy(param.getPreAdPolicy(), param.getMidAdPolicy(), param.getPostAdPolicy())
                .setContentStartOffset(param.contentStartOffset)
                .setAdNoticeDurationSec(param.adNoticeDurationSec);
    }

    /**
     * Each constant is one combination of on and mutable, and the four together cover every
     * combination.
     */
    public enum SchedulePolicy {
        /**
         * Constant for On and can not be overridden.
         */
        ON_ALWAYS(true, false),
        /**
         * Constant for Off and can not be overridden.
         */
        OFF_ALWAYS(false, false),
        /**
         * Constant for On and can be overridden.
         */
        ON(true, true),
        /**
         * Constant for Off and can be overridden.
         */
        OFF(false, true);

        public final boolean on;
        public final boolean mutable;

        private SchedulePolicy(boolean on, boolean mutable) {
            this.on = on;
            this.mutable = mutable;
        }

        public boolean isOn() {
            return this.on;
        }

        public boolean isMutable() {
            return mutable;
        }

        public static SchedulePolicy valueOf(boolean on, boolean mutable) {
            // Because the four constants cover every pair of booleans, this loop finds a match for
            // any input, and the null return is not reached.
            for (SchedulePolicy schedulePolicy : SchedulePolicy.values()) {
                if (schedulePolicy.isOn() == on && schedulePolicy.isMutable() == mutable) {
                    return schedulePolicy;
                }
            }
            return null;
        }

        /**
         * Get all available types.
         */
        public static SchedulePolicy[] getAllPolicies() {
            // Returns a new array on each call, in declaration order.
            return new SchedulePolicy[]{ ON_ALWAYS, OFF_ALWAYS, ON, OFF };
        }
    }

}
