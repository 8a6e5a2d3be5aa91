/*
 * Describes one position report as a LoganSquare JSON object whose field names become the JSON
 * keys. The full constructor fills in the SDK version, a new DeviceInfo and the current UTC time
 * itself, so callers supply only identity, map, coordinates, origin and zones. toString renders
 * the object as that JSON.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonObject
public class PositionLog {

    @JsonField
    public String app_namespace;
    @JsonField
    public String user_uuid;
    @JsonField
    public String user_name;
    @JsonField
    public String il_sdk_ver;
    @JsonField
    public DeviceInfo device_info;
    @JsonField
    public String map_uuid;
    @JsonField
    public String timestamp;            // yyyy-MM-dd'T'HH:mm:ss'Z' UTC
    @JsonField
    public double lat;
    @JsonField
    public double lon;
    @JsonField
    public int origin;
    @JsonField
    public int[] zones;

    public static final String TIMEZONE = "UTC";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Empty constructor gives LoganSquare's parser a way to create instances before filling
     * fields.
     */
    public PositionLog(){}

    public PositionLog(String appNamespace, String userUuid, String userName, String mapUuid,
                       double lat, double lon, int origin, int[] zones){
        this.app_namespace = appNamespace;
        this.user_uuid = userUuid;
        this.user_name = userName;
        // Stored as the version followed by the version code in parentheses, separated by a space.
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion() + " (" + ElderexIndoorLocationSDK.getVersionCode() + ")";
        this.device_info = new DeviceInfo();
        this.map_uuid = mapUuid;
        // The formatter is static and shared, so its zone is set to UTC before each use; the 'Z'
        // in the pattern is literal text.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
        this.timestamp = DATE_FORMAT.format(new Date());
        this.lat = lat;
        this.lon = lon;
        this.origin = origin;
        this.zones = zones;
    }

    @Override
    public String toString(){
        try{
            return LoganSquare.serialize(this);
        }catch (IOException e){
            // Falls back to Object's class-and-hash text when serialization throws.
            return super.toString();
        }
    }
}
