/*
 * Holds a map marker's title, asset and the string keys of its bitmaps, and picks which key to
 * show from the marker's focus, proximity and pressed state. The normal key decides the mode:
 * while it equals DEFAULT_MARKER_IMAGE_ID only the default and pressed-default keys are used;
 * otherwise the focus and near keys apply, and any unset one falls back to the normal key. The
 * setters fill the keys before getBitmapKeyForStates is asked for one.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.Asset;

public class MarkerMapbox extends Marker{

    private String title = null;

    private Asset asset;

    public static final String DEFAULT_MARKER_IMAGE_ID = "DEFAULT_MARKER_IMAGE_ID";
    public static final String DEFAULT_MARKER_IMAGE_PRESSED_ID = "DEFAULT_MARKER_IMAGE_PRESSED_ID";
    /**
     * Starts at the default id, so a marker with no custom key is in default mode; it must stay
     * non-null because equalsIgnoreCase is called on it.
     */
    private String normalBitmapKey = DEFAULT_MARKER_IMAGE_ID;
    private String focusBitmapKey;
    private String nearBitmapKey;
    private String focusNearBitmapKey;

    public MarkerMapbox(Context context) {
        super(context);
    }

    // Retourne le bon mapbox bitmapId selon l'étât du spot
    public String getBitmapKeyForStates(boolean isFocused, boolean isNear, boolean isPressed) {
        String key = "";
        if(!normalBitmapKey.equalsIgnoreCase(DEFAULT_MARKER_IMAGE_ID)) {
            if (isFocused) {
                if (isNear) {
                    key = getFocusNearBitmapKey();
                } else {
                    key = getFocusBitmapKey();
                }
            } else {
                if (isNear) {
                    key = getNearBitmapKey();
                } else {
                    key = getNormalBitmapKey();
                }
            }
        } else {
            // In default mode focus and near are ignored, and the pressed key resolves to
            // DEFAULT_MARKER_IMAGE_PRESSED_ID.
            if(isPressed) {
                key = getPressedBitmapKey();
            } else {
                key = getNormalBitmapKey();
            }
        }

        // Unset state keys in custom mode fall back here; e.g. normal "a", focus unset, isFocused
        // true and isNear false gives null, then "a".
        if(key == null) {
            key = getNormalBitmapKey();
        }

        return key;
    }

    /*****************************************
     ****************** IMAGES ****************
     ******************************************/

    // SETTERS
    public void setNormalBitmapKey(String bitmapId ){this.normalBitmapKey = bitmapId; }
    public void setFocusBitmapKey(String bitmapId ){this.focusBitmapKey = bitmapId; }
    public void setNearBitmapKey(String bitmapId ){this.nearBitmapKey = bitmapId; }
    public void setFocusNearBitmapKey(String bitmapId ){this.focusNearBitmapKey = bitmapId; }

    // GETTERS
    public String getNormalBitmapKey(){return normalBitmapKey; }
    public String getFocusBitmapKey(){return focusBitmapKey; }
    public String getNearBitmapKey(){return nearBitmapKey; }
    public String getFocusNearBitmapKey(){return focusNearBitmapKey; }
    public String getPressedBitmapKey() {
        String key;
        // Only the default image has a pressed variant; with a custom normal key that key is
        // returned unchanged, so isPressed has no visible effect.
        if(normalBitmapKey.equalsIgnoreCase(DEFAULT_MARKER_IMAGE_ID)) {
            key = DEFAULT_MARKER_IMAGE_PRESSED_ID;
        } else {
            key = normalBitmapKey;
        }
        return key;
    }

    /*****************************************
     **************** DATAS *******************
     ******************************************/

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
