/*
 * Blinks the flash for the settings screen's test toggle until its isflash flag is cleared or a
 * camera call fails. It opens its own camera on the UI thread in onPreExecute and alternates torch
 * on and off every blinkDelay milliseconds in doInBackground. When the loop ends it turns the
 * torch off and releases the camera.
 */
package com.ralderex.flashoncall;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;

class FlashBlinkTask extends AsyncTask<Void,Void, Void>
{
	volatile boolean isflash = true;
	int count = 0;
	/**
	 * Volatile so that a delay set from the UI thread through setBlinkDelay takes effect at the
	 * running loop's next sleep.
	 */
	volatile int blinkDelay;
	Camera camera;
	Parameters parameters;
	
	public FlashBlinkTask(int blinkDelay) {
		this.blinkDelay = blinkDelay;
	}
	
	@Override
	protected void onPreExecute() {
		try{
			camera = Camera.open();
			parameters = camera.getParameters();
		}catch(Exception e){	
		}
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(Void... params) {
		while(isflash)
		{		
		if((count % 2) == 0)
		{
			try{
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);		
			}catch(Exception e){	isflash = false;}
			try {
				Thread.sleep(blinkDelay);
			} catch (InterruptedException e) {}
		}
		else
		{
			try{
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);	
			}catch(Exception e){	isflash = false;}
			try {
				Thread.sleep(blinkDelay);
			} catch (InterruptedException e) {}
		}
		count++;
		}
		try{
		parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);	
		}catch(Exception e){}
		try{camera.release();}catch(Exception e){}
		return null;
	}
	public void setBlinkDelay(int blinkDelay) {
		this.blinkDelay = blinkDelay;
	}
	@Override
	protected void onPostExecute(Void result) {
		try{
		parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);	
		}catch(Exception e){}
		try{
		camera.release();	
		}catch(Exception e){}
		super.onPostExecute(result);
	}
}
