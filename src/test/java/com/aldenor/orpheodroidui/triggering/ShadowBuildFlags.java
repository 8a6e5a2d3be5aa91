/*
 * Overrides three Resources lookups so a test can set the bool, text or string array behind a
 * resource id in the static values map. Any id missing from the map, or mapped to null, falls
 * through to Resources' real implementation. Because the map is static, a value put by one test
 * answers every later read for as long as the entry stays.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/** The build's switches (bool, string and string-array resources) as another build flavour sets them. */
@Implements(Resources.class)
public class ShadowBuildFlags extends ShadowResources {
    /**
     * Keyed by resource id. The stored type must match the lookup (Boolean, String or String[]),
     * or the cast throws ClassCastException.
     */
    public static final Map<Integer, Object> values = new HashMap<>();

    @RealObject private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        Object value = values.get(id);
        // The Direct_ reflector calls Resources' own method and bypasses this shadow, so the
        // fallthrough does not recurse back into it.
        return value != null ? (Boolean) value : reflector(Direct_.class, resources).getBoolean(id);
    }

    @Implementation
    protected CharSequence getText(int id) {
        Object value = values.get(id);
        // Resources.getString reads through getText, so a String put here also answers getString
        // for that id.
        return value != null ? (String) value : reflector(Direct_.class, resources).getText(id);
    }

    @Implementation
    protected String[] getStringArray(int id) {
        Object value = values.get(id);
        return value != null ? (String[]) value : reflector(Direct_.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface Direct_ {
        @Direct boolean getBoolean(int id);

        @Direct CharSequence getText(int id);

        @Direct String[] getStringArray(int id);
    }
}
