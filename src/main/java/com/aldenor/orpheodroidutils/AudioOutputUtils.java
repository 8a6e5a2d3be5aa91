/*
 * Switches audio output between earpiece, wired headset and speaker. Each public method sets an
 * AudioManager mode and speakerphone flag, marks the wired headset and headphone outputs as
 * connected or not, and sets a forced media route. The last two steps go through hidden
 * AudioSystem methods reached by reflection. Earpiece mode also takes a proximity wake lock, and
 * every setup releases any held lock first, so at most one lock is held at a time.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioOutputUtils {

	private static final String LOG_TAG = AudioOutputUtils.class.getSimpleName();

	private static final int DEVICE_OUT_WIRED_HEADSET 	= 0x4;
	private static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;

	private static final int	DEVICE_STATE_UNAVAILABLE = 0;
	private static final int	DEVICE_STATE_AVAILABLE = 1;

	// usages to be used with AudioSystem.setForceUse()
	private static final int FOR_MEDIA					= 1;

	// values to be used to force device use
	private static final int FORCE_NONE 				= 0;
	private static final int FORCE_SPEAKER 				= 1;
	private static final int FORCE_HEADPHONES 			= 2;

	private static final String DEVICE_OUT_WIRED_HEADSET_NAME = "headset";
	private static final String DEVICE_OUT_WIRED_HEADPHONE_NAME = "headphone";

	/**
	 * Held only while in earpiece mode; shared across calls and cleared by every setupAudioOutput
	 * call.
	 */
	private static PowerManager.WakeLock proximityWakeLock = null;

	/**
	 * Reload earpiece mode
	 */
	public static void forceUseEarpiece(Context context) {
		Log.d(LOG_TAG, "forceUseEarpiece()");
		setupAudioOutput(context, AudioManager.MODE_IN_COMMUNICATION, false, false, FORCE_NONE);
		// Sensor a mettre en place pour desactiver le screen quand le téléphone est près de l'oreille
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The proximity lock needs API 21 and device support; elsewhere earpiece mode runs without
		// the proximity screen-off lock.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
			proximityWakeLock.acquire();
		}
	}

	/**
	 * Reload headset mode
	 */
	@SuppressWarnings("unused")
	public static void forceUseHeadset(Context context) {
		Log.d(LOG_TAG, "forceUseHeadset()");
		// Reports both wired outputs as available and forces headphones for media.
		setupAudioOutput(context, AudioManager.MODE_NORMAL, false, true, FORCE_HEADPHONES);
	}

	/**
	 * Reload speak mode
	 */
	public static void forceUseSpeaker(Context context) {
		Log.d(LOG_TAG, "forceUseSpeaker()");
		// Uses in-call mode with speakerphone on, reports both wired outputs unavailable and
		// forces the speaker for media.
		setupAudioOutput(context, AudioManager.MODE_IN_CALL, true, false, FORCE_SPEAKER);
	}

	/**
	 * Setup audio mode
	 *
	 * @param mode AudioManager mode, AudioManager.MODE_XXX
	 * @param on Speaker "on" state
	 * @param headset is headset "on"
	 * @param forceUse 1: force speaker, 2: force headphone, 0: no force
	 */
	private synchronized static void setupAudioOutput(Context context, int mode, boolean on, boolean headset, int forceUse) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// The method is synchronized on the class, so two threads cannot interleave mode,
			// device state and wake lock changes.
			audioManager.setMode(mode);
			audioManager.setSpeakerphoneOn(on);
		}
		// Headset and headphone always get the same state, taken from the headset flag.
		int state = headset ? DEVICE_STATE_AVAILABLE : DEVICE_STATE_UNAVAILABLE;
		setDeviceConnectionState(
				DEVICE_OUT_WIRED_HEADSET, state, DEVICE_OUT_WIRED_HEADSET_NAME);
		setDeviceConnectionState(
				DEVICE_OUT_WIRED_HEADPHONE, state, DEVICE_OUT_WIRED_HEADPHONE_NAME);

		setForceUseForMedia(forceUse);

		// Released at the end of every setup, so forceUseEarpiece drops any earlier lock before it
		// acquires a new one.
		if (proximityWakeLock != null) {
			proximityWakeLock.release();
			proximityWakeLock = null;
		}
	}

	private static void setForceUseForMedia(final int force_use) {
		invoke( "setForceUse", new Class[] { int.class, int.class }, FOR_MEDIA, force_use);
	}

	private static void setDeviceConnectionState(final int device, final int state, final String name) {
		// The int, int, String, String types must match the hidden method's signature or the
		// lookup fails with NoSuchMethodException.
		invoke("setDeviceConnectionState",  new Class[] { int.class, int.class, String.class, String.class }, device, state, "", name);
	}

	// Calls a hidden static method of android.media.AudioSystem through reflection
	private static void invoke(String methodName, Class[] types, Object... param) {
		try {
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName("android.media.AudioSystem");
			Method m = cls.getMethod(methodName, types);
			// The target is null because the method is static; a missing class or method, or an
			// exception thrown inside it, is logged and swallowed, so callers go on to their next
			// step.
			m.invoke(null, param);
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
			Log.e(LOG_TAG, "Failed to invoke AudioSystem." + methodName, e);
		}
	}

}
