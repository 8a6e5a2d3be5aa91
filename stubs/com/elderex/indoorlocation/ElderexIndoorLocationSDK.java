// Stand-in for the SDK's public entry class: only its version, which the position logs carry.
package com.elderex.indoorlocation;

public class ElderexIndoorLocationSDK {
    public static String getVersion() {
        return "stub";
    }

    public static int getVersionCode() {
        return 0;
    }
}
