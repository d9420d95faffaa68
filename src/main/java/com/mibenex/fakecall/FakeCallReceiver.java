/*
 * Starts a fake call when its broadcast arrives. It wakes the screen with a wake lock that times
 * out, disables the keyguard through a KeyguardLock kept in a static field, and writes a system
 * setting. It then forwards the name, number and image extras under new keys to
 * FakeRingingActivity. The static lock lets the activities end the call later with
 * reenableKeyguard, and the static resolver set here is what setBoolean writes through.
 */
package com.mibenex.fakecall;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

public class FakeCallReceiver extends BroadcastReceiver {
	static private KeyguardManager.KeyguardLock mLock;
	static private ContentResolver sResolver;
	@Override
	public void onReceive(Context context, Intent intent) {
		final KeyguardManager myKM;
		
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only keeping it on; the
		// lock is never released here, only by its timeout.
		mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakelock");
		mWakelock.acquire(60 * 1000); // the call rings for 60 one-second ticks
		
		myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Static so reenableKeyguard, called from both activities, can undo this; a later
		// broadcast replaces the stored lock.
		mLock = myKM.newKeyguardLock("");
		mLock.disableKeyguard();
		
		sResolver = context.getContentResolver();
		
		setLockPatternEnabled(true);
		
		
		// Upper-case keys are read here and re-sent under the lower-case keys the activities'
		// getters read.
		String fakeName = intent.getStringExtra("FAKENAME");
		String fakeNumber = intent
				.getStringExtra("FAKENUMBER");
		String fakeImage = intent
				.getStringExtra("FAKEIMAGE");
		
		Intent sounder = new Intent(context, FakeRingingActivity.class);

		sounder.setAction("com.umbapps.fakecall.MyService");

		// A receiver's Context is not an Activity, so starting one from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		sounder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sounder.putExtra("myfakename", fakeName);
		sounder.putExtra("myfakenumber",fakeNumber);
		sounder.putExtra("myfakeimg", fakeImage);
		
		context.startActivity(sounder);

	}

	/**
	 * Enables/disables the security pattern lock mode.
	 * 
	 * @param enabled
	 *            whether or not to enable lock mode.
	 */
	static public void setLockPatternEnabled(boolean enabled) {
		setBoolean("lock_pattern_autolock", enabled);
	}

	/**
	 * Re-enables the keyguard that the fake call disabled, once the call is over.
	 */
	static public void reenableKeyguard() {
		if (mLock != null)
			mLock.reenableKeyguard();
	}
	private static void setBoolean(String systemSettingKey, boolean enabled) {
		 // Stores 1 for true and 0 for false through the resolver that onReceive must already have
		 // set.
		 android.provider.Settings.System.putInt(sResolver, systemSettingKey,  enabled ? 1 : 0);
		   }
	private PowerManager.WakeLock mWakelock;
	

}
