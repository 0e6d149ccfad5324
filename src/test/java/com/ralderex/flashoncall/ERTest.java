/*
 * Tests the ER broadcast receiver through Robolectric. Each test sends an SMS or phone-state
 * broadcast, idles the main looper, and reads the static ER.camera and the receiver's blink task
 * to see whether the torch came on. A blink task sleeps for real on its own thread, so waitFor
 * keeps idling the main looper until a status or flash count is reached. Settings are written
 * straight to default shared preferences before a broadcast. fast() sets the saved speed to 10
 * before every test, and stopBlink() ends any blink afterwards and checks that ER.camera was
 * cleared.
 */
package com.ralderex.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 9 to 11: broadcasts reach the ER that AndroidManifest.xml registers, and it drives Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class ERTest {

	/**
	 * Action string of an incoming SMS broadcast; send() uses it whenever it is given no phone
	 * state.
	 */
	static final String SMS = "android.provider.Telephony.SMS_RECEIVED";
	static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;

	/** Robolectric's Camera as a device has it: it opens again only once the camera last opened is released. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Last camera handed out, kept so the next open() can see whether it was released.
		 */
		static Camera held;

		@Implementation
		protected static Camera open() {
			// Refusing a second open while the last camera is unreleased makes a task that never
			// releases its camera fail the next open.
			if (held != null && !shadowOf(held).isReleased()) throw new RuntimeException("camera in use");
			return held = ShadowCamera.open();
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

	/** Runs the main looper until the condition holds; the blink loops sleep for real. */
	static void waitFor(BooleanSupplier condition) {
		// Five-second limit; the assertion below fails the test once it passes.
		long end = System.nanoTime() + 5_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			// Idling runs posted main-thread work, such as a finished task's callback, before the
			// condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {}
		}
	}

	static boolean torchOn(Camera camera) {
		return Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	ER receiver() {
		// The receiver instance registered for SMS; because the same instance serves every
		// broadcast, its blink field holds the task from the latest one.
		return (ER) shadowOf(app).getReceiversForIntent(new Intent(SMS)).get(0);
	}

	/** Sends the broadcast and returns the camera that ER opened for it, or null. */
	Camera send(String state) {
		// A null state sends the SMS action; any other state sends a phone-state change carrying
		// that state.
		Intent intent = new Intent(state == null ? SMS : TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// ER keeps its camera in a static field, so this is null when the broadcast started no
		// flash.
		return ER.camera;
	}

	/** Whether an SMS (null) or a phone state flashes; a blink it starts is ended. */
	boolean flashes(String state) {
		boolean opened = send(state) != null;
		stopBlink();
		return opened;
	}

	void assertDark(Camera camera) {
		assertFalse(torchOn(camera));
		assertTrue(shadowOf(camera).isReleased());
		assertNull(ER.camera);
	}

	void setClock(int hour, int minute) {
		Calendar now = Calendar.getInstance();
		now.set(2030, Calendar.JUNE, 1, hour, minute, 0);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
	}

	@Before
	public void fast() {
		// A 10 ms speed keeps the counted SMS blinks in the tests short.
		sp.edit().putInt("speed", 10).commit();
	}

	@After
	public void stopBlink() {
		ER er = receiver();
		// No broadcast started a blink, so there is nothing to end.
		if (er.blink == null) return;
		// Clearing the flag ends the blink loop; the task then finishes and should leave ER.camera
		// null.
		er.blink.isflash = false;
		waitFor(() -> er.blink.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(ER.camera);
	}

	@Test
	public void smsFlashesTheSavedCountUnlessItsSwitchIsOff() {
		// Two different counts show the finished task's flash count follows the saved value rather
		// than a fixed number.
		for (int count : new int[] {2, 4}) {
			sp.edit().putInt("smsblinkcount", count).commit();
			Camera camera = send(null);
			assertNotNull(camera);
			ER er = receiver();
			waitFor(() -> er.blink.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(count, er.blink.alreadyFlashedcount);
			assertDark(camera);
		}
		sp.edit().putBoolean("incomingsms", false).commit();
		assertFalse(flashes(null));
		// Turning off SMS flashing leaves ringing calls flashing.
		assertTrue(flashes(RINGING));
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void ringingBlinksAtTheSavedSpeedUnlessItsSwitchIsOff() {
		sp.edit().putInt("speed", 20).commit();
		Camera camera = send(RINGING);
		// Timing starts after the broadcast, so it covers only the blinking.
		long start = System.nanoTime();
		ER er = receiver();
		waitFor(() -> er.blink.alreadyFlashedcount >= 3);
		long ms = (System.nanoTime() - start) / 1_000_000;
		// Two on-off cycles at 20 ms; at ER's default of 100 ms they would take 400 ms.
		assertTrue(ms + " ms", ms >= 60 && ms < 400);
		assertTrue(er.blink.getStatus() == AsyncTask.Status.RUNNING);
		stopBlink();
		assertDark(camera);

		// Rung again while the first blink holds the camera, the new task still opens it for itself.
		send(RINGING);
		// The first task is kept so it can be stopped after the second ring replaces er.blink.
		ER.BlinkTask first = er.blink;
		send(RINGING);
		first.isflash = false;
		stopBlink();
		// The second task got camera parameters, so it opened the camera despite the first task
		// still running.
		assertNotNull(er.blink.param);

		sp.edit().putBoolean("incoming", false).commit();
		// With the call switch off ringing does nothing, while an SMS still flashes.
		assertFalse(flashes(RINGING));
		assertTrue(flashes(null));
	}

	@Test
	public void answerOrHangUpStopsTheBlink() {
		for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
			Camera camera = send(RINGING);
			ER er = receiver();
			waitFor(() -> er.blink.alreadyFlashedcount >= 1);
			send(state);
			waitFor(() -> er.blink.getStatus() == AsyncTask.Status.FINISHED);
			assertDark(camera);
		}
	}

	@Test
	public void quietWindowHoldsBackSmsAndCallsOnlyInsideIt() {
		sp.edit().putBoolean("tempmodeswitch", true).commit(); // 09:00 to 14:00 by default
		// 10:00 falls inside the window, so both kinds of event are held back; 15:00 falls outside
		// it.
		setClock(10, 0);
		assertFalse(flashes(null));
		assertFalse(flashes(RINGING));
		setClock(15, 0);
		assertTrue(flashes(null));
		assertTrue(flashes(RINGING));
	}

	@Test
	public void silentAndVibrateSwitchesHoldBackOnlyInTheirRingerMode() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		sp.edit().putBoolean("silent", true).commit();
		// The silent switch holds back both events in silent mode, but a call in vibrate mode
		// still flashes.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertFalse(flashes(null));
		assertFalse(flashes(RINGING));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(flashes(RINGING));

		// Now only the vibrate switch is on: both events are held back in vibrate mode, and an SMS
		// in silent mode flashes again.
		sp.edit().putBoolean("silent", false).putBoolean("vibrate", true).commit();
		assertFalse(flashes(null));
		assertFalse(flashes(RINGING));
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertTrue(flashes(null));
	}
}
