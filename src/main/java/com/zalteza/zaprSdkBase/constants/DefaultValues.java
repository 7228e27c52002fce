package com.zalteza.zaprSdkBase.constants;

public class DefaultValues {
    public static final String SDK_VERSION = "1.0.0";

    // Replaced by Zapr.setPermissionRationalDialogMessage
    public static String permissionDialogTitle = "Permissions required";
    /**
     * Not final, so the app can replace it at run time.
     */
    public static String permissionDialogMessage = "To work, this app needs the following permissions:";
}
