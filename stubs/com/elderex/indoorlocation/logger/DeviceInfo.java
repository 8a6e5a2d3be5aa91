// Stand-in for the SDK's device description sent with position logs (LoganSquare JSON).
package com.elderex.indoorlocation.logger;

import android.os.Build;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class DeviceInfo {
    @JsonField
    public String manufacturer = Build.MANUFACTURER;
    @JsonField
    public String model = Build.MODEL;
    @JsonField
    public String os_version = Build.VERSION.RELEASE;
    @JsonField
    public int sdk_int = Build.VERSION.SDK_INT;
}
