// Stand-in for the device's services layer: this build runs on Google Play services.
package com.dorbefen.xms.g.utils;

public class GlobalEnvSetting {
    public static boolean isGms() {
        return true;
    }

    public static boolean isHms() {
        return false;
    }
}
