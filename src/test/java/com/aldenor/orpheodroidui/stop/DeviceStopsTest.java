/*
 * Exercises the camera, augmented-reality, Unity and alarm stop screens under Robolectric, opening
 * each sample stop by id and reading or driving its views. A back camera is added before every
 * test so that screens opening a camera find one. The camera permission is either granted before
 * the screen opens, or requested by the screen and then granted and delivered by hand, because the
 * shadow activity only records the request. Two private helpers type a code on the alarm keypad by
 * finding its buttons through their visible labels.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.arvideo.StopARVideoActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.target.StopTargetActivity;
import com.aldenor.orpheodroidutils.ui.CameraPreviewSurface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

public class DeviceStopsTest extends StopTest {
    @Before
    public void addBackCamera() {
        backCamera();
    }

    @Test
    public void targetStopShowsTheCameraOnceAllowedAndLeadsToItsStop() {
        // The screen asks for the camera when it starts, and until that request is answered the
        // preview container stays empty.
        StopTargetActivity target = open("p-target");
        ViewGroup preview = target.findViewById(R.id.stop_target_layout_preview_container);
        assertEquals(Manifest.permission.CAMERA, shadowOf(target).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, preview.getChildCount());
        // Granting on the shadow application does not call the screen back, so the result is
        // passed in by hand. Only then is a CameraPreviewSurface added and camera 0 opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        target.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(preview.getChildAt(0) instanceof CameraPreviewSurface);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        assertEquals("Frame the harp", text(target, R.id.stop_target_txt_description));
        ImageView image = target.findViewById(R.id.stop_target_image);
        // Picasso hands its images over in batches, on the clock
        awaitOverTime(() -> image.getDrawable() != null);
        // The next button starts the audio stop and finishes the target screen, so the new stop
        // replaces the target rather than stacking on it.
        target.findViewById(R.id.stop_target_txt_next).performClick();
        Intent next = shadowOf(target).getNextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(target.isFinishing());
    }

    @Test
    public void arStopsShowTheirImageOrVideoOverTheCamera() {
        // The permission is granted before opening, so the AR screens add their preview at once
        // without any permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StopARActivity ar = open("p-ar");
        assertTrue(((ViewGroup) ar.findViewById(R.id.stop_ar_preview_container)).getChildAt(0) instanceof CameraPreviewSurface);
        assertNotNull(((ImageView) ar.findViewById(R.id.stop_ar_image)).getDrawable());

        StopARVideoActivity arVideo = open("p-ar-video");
        VideoView video = arVideo.findViewById(R.id.stop_ar_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("restoration.mp4"));
    }

    @Test
    public void unityStopGetsItsStop() {
        // Only the tour manager's current stop is checked: opening the screen must set it to the
        // stop it was started for.
        open("p-unity");
        assertEquals("p-unity", TourMLManager.getInstance().getCurrentStop().getId());
    }

    @Test
    public void alarmStopsOnTheUnlockCodeOnly() {
        AlarmActivity alarm = open("p-alarm");
        type(alarm, "1234");
        assertEquals("BAD PASSWORD", text(alarm, R.id.passwordDisplay));
        assertFalse(alarm.isFinishing());
        type(alarm, "3215987");
        assertTrue(alarm.isFinishing());
    }

    /** Presses the keys of the code, then OK. */
    private static void type(AlarmActivity alarm, String code) {
        for (char digit : code.toCharArray())
            press(alarm, String.valueOf(digit));
        // OK is looked up through the app's string resource, so the label matches whatever the
        // running locale shows.
        press(alarm, alarm.getString(R.string.ui_ok));
    }

    /**
     * findViewsWithText also returns views whose text merely contains the label, ignoring case, so
     * only Buttons whose whole text equals it are clicked. With no exact match nothing is clicked,
     * and several exact matches would each be clicked.
     */
    private static void press(AlarmActivity alarm, String label) {
        ArrayList<View> views = new ArrayList<>();
        alarm.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views)
            if (view instanceof Button && ((Button) view).getText().toString().equals(label))
                view.performClick();
    }
}
