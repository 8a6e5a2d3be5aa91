package com.aldenor.orpheodroidui.languages.uart;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * UART route table, read from the asset "uart.json": for each locale, the UART value of each key,
 * where "default" is the locale alone and any other key the tour ref "key-locale", e.g.
 * {"languages": {"fr": {"default": 1, "audio": 2}}}.
 */
public class UartConfig {

    static final String FILE_NAME = "uart.json";

    /**
     * Locale to (key to UART value), filled by Gson from the "languages" object; null when the
     * file has no such object.
     */
    Map<String, Map<String, Integer>> languages;

    public static UartConfig load(Context context) throws IOException {
        // Try-with-resources closes the asset stream; a missing asset throws IOException to the
        // caller.
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE_NAME), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, UartConfig.class);
        }
    }
}
