/*
 * Shows the answered-call screen of a fake call. It reads name, number and image path from the
 * launching intent's extras, loops a raw audio clip, and counts elapsed seconds on screen through
 * a background Timer that hands each tick to the UI thread. A proximity wake lock is held while
 * the screen is up, and the sensor listener is registered only between onResume and onPause.
 * Ending the call through ontaslah stops audio, timer and wake lock, re-enables the keyguard via
 * FakeCallReceiver, goes home and logs an incoming call; onDestroy repeats the same cleanup.
 */
package com.mibenex.fakecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenex.fakecallfree.R;

import java.util.Timer;
import java.util.TimerTask;

public class FakeAnswer extends Activity implements SensorEventListener{

	
	private int callSeconds=0; 
	private AudioManager audioManager;
	private boolean speakerOn=false;
	private SensorManager sensorManager;
	private android.os.PowerManager.WakeLock mWakeLock;
	private TextView faketime;
	MediaPlayer mp;
	private Timer myTimer;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;


	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // Keeps the screen from timing out during the call; turning it off near the ear is left
	      // to the proximity wake lock.
	      getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			WindowManager mWindowManager = getWindowManager();
			mWindowManager.getDefaultDisplay();
	      // Window features must be requested before setContentView, or Android throws an
	      // AndroidRuntimeException.
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	      setContentView(R.layout.activity_fake_answer);
	      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	      Sensor mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	      // Without a proximity sensor the activity still runs; only a toast warns, and the wake
	      // lock below is still requested.
	      if (mProximity == null) {
	          Toast.makeText(this, "No Proximity Sensor Found! ", Toast.LENGTH_LONG).show();
	      }
	      mPowerManager =(PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	      // PROXIMITY_SCREEN_OFF_WAKE_LOCK blanks the screen while something is near the sensor.
	      // The isHeld check avoids acquiring it twice, and ontaslah and onDestroy release it.
	      mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dfds");
	      if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
	      TextView fakeName=findViewById(R.id.chosenfakename);
	      TextView fakeNumber=findViewById(R.id.chosenfakenumber);
	      faketime=findViewById(R.id.chosenfaketime);
	      String callName=getContactName();
	      String callNumber=getContactNumber();
	      String callImg=getContactImg();
	      fakeName.setText(callName);
	      fakeNumber.setText(callNumber);
	      ImageView img = findViewById(R.id.imageView12);
	      // Null or the value "medku" leaves the layout's default image; any other string is
	      // decoded as a file path.
	      if(callImg!=null && !callImg.equals("medku"))
	    	  img.setImageBitmap(BitmapFactory.decodeFile(callImg));
	      faketime.setText("00:00");
			audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Starts from speaker off, so onchangespeaker's toggle begins from a known state.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			mp = MediaPlayer.create(this, R.raw.shuum);
			mp.start();
	      
			// Restarting the player when it completes makes the clip loop until it is released.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
					public void onCompletion(MediaPlayer mp) {
						mp.start();
						
					}
				});
		 myTimer = new Timer();
	     // Delay 0 and period 1000 ms: the first tick fires at once, so "00:00" becomes "00:01"
	     // immediately and one second is added each second after that.
	     myTimer.schedule(new TimerTask() {
				@Override
				public void run() 
				{
					TimerMethod();
				}
			}, 0, 1000);
	        
	  }
	  /**
	   * Readings are ignored; the screen-off behaviour comes from the wake lock, not from this
	   * listener.
	   */
	  @Override
	  public void onSensorChanged(SensorEvent event){
	  }
	  @Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy){

	  }
	  /**
	   * Runs on the Timer's thread, so the update is posted to the UI thread, the only thread
	   * allowed to change the TextView.
	   */
	  private void TimerMethod()
		{
		this.runOnUiThread(Timer_Tick);
		}
		
		
		// advances the call duration display (mm:ss) once per tick
		private Runnable Timer_Tick = new Runnable() {
			public void run() {
				callSeconds++;
				String st = "";
				// Minutes and seconds are each padded to two digits: 125 seconds gives 125/60 = 2
				// → "02" and 125%60 = 5 → "05", shown as "02:05". From 6000 seconds on, minutes
				// take three digits, as in "100:00".
				if(callSeconds/60<10)
					st+="0"+(callSeconds/60);
				else 
					st+=(callSeconds/60);
				st+=":";
				if(callSeconds%60<10)
					st+="0"+(callSeconds%60);
				else 
					st+=(callSeconds%60);
				faketime.setText(st);
				
	                };
	            };
		 @Override
	      protected void onDestroy() {
	          super.onDestroy();
	          audioManager.setSpeakerphoneOn(false);
	  		WindowManager.LayoutParams layout = getWindow().getAttributes();
	  		getWindow().setAttributes(layout);
	  		if(mp!=null)
	  			mp.release();
	  		if (myTimer!=null)
	  		{
	  			 myTimer.cancel();
	  			 myTimer = null;
	  		}
	  		if (mWakeLock.isHeld())
	  			mWakeLock.release();
	      } 
	      /**
	       * Returns null when the intent has no extras or lacks the key; the three getters differ
	       * only in the key read.
	       */
	      private String getContactName() {
	  		String contactName = null;
	  		Intent myIntent = getIntent();
	  		Bundle mIntent = myIntent.getExtras();
	  		if (mIntent != null) {
	  			contactName = mIntent.getString("myfakename");				
	  		}
	  		
	  		return contactName;
	  	}
	      private String getContactImg() {
		  		String contact = null;
		  		Intent myIntent = getIntent();
		  		Bundle mIntent = myIntent.getExtras();
		  		if (mIntent != null) {
		  			contact = mIntent.getString("myfakeimg");				
		  		}
		  		
		  		return contact;
		  	}
	      private String getContactNumber() {
		  		String contact = null;
		  		Intent myIntent = getIntent();
		  		Bundle mIntent = myIntent.getExtras();
		  		if (mIntent != null) {
		  			contact = mIntent.getString("myfakenumber");				
		  		}
		  		
		  		return contact;
		  	}
	      /**
	       * Ends the call: releases audio, timer and wake lock, re-enables the keyguard before
	       * going home, then adds an incoming call-log entry timed now. The number comes from the
	       * extras and may be null.
	       */
	      public void ontaslah(View v)
	      {
	    	  audioManager.setSpeakerphoneOn(false);
	    	  if(mp!=null)
	    		  mp.release();
	    	  if (myTimer!=null)
		  		{
		  			 myTimer.cancel();
		  			 myTimer = null;
		  		}
	    	  if (mWakeLock.isHeld())
	    		  mWakeLock.release();
	    	  FakeCallReceiver.reenableKeyguard();
	      	Intent startMain = new Intent(Intent.ACTION_MAIN);
	           startMain.addCategory(Intent.CATEGORY_HOME);
	           startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           startActivity(startMain);
	           long callTimeInMiliSecond = System.currentTimeMillis();
			   CallLogUtility myCall =new CallLogUtility();
			   String myTempNum = getContactNumber();
			   myCall.AddNumToCallLog(getBaseContext().getContentResolver(), myTempNum, CallLog.Calls.INCOMING_TYPE, callTimeInMiliSecond);
	      }
	      /**
	       * Each call flips the flag starting from false: first tap turns the speaker on, second
	       * turns it off.
	       */
	      public void onchangespeaker(View v)
	      {
	    	  speakerOn=!speakerOn;
	    	  audioManager.setSpeakerphoneOn(speakerOn);
	      }
	      @Override
	    	protected void onResume() {
	    		super.onResume();
	    		// On devices without a proximity sensor getDefaultSensor returns null here, the
	    		// same case onCreate warns about.
	    		sensorManager.registerListener(this,
	    				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
	    				SensorManager.SENSOR_DELAY_NORMAL);
	      	
	    	}

	    	@Override
	    	protected void onPause() {
	    		super.onPause();
	    		sensorManager.unregisterListener(this);
	    	   
	    	}
	
	
}
