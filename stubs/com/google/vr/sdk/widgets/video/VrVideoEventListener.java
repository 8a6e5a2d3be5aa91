package com.google.vr.sdk.widgets.video;

/**
 * Stand-in for the Google VR SDK's VrVideoEventListener (not served): the events a VrVideoView
 * reports; each does nothing unless overridden.
 */
public class VrVideoEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
