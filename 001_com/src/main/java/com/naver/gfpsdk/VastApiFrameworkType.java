/*
 * Enumerates three VAST API framework kinds, each tied to a fixed text descriptor that valueOfDesc
 * uses to find it.
 */
package com.naver.gfpsdk;

public enum VastApiFrameworkType {

    /**
     * Remind Text
     */
    REMIND_TEXT("NDA.RemindText"),

    /**
     * Remind Banner
     */
    REMIND_BANNER("NDA.RemindBanner"),

    /**
     * Icon Overlay
     */
    ICON_OVERLAY("NDA.icon.overlay");


    public final String desc;

    VastApiFrameworkType(String desc) {
        this.desc = desc;
    }

    public static VastApiFrameworkType valueOfDesc(String desc) {
        for (VastApiFrameworkType apiFramework : VastApiFrameworkType.values()) {
            // The match ignores case, so "nda.remindtext" gives REMIND_TEXT; an unknown or null
            // desc matches nothing and ends in null.
            if (apiFramework.getDesc().equalsIgnoreCase(desc)) {
                return apiFramework;
            }
        }
        return null;
    }

    /**
     * Get all available types.
     */
    public static VastApiFrameworkType[] getAllTypes() {
        // Returns a new array on each call, in declaration order.
        return new VastApiFrameworkType[]{ REMIND_TEXT, REMIND_BANNER, ICON_OVERLAY };
    }

    public String getDesc() {
        return desc;
    }

}
