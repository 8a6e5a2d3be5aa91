/*
 * Bundles several positions under one shared header (app, user, SDK version, device, map and
 * creation time) as a LoganSquare JSON object. The full constructor stamps the header and starts
 * an empty history. Callers then append SinglePosition entries, each with its own coordinates and
 * a time offset set separately through setOffset.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@JsonObject
public class PositionLogBatch {

    @JsonField
    public String app_namespace;
    @JsonField
    public String user_uuid;
    @JsonField
    public String il_sdk_ver;
    @JsonField
    public DeviceInfo device_info;
    @JsonField
    public String map_uuid;
    @JsonField
    public String timestamp;            // yyyy-MM-dd'T'HH:mm:ss'Z' UTC
    @JsonField
    public List<SinglePosition> position_history;

    /**
     * Leaves every field unset, including position_history.
     */
    public PositionLogBatch() {

    }

    public PositionLogBatch(String app_namespace, String userUuid, String map_uuid) {
        this.app_namespace = app_namespace;
        this.user_uuid = userUuid;
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion() + " (" + ElderexIndoorLocationSDK.getVersionCode() + ")";
        this.device_info = new DeviceInfo();
        this.map_uuid = map_uuid;
        // Same UTC setup as the single-position log, but on this class's own shared formatter.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
        this.timestamp = DATE_FORMAT.format(new Date());
        this.position_history = new ArrayList<>();
    }

    public void addPositionToHistory(SinglePosition position) {
        // Creates the list lazily, since a batch built with the empty constructor has none.
        if(position_history == null) position_history = new ArrayList<>();
        position_history.add(position);
    }

    @JsonObject
    public static class SinglePosition {
        @JsonField
        public long time_offset;
        @JsonField
        public double lat;
        /**
         * Serialized under the key lng, unlike lon in the single-position log.
         */
        @JsonField
        public double lng;
        @JsonField
        public int origin;
        @JsonField
        public int[] zones;

        public SinglePosition(){}

        public SinglePosition(double lat, double lng, int origin, int[] zones){
            this.lat = lat;
            this.lng = lng;
            this.origin = origin;
            this.zones = zones;
        }

        /**
         * Stores whatever millisecond offset the caller passes; nothing here computes it.
         */
        public void setOffset(long offsetInMillis){
            this.time_offset = offsetInMillis;
        }
    }

    public static final String TIMEZONE = "UTC";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
}
