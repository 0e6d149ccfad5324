/*
 * Settings screen that stores the switches, the blink delay, the SMS flash count and the quiet
 * time window in default shared preferences, under the keys ER reads on each broadcast. onCreate
 * restores each control from those preferences and attaches listeners that write changes back, and
 * onCheckedChanged handles the five preference switches by view id. A test toggle runs a
 * FlashBlinkTask with the current delay, and onStop turns its flash off and unchecks the toggle so
 * the task's loop ends.
 */
package com.ralderex.flashoncall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FlashOnCall extends Activity implements CompoundButton.OnCheckedChangeListener {

	boolean onbackpressed = false;
	int blinkDelay = 100;
	FlashBlinkTask task = null;
	ToggleButton testToggle = null;
	
	/**
	 * Preference keys shared with ER; both classes read each key with the same default.
	 */
	static String KEY_SMS_BLINK_COUNT = "smsblinkcount";
	static String KEY_VIBRATE_ON_OFF = "vibrate";
	static String KEY_SILENT_ON_OFF = "silent";
	static String KEY_INCOMING_ON_OFF = "incoming";
	static String KEY_INCOMING_SMS_ON_OFF = "incomingsms";
	static String KEY_TEMP_MODE_ON_OFF = "tempmodeswitch";
	
	AlertDialog alert1;
	
	public static final String EXTRA_HOUR_SINCE = "sincehour";
	public static final String EXTRA_HOUR_TO = "tohour";
	public static final String EXTRA_MIN_SINCE = "sincemin";
	public static final String EXTRA_MIN_TO = "tomin";
	//textview
	TextView disableTextView;
	
	/**
	 * In-memory copy of the quiet window, used to preset the time pickers and updated only when
	 * the dialog accepts a new window.
	 */
	int sincehour_, sinceMinute_, tohour_, tomin_;
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void Rate(MenuItem item)
	{
		// Opens the app's store page through the market: scheme, and falls back to the web store
		// page when no activity handles that URI.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
		    startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Without a flash the dialog only informs the user: OK just dismisses it, and the rest of
		// the screen is still set up.
		boolean flag = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if(!flag)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("Sorry!");
			alertDialog.setMessage(getResources().getString(R.string.incompatible));
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		//incoming sms
		Switch incomingSMS = (Switch)findViewById(R.id.incomingSMSSwtich);
		// Each switch gets its listener before setChecked, so restoring a value that differs from
		// the layout's initial state calls onCheckedChanged, which writes the same value back.
		incomingSMS.setOnCheckedChangeListener(this);
		incomingSMS.setChecked(sp.getBoolean(KEY_INCOMING_SMS_ON_OFF, true));
		
		//incoming
		Switch incoming = (Switch)findViewById(R.id.incomingSwitch);
		incoming.setOnCheckedChangeListener(this);
		incoming.setChecked(sp.getBoolean(KEY_INCOMING_ON_OFF, true));
		
		//disable time textview
		disableTextView = (TextView)findViewById(R.id.disableTextView);

		
		//sms blink count text
		final TextView smsBlinkCountText = (TextView)findViewById(R.id.smsBlinkCountText);
		// The label shows the stored count; the seek bar below keeps it current while the user
		// drags.
		smsBlinkCountText.setText("" + sp.getInt(KEY_SMS_BLINK_COUNT, 5));

		//vibrate
		Switch vibrateSwitch = (Switch)findViewById(R.id.vibrateModeSwitch);
		vibrateSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch.setChecked(sp.getBoolean(KEY_VIBRATE_ON_OFF, false));
		
		//silent
		Switch silentSwitch = (Switch)findViewById(R.id.silentModeSwitch);
		silentSwitch.setOnCheckedChangeListener(this);
		silentSwitch.setChecked(sp.getBoolean(KEY_SILENT_ON_OFF, false));
		
		//test toggle
		testToggle = (ToggleButton)findViewById(R.id.testToggle);
		
		// Checking starts a fresh task with the current delay. Unchecking clears isflash on the
		// task from the last check, whose loop then turns off the torch and releases its camera.
		testToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
								
				if(isChecked)
				{
					task = null;
					task = new FlashBlinkTask(blinkDelay);
					task.isflash = true;
					task.execute();
				}
				else
				{
					task.isflash = false;					
					Log.d("sim","switched OF");
				}
			}
		});
		//timelimit switch
		Switch timelimitswitch = (Switch)findViewById(R.id.tempModeSwitch);
		timelimitswitch.setOnCheckedChangeListener(this);
		// setChecked can call onCheckedChanged, which enables disableTextView, so that view must
		// already be looked up here.
		timelimitswitch.setChecked(sp.getBoolean(KEY_TEMP_MODE_ON_OFF, false));
		
		//disableTextView
		disableTextView.setEnabled(sp.getBoolean(KEY_TEMP_MODE_ON_OFF, false));
		
		//disableTextView text
		sincehour_ = sp.getInt(EXTRA_HOUR_SINCE, 9);
		sinceMinute_ = sp.getInt(EXTRA_MIN_SINCE, 0);
		tohour_ = sp.getInt(EXTRA_HOUR_TO, 14);
		tomin_ = sp.getInt(EXTRA_MIN_TO, 0);
			
		// Each field is zero-padded to two digits (9 becomes 09, 14 stays 14), so the defaults
		// read 09:00 | 14:00.
		disableTextView.setText((""+(sincehour_>9 ? sincehour_ : "0" + sincehour_)+":"+(sinceMinute_ > 9 ? sinceMinute_ : "0" + sinceMinute_) + " | " + (tohour_ > 9 ? tohour_ : "0" + tohour_) + ":" +(tomin_ > 9 ? tomin_ : "0" + tomin_)));

		// Tapping the window text opens a dialog with two 24-hour pickers preset from the
		// in-memory window; alert1 holds the dialog so that the Set button can close it.
		disableTextView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(FlashOnCall.this);
				View v = getLayoutInflater().inflate(R.layout.temp_dis_dialog, null);
				
				//time picker since 
				final TimePicker disableSince = (TimePicker)v.findViewById(R.id.timeSincePicker);
				disableSince.setIs24HourView(true);
				disableSince.setCurrentHour(sincehour_);
				disableSince.setCurrentMinute(sinceMinute_);
				
				//time picker to
				final TimePicker disableToPicker = (TimePicker)v.findViewById(R.id.timeToPicker);
				disableToPicker.setIs24HourView(true);
				disableToPicker.setCurrentHour(tohour_);
				disableToPicker.setCurrentMinute(tomin_);

				Button set = (Button)v.findViewById(R.id.tempDisableSetBtn);
				set.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final int sinceHour = disableSince.getCurrentHour();
						final int sinceMinute = disableSince.getCurrentMinute();
						final int toHour = disableToPicker.getCurrentHour();
						final int tomin = disableToPicker.getCurrentMinute();

						// Only a window whose end is more than 5 minutes after its start is saved.
						// For example, 9:00 to 9:05 gives 545 - 540 = 5 and shows the error toast,
						// while 9:00 to 9:06 is accepted. This also keeps the start before the
						// end, matching ER's check, which compares minutes within a single day.
						if((toHour*60+tomin) - (sinceHour*60+sinceMinute) > 5)
						{
							sincehour_ = sinceHour;
							sinceMinute_ = sinceMinute;
							tohour_ = toHour;
							tomin_ = tomin;
						
							disableTextView.setText((""+(sinceHour>9 ? sinceHour : "0" + sinceHour)+":"+(sinceMinute > 9 ? sinceMinute : "0" + sinceMinute) + " | " + (toHour > 9 ? toHour : "0" + toHour) + ":" +(tomin > 9 ? tomin : "0" + tomin)));
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt(EXTRA_HOUR_SINCE, sinceHour);
							ed.putInt(EXTRA_MIN_SINCE, sinceMinute);
							ed.putInt(EXTRA_HOUR_TO, toHour);
							ed.putInt(EXTRA_MIN_TO, tomin);							
							ed.commit();
							alert1.cancel();
						}
						else
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.oops), Toast.LENGTH_SHORT).show();
					}
				});
				alert.setView(v);
				alert1 = alert.create();
				alert1.show();	
				
			}
		});
		
		//blink speed seekbar (higher progress means a shorter delay)
		SeekBar blinkspeed = (SeekBar)findViewById(R.id.blinkSpeedSeekBar);
		// Delay and progress mirror each other: delay = max + 50 - progress. With a max of 200,
		// progress 150 gives 100 ms, and the range runs from 50 ms to max + 50 ms. When "speed" is
		// unset the delay is 100 ms, as in ER.
		blinkDelay = sp.getInt("speed", 100);
		blinkspeed.setProgress(blinkspeed.getMax() + 50 - blinkDelay);
		
		blinkspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = sp.edit();
					// Converts the released position back to a delay with the same mapping, hands
					// it to a running test task, and saves it for ER.
					blinkDelay = (seekBar.getMax() + 50) - (seekBar.getProgress());
					if(task !=null)
					task.setBlinkDelay(blinkDelay);
					
					//save blink delay
					editor.putInt("speed", (seekBar.getMax() + 50) - (seekBar.getProgress()));
					editor.commit();							
			}
		});
		
		//sms blink count seekbar
		final SeekBar smsBlinkCount = (SeekBar)findViewById(R.id.smsCountSeekBar);
		// Progress is set before the listener is attached, so restoring it writes nothing; the
		// count is saved only when the user releases the bar.
		smsBlinkCount.setProgress(sp.getInt(KEY_SMS_BLINK_COUNT, 5));
		smsBlinkCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(KEY_SMS_BLINK_COUNT, seekBar.getProgress());
				editor.commit();
				
				smsBlinkCountText.setText("" + seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates the label on every change, including while dragging, without saving.
				smsBlinkCountText.setText("" + seekBar.getProgress());
			}
		});
		
		
	}

	public boolean loadAd()
	{
		return true;
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = sp.edit();
		
		// Each switch writes its own key with commit, so the value is stored before this method
		// returns and before ER next reads it.
		switch (buttonView.getId()) {
		case R.id.incomingSwitch:
			editor.putBoolean(KEY_INCOMING_ON_OFF, isChecked);
			editor.commit();
			break;
		case R.id.incomingSMSSwtich:
			editor.putBoolean(KEY_INCOMING_SMS_ON_OFF, isChecked);
			editor.commit();
			break;
		case R.id.silentModeSwitch:
			editor.putBoolean(KEY_SILENT_ON_OFF, isChecked);
			editor.commit();	
			break;
		case R.id.vibrateModeSwitch:
			editor.putBoolean(KEY_VIBRATE_ON_OFF, isChecked);
			editor.commit();
			break;
			
		// The window text accepts taps only while the quiet window is switched on.
		case R.id.tempModeSwitch:
			editor.putBoolean(KEY_TEMP_MODE_ON_OFF, isChecked);
			editor.commit();
			disableTextView.setEnabled(isChecked);
			break;
		default:
			break;
		}
	}
	
	@Override	
	protected void onStop() {
		// Turns the flash off and releases the test task's camera directly; any exception is
		// ignored, including the one raised when no test has run and task is null.
		try{
			task.parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			task.camera.setParameters(task.parameters);
			task.camera.release();			
		} catch (Exception e) {}
		
		try{
			// If the toggle was checked, unchecking it fires its listener, which clears isflash so
			// the background loop ends.
			testToggle.setChecked(false);
		} catch(Exception e){}
		
		super.onStop();
	}
}
