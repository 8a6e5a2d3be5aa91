// Stand-in for the SDK's file-name helper: the stored file of an application uuid (same form as "map-<uuid>.json").
package com.elderex.indoorlocation.obfuscated;

public class FileNameBuilder {
    public static String build(String uuid) {
        return "application-" + uuid + ".json";
    }
}
