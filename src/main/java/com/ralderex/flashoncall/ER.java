/*
 * Blinks the camera flash in torch mode on a background task in response to incoming-call and SMS
 * broadcasts. onReceive reloads the blink delay and mode switches from default shared preferences
 * and applies the ringer-mode and time-window checks. It then starts a BlinkTask for a ringing
 * call or an SMS, and stops it when the phone goes idle or off-hook. The static Camera field is
 * shared by onReceive and every BlinkTask: the task opens it in onPreExecute, either side releases
 * it, and several of those paths reset it to null.
 */
package com.ralderex.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

public class ER extends BroadcastReceiver 
{

	/**
	 * Static so that a later broadcast can release the camera that an earlier task opened.
	 */
	public static Camera camera = null;
	BlinkTask blink = null;

	/**
	 * Delay in milliseconds for each torch-on and torch-off step, read by BlinkTask.doInBackground
	 * and reloaded from the "speed" preference on every broadcast.
	 */
	int blinkSpeed = 100;
	boolean enableFlashOnSilent = false;
	boolean enableFlashOnVibrate = false;
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		blinkSpeed = sp.getInt("speed", 100);
		enableFlashOnSilent = sp.getBoolean(FlashOnCall.KEY_SILENT_ON_OFF, false);
		enableFlashOnVibrate = sp.getBoolean(FlashOnCall.KEY_VIBRATE_ON_OFF, false);

		final AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		// When the silent-mode or vibrate-mode preference is set and the ringer is in that mode,
		// the receiver returns before any flash; normal mode falls through.
		switch(audio.getRingerMode()){
		
		case AudioManager.RINGER_MODE_SILENT:
			if(enableFlashOnSilent) return;
			break;
			
		case AudioManager.RINGER_MODE_VIBRATE:
			if(enableFlashOnVibrate) return;
			break;
		
		case AudioManager.RINGER_MODE_NORMAL:					
			break;
			
		}
						
