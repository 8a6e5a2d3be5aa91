// Stand-in for the SDK's secure-beacon id decoder. The vendor's rotating-id scheme is not rebuilt:
// the advertised major is returned as it is (secure mode is off in this build).
package com.elderex.beacon;

public class UBeaconSecurityManager {
    public static int getMajorFromAdvertisement(int major, int minor) {
        return major;
    }
}
