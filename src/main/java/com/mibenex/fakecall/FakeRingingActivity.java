/*
 * Shows the ringing screen with caller name, number and image from the intent extras, an
 * animation, and the default ringtone. A draggable handle chooses the outcome. ACTION_DOWN records
 * its start, ACTION_MOVE snaps it onto the answer or reject icon when it comes within 50 px and
 * records the choice in menu_num, and ACTION_UP puts it back and acts on that choice. A one-second
 * Timer counts ringing and, once past 60, posts a missed-call notification. Answering passes the
 * extras to FakeAnswer; rejecting and timing out both re-enable the keyguard and go home, and
 * rejecting also logs a missed call.
 */
package com.mibenex.fakecall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibenex.fakecallfree.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class FakeRingingActivity extends Activity {
	
	
	private TextView fakeName;
	 private Timer myTimer;
	 MediaPlayer mp;
	 /**
	  * Target chosen by the current drag: 0 none, 1 answer, 2 reject; read on ACTION_UP.
	  */
	 private byte menu_num=0;
	 /**
	  * Make the vibration fire once per entry into a target zone rather than on every move event;
	  * reset on release.
	  */
	 private byte vibr1=0;
	 private byte vibr2=0;
	 private byte vibr3=0;
	 private int ringSeconds=0;
	 private ImageView answerCall;
	 private String callImg;
	 private String networkCarrier;
	 private String callName;
	 private String callNumber;
	 private ImageView rejectCall;
	 private ImageView msg;
	 private LinearLayout rot;
	 private ImageView callmenu;
	 /**
	  * sx, sy are the handle's current drag position, dx, dy the touch point inside the handle at
	  * press, and spx, spy the start position restored on release.
	  */
	 private int sy=0,dy=0,sx=0,dx=0;
	 private int spx=0,spy=0;
	 private boolean menuclicked = false;
	 private static final String TAG = null;
	 private Context context;
	 
	 // after 60 ticks without an answer the call is treated as missed
	 private Runnable Timer_Tick = new Runnable() {
			public void run() {
				ringSeconds++;
				if(ringSeconds>60)
				{
					// Cancelling inside the tick stops later ticks, so the notification is posted
					// only once.
					myTimer.cancel();
	        	 	myTimer = null;
					createNotification();
				}
			};
	         };
	 
	private Context mContext = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		WindowManager mWindowManager = getWindowManager();
		mWindowManager.getDefaultDisplay();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// this set the content layout
		setContentView(R.layout.activity_fake_ringing);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		fakeName = findViewById(R.id.chosenfakename);
		TextView fakeNumber = findViewById(R.id.chosenfakenumber);
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	     networkCarrier = tm.getNetworkOperatorName();
		 TextView titleBar = findViewById(R.id.chosenfakename);
		 // A non-null carrier name is appended to the title; otherwise plain "Incoming call" is
		 // shown.
		 if (networkCarrier!=null)
		 {
			
			 titleBar.setText("Incoming call - "+networkCarrier);
		 }
		 else 
			 titleBar.setText("Incoming call");
		 ImageView img = findViewById(R.id.anim_image);
		    img.setBackgroundResource(R.drawable.call_anim);
		    // The animation is read back from the background just set, and it must be started
		    // explicitly.
		    AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
		    frameAnimation.start();
	     callNumber=getContactNumber();
	     callName=getContactName();
	     callImg=getContactImg();
		 fakeName.setText(callName);
	     fakeNumber.setText(callNumber);
	     ImageView imge = findViewById(R.id.imageView12);
	      if(callImg!=null && !callImg.equals("medku"))
	    	  imge.setImageBitmap(BitmapFactory.decodeFile(callImg));
	      Uri notification = RingtoneManager
		 .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	      mp = MediaPlayer.create(getApplicationContext(), notification);
	      // create returns null when the ringtone can't be prepared, so playback and later stop or
	      // release calls are guarded.
	      if(mp!=null)
	    	  mp.start();
	      answerCall = findViewById(R.id.call_answer);
	      rejectCall = findViewById(R.id.call_reject);
	      msg = findViewById(R.id.call_g);
	      callmenu = findViewById(R.id.menucall);
	      // Kept for the touch listener and answercall, which need this activity as a Context.
	      context=this;
	      callmenu.setOnTouchListener(new View.OnTouchListener() {
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int eid = event.getAction();
					int x,y;
					switch(eid)
					{
					case MotionEvent.ACTION_MOVE:
					      x =(int) event.getX();
						  y =(int) event.getY();
					      		 // New handle position is sx+x-dx: the old position plus the
					      		 // finger's shift since press. It counts as on the answer icon
					      		 // inside a 50 px margin: an icon at x=100 with width 80 accepts
					      		 // positions from 50 to 230, and the same rule applies on Y.
					      		 if (((answerCall.getX()-50<sx+x-dx)&&(answerCall.getX()+answerCall.getWidth()+50>sx+x-dx) && (answerCall.getY()-50<sy+y-dy)&&(answerCall.getY()+answerCall.getHeight()+50>sy+y-dy)))
						         {
					    		 	if (vibr1==0)
							         {
							         vibr1=1;
							         menu_num=1;
							         
							         Vibrator  vibrator = (Vibrator) context.getSystemService(FakeRingingActivity.VIBRATOR_SERVICE);
							   		 vibrator.vibrate(100);
							         }
							     // Snaps the handle into the icon and makes the icon's position
							     // the base for the next move.
							     callmenu.setX(answerCall.getX()+12);
							     callmenu.setY(answerCall.getY()+12);
							     sx=(int)answerCall.getX();
							     sy=(int)answerCall.getY();
							     }
							   else
							   if (((rejectCall.getX()-50<sx+x-dx)&&(rejectCall.getX()+rejectCall.getWidth()+50>sx+x-dx) && (rejectCall.getY()-50<sy+y-dy)&&(rejectCall.getY()+rejectCall.getHeight()+50>sy+y-dy)))
					         {
					    		if (vibr2==0)
						         {
						         vibr2=1;
						         menu_num=2;
						         Vibrator  vibrator = (Vibrator) context.getSystemService(FakeRingingActivity.VIBRATOR_SERVICE);
						   		 vibrator.vibrate(100);
						         }
						         callmenu.setX(rejectCall.getX()+5);
						         callmenu.setY(rejectCall.getY()-15);
						         sx=(int)rejectCall.getX();
						         sy=(int)rejectCall.getY(); 
							   }
						else 
						{
							// Outside both zones the handle follows the finger and the choice
							// resets, so releasing there does nothing.
							menu_num=0;
							callmenu.setX(sx+x-dx);
							callmenu.setY(sy+y-dy);
							sx=(int)callmenu.getX();
					         sy=(int)callmenu.getY();
						}
					break;
					
					case MotionEvent.ACTION_DOWN:
					dx = (int) event.getX();
					 dy = (int) event.getY();
					 sx = (int)callmenu.getX();
				     sy = (int)callmenu.getY();
				     spx = (int)callmenu.getX();
				     spy = (int)callmenu.getY();
				     callmenu.setImageResource(R.drawable.menu);
					break;
					
					case MotionEvent.ACTION_UP: 
						// The handle always returns to its start; only the choice from the last
						// move decides the action.
						callmenu.setX(spx);
						callmenu.setY(spy);
						vibr1=0;
						vibr2=0;
						vibr3=0;
						callmenu.setImageResource(R.drawable.call);
						if (menu_num==1) answercall();
						if (menu_num==2) rejectcall();
						if (menu_num==3) answercall();
					break;
					
					}
					// Consuming every event keeps the move and up events flowing to this listener.
					return true;
					}
					
				});

		      
		    // Same timing as in FakeAnswer: a tick at once, then every 1000 ms, each handed to the
		    // UI thread by TimerMethod.
		    myTimer = new Timer();
		   myTimer.schedule(new TimerTask() {
					@Override
					public void run() 
					{
						TimerMethod();
					}
				}, 0, 1000);
	      
	}
	/**
	 * Stops ringtone and timer first so the missed-call timeout can't fire after answering, then
	 * passes the same three extras under the keys FakeAnswer reads.
	 */
	public void answercall()
	{
		if(mp!=null)
			mp.stop();
		if (myTimer!=null)
		{
			myTimer.cancel();
			myTimer = null;
		}
		Intent sounder = new Intent(context, FakeAnswer.class);

		sounder.setAction("com.example.fakecall.MyService");

		sounder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sounder.putExtra("myfakename", callName);
		sounder.putExtra("myfakenumber",callNumber);
		sounder.putExtra("myfakeimg", callImg);
		
		context.startActivity(sounder);
	}
	/**
	 * Logs the call as missed at the current time, after re-enabling the keyguard and going home.
	 */
	public void rejectcall()
	
	{
		if(mp!=null)
			mp.stop();
		if (myTimer!=null)
		{
			myTimer.cancel();
			myTimer = null;
		}
		FakeCallReceiver.reenableKeyguard();
    	Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        long callTimeInMiliSecond = System.currentTimeMillis();
		   CallLogUtility myCall =new CallLogUtility();
		   String myTempNum = getContactNumber();
		   myCall.AddNumToCallLog(getBaseContext().getContentResolver(), myTempNum, CallLog.Calls.MISSED_TYPE, callTimeInMiliSecond);
	}
	private void TimerMethod()
	{
	this.runOnUiThread(Timer_Tick);
	}
	public void OnMenuClick(View v) {

		// Marks the menu as clicked and shows the open-menu image.
		menuclicked = true;
		
	
		callmenu.setImageResource(R.drawable.menu);

	}
	NotificationManager NM;

	/**
	 * Notification id 1 is fixed, so each missed call replaces the previous notification; tapping
	 * it opens this activity with an intent that has no extras. Unlike rejectcall, this path adds
	 * no call-log entry.
	 */
	public void createNotification() {

		// Prepare intent which is triggered if the
		// notification is selected
		Notification notification = new Notification(R.drawable.icon64,
				"Missed Call", System.currentTimeMillis());
		
		Intent intent = new Intent(this, FakeRingingActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, 0);
	    notification.setLatestEventInfo(this, "Missed Call",
	    		getContactName(), pIntent);
		NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mManager.notify(1, notification);
		if(mp!=null)
			mp.stop();
		FakeCallReceiver.reenableKeyguard();
		Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup for leaving without answer or reject; the timer is nulled after cancel so a
		// second pass skips it.
		if(mp!=null)
			mp.release();
		if (myTimer!=null)
		{
			myTimer.cancel();
			myTimer = null;
		}
	}
	
	/**
	 * Returns null when the intent has no extras or lacks the key; the three getters differ only
	 * in the key read.
	 */
	private String getContactNumber() {
		String contact = null;
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();
		if (mIntent != null) {
			contact = mIntent.getString("myfakenumber");				
		}
		
		return contact;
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
	      private String getContactName() {
	  		String contactName = null;
	  		Intent myIntent = getIntent();
	  		Bundle mIntent = myIntent.getExtras();
	  		if (mIntent != null) {
	  			contactName = mIntent.getString("myfakename");				
	  		}
	  		
	  		return contactName;
	  	}
}
