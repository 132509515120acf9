// Stand-in for the base library's application properties (com.naver.ads): written from the callers in this project.
package com.naver.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** App name, version and package, read from the PackageManager. */
public class ApplicationProperties {

    private final Context context;

    ApplicationProperties(Context context) {
        this.context = context;
    }

    public String getName() {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        return label != null ? label.toString() : null;
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    @SuppressWarnings("deprecation")
    public String getInstallerPackageName() {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
