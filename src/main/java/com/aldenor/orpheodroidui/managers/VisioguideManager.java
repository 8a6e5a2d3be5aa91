package com.aldenor.orpheodroidui.managers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Tells whether the app runs on a visioguide: a museum's own device, provisioned with the app as
 * its device owner (kiosk), as opposed to a visitor's phone.
 */
public class VisioguideManager {

    public static boolean isVisioguide(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing device policy service counts as a visitor's phone, not a visioguide.
        return devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }
}