		if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
		{
		}
		// SMS path: a count-limited blink, 5 flashes by default, only when the SMS preference is
		// on (it defaults to on).
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			if(sp.getBoolean(FlashOnCall.KEY_INCOMING_SMS_ON_OFF, true)){
				
				//temporary mode
				if(sp.getBoolean(FlashOnCall.KEY_TEMP_MODE_ON_OFF, false))
				{
					int sincehour_ = sp.getInt(FlashOnCall.EXTRA_HOUR_SINCE, 9);
					int sincemin_ = sp.getInt(FlashOnCall.EXTRA_MIN_SINCE, 0);
					int tohour_ = sp.getInt(FlashOnCall.EXTRA_HOUR_TO, 14);
					int tomin_ = sp.getInt(FlashOnCall.EXTRA_MIN_TO, 0);
					Time t = new Time();
					t.setToNow();
					// The window compares minutes since midnight with both ends inclusive. With
					// the defaults of 9:00 to 14:00 it runs from 540 to 840, so a message at 10:30
					// (630) gets no flash. A start later than the end matches no time.
					if(t.hour * 60 + t.minute >= sincehour_*60+sincemin_ && t.hour * 60 + t.minute <= tohour_ * 60 + tomin_){
						
						try {
							camera.release();
						} catch (Exception e) {}
						return;
					}
				}
				
				//execute()
				blink = new BlinkTask();
				blink.setFlashCount(sp.getInt(FlashOnCall.KEY_SMS_BLINK_COUNT, 5));
				blink.setSmsMode(true);
				blink.execute();
			}
		}
		else{
			

		
		// Phone-state path: a ringing call starts a blink with no count limit, and any camera
		// still held is released first so that Camera.open in the new task can get it.
		if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING) && sp.getBoolean(FlashOnCall.KEY_INCOMING_ON_OFF, true))
		{
			//temporary mode
			if(sp.getBoolean(FlashOnCall.KEY_TEMP_MODE_ON_OFF, false))
			{				
				int sincehour_ = sp.getInt(FlashOnCall.EXTRA_HOUR_SINCE, 9);
				int sincemin_ = sp.getInt(FlashOnCall.EXTRA_MIN_SINCE, 0);
				int tohour_ = sp.getInt(FlashOnCall.EXTRA_HOUR_TO, 14);
				int tomin_ = sp.getInt(FlashOnCall.EXTRA_MIN_TO, 0);
				Time t = new Time();
				t.setToNow();
				if(t.hour * 60 + t.minute >= sincehour_ * 60 + sincemin_ && t.hour * 60 + t.minute <= tohour_ * 60 + tomin_ ){
					
					try {
						camera.release();
					} catch (Exception e) {}
					return;
				}
			}
			if(camera == null)
			{
				blink = new BlinkTask();
				blink.execute();
			    Log.d("dim","execute");
				
			}
			else
			{
				try{
					camera.release();
					camera = null;
					blink = new BlinkTask();
					blink.execute();					
				}catch(Exception e){}
			}
		}
		if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
		{
			// Idle or off-hook stops the flash. A task started by this receiver instance sees the
			// cleared flag, ends its loop and releases the camera itself; otherwise the shared
			// camera is released here.
			if(blink != null)
				blink.isflash = false;
			else
			{
				try{
					camera.release();
					}
				catch(Exception e)	{}
				camera = null;
			}
		}
		if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
		{
			if(blink != null )
				blink.isflash = false;
			else
			{
				try{
					camera.release();
					}
				catch(Exception e)	{}
				camera = null;
			}
		}
		}
	}

	
	class BlinkTask extends AsyncTask<Void,Void, Void>
	{
		int count = 0;
		private int flashCount = 3;
		public void setSmsMode(boolean isActive) {
			smsMode = isActive;
		}
		public void setFlashCount(int count) {
			flashCount = count;
		}


		private boolean smsMode = false;
		volatile boolean isflash = true;
		int alreadyFlashedcount = 0;
		Parameters param = null;
		@Override
		protected void onPreExecute() {
			try{
				// Runs on the UI thread before the loop. If it fails, param stays null, the first
				// setFlashMode call throws, and that clears isflash.
				camera = Camera.open();
				param = camera.getParameters();	
				
				}
			catch(Exception e){}
		
			
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			while(isflash)			
			{				
				if(smsMode)
				{
					// The check comes before the step, so the step still runs. With flashCount 5
					// the torch turns on at counts 0, 2, 4, 6 and 8; the check at count 9 clears
					// the flag, and that odd step turns the torch off, leaving exactly 5 flashes.
					if(alreadyFlashedcount >= flashCount)
						isflash = false;
				}
				if((count % 2) == 0)				
				{
					try{
						param.setFlashMode(Parameters.FLASH_MODE_TORCH);
						camera.setParameters(param);
						alreadyFlashedcount++;
						}
					catch(Exception e){
						Log.d("dim", "% eq 0 error");
						isflash = false;
					}
					
					try {
						Thread.sleep(blinkSpeed);
					} catch (InterruptedException e) {}					
				}
				else
				{
					try{
						param.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(param);		
						}
					catch(Exception e){
						Log.d("dim", "% eq 1 error");
						isflash = false;
					}
					try {
						Thread.sleep(blinkSpeed);
					} catch (InterruptedException e) {}	
				}
				count++;
			}

			
			try{
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);		
				}
			catch(Exception e){}
			
				try {
					camera.release();
			}
				catch (Exception e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try{
			param.setFlashMode(Parameters.FLASH_MODE_OFF);
			camera.setParameters(param);	
			}
			catch(Exception e){}
			try
			{
			camera = Camera.open();
			camera.release();
			}
			catch (Exception e) {camera = null;}
			try {
				camera.release();
		} catch (Exception e) {}
			// Clearing the static reference lets the next ringing broadcast take the camera ==
			// null path.
			camera = null;
			super.onPostExecute(result);
		}
		
	}
}
