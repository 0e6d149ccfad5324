/*
 * Tests the FlashOnCall settings screen, started through Robolectric's full activity lifecycle on
 * shared preferences that begin empty in each test. The tests check that the controls show the
 * saved values or the defaults, that each control writes its own preference key, and that the
 * time-window dialog rejects windows it refuses. They also cover the test toggle, which runs a
 * FlashBlinkTask on the camera until it is switched off or the activity stops, and the Rate menu
 * item, which opens a store intent or a web page. Waiting on a running task and reading the torch
 * reuse ERTest's waitFor and torchOn.
 */
package com.ralderex.flashoncall;

import static com.ralderex.flashoncall.ERTest.torchOn;
import static com.ralderex.flashoncall.ERTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import com.google.android.gms.ads.AdView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 8: the settings screen as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class FlashOnCallTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

	FlashOnCall open() {
		// setup() runs create, start and resume, so the returned screen has already read the
		// preferences.
		return Robolectric.buildActivity(FlashOnCall.class).setup().get();
	}

	boolean checked(FlashOnCall screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	String text(FlashOnCall screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A stopped task has finished, turned the torch off and released its camera; waiting first
	 * lets its background loop end.
	 */
	void assertStopped(FlashBlinkTask task) {
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(torchOn(task.camera));
		assertTrue(shadowOf(task.camera).isReleased());
	}

	@Test
	public void screenShowsWhatIsSaved() {
		FlashOnCall screen = open();
		// With nothing saved: call and SMS flashing on, the other switches off, five SMS blinks, a
		// 09:00 to 14:00 window, and the window label disabled because its switch is off.
		assertTrue(checked(screen, R.id.incomingSwitch));
		assertTrue(checked(screen, R.id.incomingSMSSwtich));
		assertFalse(checked(screen, R.id.vibrateModeSwitch));
		assertFalse(checked(screen, R.id.silentModeSwitch));
		assertFalse(checked(screen, R.id.tempModeSwitch));
		assertEquals("5", text(screen, R.id.smsBlinkCountText));
		assertEquals(5, ((SeekBar) screen.findViewById(R.id.smsCountSeekBar)).getProgress());
		assertEquals("09:00 | 14:00", text(screen, R.id.disableTextView));
		assertFalse(screen.findViewById(R.id.disableTextView).isEnabled());
		assertTrue(screen.findViewById(R.id.adView) instanceof AdView);

		sp.edit().putBoolean("incoming", false).putBoolean("silent", true).putBoolean("tempmodeswitch", true)
				.putInt("smsblinkcount", 3).putInt("sincehour", 8).putInt("sincemin", 5).putInt("tohour", 17)
				.putInt("tomin", 30).commit();
		// A fresh screen reads the saved values; single-digit hours and minutes show with a
		// leading zero, as in 08:05.
		screen = open();
		assertFalse(checked(screen, R.id.incomingSwitch));
		assertTrue(checked(screen, R.id.silentModeSwitch));
		assertTrue(checked(screen, R.id.tempModeSwitch));
		assertEquals("3", text(screen, R.id.smsBlinkCountText));
		assertEquals("08:05 | 17:30", text(screen, R.id.disableTextView));
		assertTrue(screen.findViewById(R.id.disableTextView).isEnabled());
	}

	@Test
	public void warnsOnlyWithoutAFlash() {
		// The package manager reports no camera-flash feature here, so opening the screen shows
		// the warning alert.
		open();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Sorry!", shadowOf(alert).getTitle());
		assertEquals(app.getString(R.string.incompatible), shadowOf(alert).getMessage());

		// Clearing the recorded alerts means a null below can only come from the second screen.
		ShadowAlertDialog.reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachSwitchWritesItsOwnKey() {
		FlashOnCall screen = open();
		int[] ids = {R.id.incomingSwitch, R.id.incomingSMSSwtich, R.id.vibrateModeSwitch, R.id.silentModeSwitch,
				R.id.tempModeSwitch};
		String[] keys = {"incoming", "incomingsms", "vibrate", "silent", "tempmodeswitch"};
		// Each click must flip its switch's key; passing the old state as the default makes a key
		// that was never written fail the check.
		for (int i = 0; i < ids.length; i++) {
			boolean was = checked(screen, ids[i]);
			screen.findViewById(ids[i]).performClick();
			assertEquals(keys[i], !was, sp.getBoolean(keys[i], was));
		}
		// The loop turned the window switch on, which enabled the label; switching it off disables
		// the label again.
		assertTrue(screen.findViewById(R.id.disableTextView).isEnabled());
		screen.findViewById(R.id.tempModeSwitch).performClick();
		assertFalse(screen.findViewById(R.id.disableTextView).isEnabled());
	}

	@Test
	public void smsCountLabelFollowsTheDragAndIsSavedOnRelease() {
		FlashOnCall screen = open();
		SeekBar bar = screen.findViewById(R.id.smsCountSeekBar);
		// Moving the bar updates the label at once, but nothing is saved until the drag ends.
		bar.setProgress(7);
		assertEquals("7", text(screen, R.id.smsBlinkCountText));
		assertFalse(sp.contains("smsblinkcount"));
		// setProgress does not end a touch, so the listener's release callback is called directly
		// to trigger the save.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(7, sp.getInt("smsblinkcount", -1));
	}

	@Test
	public void blinkSpeedIsSavedOnReleaseAndTakenByARunningTest() {
		FlashOnCall screen = open();
		screen.findViewById(R.id.testToggle).performClick();
		SeekBar bar = screen.findViewById(R.id.blinkSpeedSeekBar);
		bar.setProgress(170);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// The test expects bar position 170 to be saved as 80, the same value the running task
		// then uses as its delay.
		assertEquals(80, sp.getInt("speed", -1));
		assertEquals(80, screen.task.blinkDelay);
		screen.findViewById(R.id.testToggle).performClick();
		assertStopped(screen.task);
	}

	@Test
	public void windowDialogSavesOnlyAWindowLongerThanFiveMinutes() {
		// A preset window, so the dialog's pickers and the unchanged values after a rejection can
		// be checked against known numbers.
		sp.edit().putInt("sincehour", 8).putInt("sincemin", 30).putInt("tohour", 17).putInt("tomin", 45).commit();
		FlashOnCall screen = open();
		screen.findViewById(R.id.disableTextView).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker since = dialog.findViewById(R.id.timeSincePicker);
		TimePicker to = dialog.findViewById(R.id.timeToPicker);
		assertTrue(since.is24HourView() && to.is24HourView());
		assertEquals(Arrays.asList(8, 30, 17, 45),
				Arrays.asList(since.getHour(), since.getMinute(), to.getHour(), to.getMinute()));

		// 5 minutes long, then reversed across midnight, then 6 minutes long
		int[][] windows = {{10, 0, 10, 5}, {22, 0, 6, 0}, {10, 0, 10, 6}};
		for (int[] w : windows) {
			since.setHour(w[0]);
			since.setMinute(w[1]);
			to.setHour(w[2]);
			to.setMinute(w[3]);
			ShadowToast.reset();
			dialog.findViewById(R.id.tempDisableSetBtn).performClick();
			// Only the six-minute window is accepted; the others show the oops toast, keep the
			// dialog open and leave the label and preferences unchanged.
			boolean saved = w == windows[2];
			assertEquals(saved ? null : app.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
			assertEquals(!saved, dialog.isShowing());
			assertEquals(saved ? "10:00 | 10:06" : "08:30 | 17:45", text(screen, R.id.disableTextView));
			// The default matches the preset minute, so an unwritten key and a kept value both
			// pass.
			assertEquals(saved ? w[1] : 30, sp.getInt("sincemin", 30));
			assertEquals(saved ? w[3] : 45, sp.getInt("tomin", 45));
		}
		// Hours are checked once after the loop, where the accepted 10:00 to 10:06 window has been
		// saved.
		assertEquals(10, sp.getInt("sincehour", -1));
		assertEquals(10, sp.getInt("tohour", -1));
	}

	@Test
	public void testToggleBlinksUntilSwitchedOffOrTheScreenStops() {
		sp.edit().putInt("speed", 20).commit();
		// The controller is kept so the activity can be paused and stopped later while a blink is
		// running.
		ActivityController<FlashOnCall> controller = Robolectric.buildActivity(FlashOnCall.class).setup();
		CompoundButton toggle = controller.get().findViewById(R.id.testToggle);
		toggle.performClick();
		FlashBlinkTask task = controller.get().task;
		// Waiting for the torch to go on and then off shows at least one full blink before the
		// toggle is switched off.
		waitFor(() -> torchOn(task.camera));
		waitFor(() -> !torchOn(task.camera));
		toggle.performClick();
		assertStopped(task);

		toggle.performClick();
		FlashBlinkTask second = controller.get().task;
		waitFor(() -> torchOn(second.camera));
		// Stopping the activity unchecks the toggle and ends the running task, releasing its
		// camera.
		controller.pause().stop();
		assertFalse(toggle.isChecked());
		assertStopped(second);
	}

	@Test
	public void rateOpensTheStoreAppOrElseItsWebPage() {
		FlashOnCall screen = open();
		// The options menu as the action bar gets it; its item calls Rate through android:onClick.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.testToggle)).getMenu();
		screen.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.rate, 0);
		// Started activities are not checked against resolvers yet, so the store-app intent is
		// recorded as started.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.ralderex.flashoncall", market.getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=com.ralderex.flashoncall"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Once activities are checked, the store intent has no resolver, and Rate falls back to
		// the web page, the only intent given one.
		shadowOf(app).checkActivities(true);
		menu.performIdentifierAction(R.id.rate, 0);
		assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
	}
}
