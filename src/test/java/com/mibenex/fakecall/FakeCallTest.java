/*
 * Robolectric tests that drive the fake call from broadcast to hang-up and read the results back
 * through shadows. ring() from FakeCallStart opens the ringing screen. drag() slides its menu onto
 * the answer or reject view, and answer() chains the two to reach the in-call screen. Assertions
 * read the wake lock, the keyguard lock, the media player, notifications and call-log inserts.
 * Reflection reaches private state: the receiver's static mLock and the ringing screen's
 * ringSeconds. waitFor() sleeps in real time because the screens' timers run on wall-clock
 * seconds.
 */
package com.mibenex.fakecall;

import static com.mibenex.fakecall.FakeCallStart.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibenex.fakecallfree.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

	// a contact photo's path: Robolectric's legacy BitmapFactory decodes any path to a bitmap
	static final String PHOTO = "/sdcard/DCIM/alice.jpg";

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void broadcastWakesThePhoneAndStartsTheRingingScreen() throws Exception
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", "medku");
		Intent started = ringing.getIntent();
		// The started intent carries the broadcast's FAKENAME, FAKENUMBER and FAKEIMAGE values
		// under the myfake* keys.
		assertEquals(FakeRingingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Alice", started.getStringExtra("myfakename"));
		assertEquals("555-0101", started.getStringExtra("myfakenumber"));
		assertEquals("medku", started.getStringExtra("myfakeimg"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The receiver must have written 1 to the lock_pattern_autolock system setting and
		// disabled the keyguard lock.
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), "lock_pattern_autolock"));
		assertFalse(shadowOf(keyguardLock()).isEnabled());
		// Advancing the paused main looper by 60 simulated seconds runs any delayed work, so the
		// wake lock must be released within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void ringingScreenShowsTheCallerAndRings()
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", PHOTO);
		assertEquals("Alice", text(ringing, R.id.chosenfakename));
		assertEquals("555-0101", text(ringing, R.id.chosenfakenumber));
		// A photo path yields a BitmapDrawable, while the "medku" value in
		// noPhotoLeavesThePictureEmpty leaves the picture with no drawable.
		assertTrue(((ImageView) ringing.findViewById(R.id.imageView12)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((AnimationDrawable) ringing.findViewById(R.id.anim_image).getBackground()).isRunning());
		assertTrue(ringing.mp.isPlaying());
		// The player must be loaded from the device's default ringtone URI.
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), shadowOf(ringing.mp).getDataSource());
		// Destroying the screen must release the player, leaving it in the END state.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(ringing);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing.mp).getState());
	}

	@Test
	public void silentRingtoneStillRingsAndRejects()
	{
		// Makes loading the default ringtone throw, so the screen is left with a null player, yet
		// rejecting still has to log the call.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("no ringtone"));
		FakeRingingActivity ringing = ring("Alice", "555-0101", "medku");
		assertNull(ringing.mp);
		drag(ringing, R.id.call_reject);
		// Type 3 is CallLog.Calls.MISSED_TYPE.
		assertLogged(ringing, "555-0101", 3);
	}

	@Test
	public void noPhotoLeavesThePictureEmpty()
	{
		assertNull(((ImageView) ring("Alice", "555-0101", "medku").findViewById(R.id.imageView12)).getDrawable());
	}

	@Test
	public void draggingOntoAnswerOpensTheInCallScreen()
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", PHOTO);
		drag(ringing, R.id.call_answer);
		// Dropping on either target vibrates for 100 ms.
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(ringing.mp.isPlaying());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FakeAnswer.class.getName(), started.getComponent().getClassName());
		assertEquals("Alice", started.getStringExtra("myfakename"));
		assertEquals("555-0101", started.getStringExtra("myfakenumber"));
		assertEquals(PHOTO, started.getStringExtra("myfakeimg"));
	}

	@Test
	public void draggingOntoRejectLogsARejectedCall() throws Exception
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", "medku");
		drag(ringing, R.id.call_reject);
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(ringing.mp.isPlaying());
		// Rejecting returns to the home screen and re-enables the keyguard lock.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertLogged(ringing, "555-0101", 3);
		assertTrue(shadowOf(keyguardLock()).isEnabled());
	}

	@Test
	public void releasingElsewhereNeitherAnswersNorRejects()
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", "medku");
		View menu = ringing.findViewById(R.id.menucall);
		float x = menu.getX();
		// Drags the menu straight up by 100 px and releases it there, away from both targets, so
		// the menu must snap back to its x and keep ringing.
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, -100, 0));
		assertEquals(x, menu.getX(), 0);
		assertTrue(ringing.mp.isPlaying());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unansweredCallBecomesAMissedCallNotification() throws Exception
	{
		FakeRingingActivity ringing = ring("Alice", "555-0101", "medku");
		// Setting the private counter to 60 lets the next timer tick end the ring without waiting
		// a real minute.
		Field ticks = FakeRingingActivity.class.getDeclaredField("ringSeconds");
		ticks.setAccessible(true);
		ticks.setInt(ringing, 60);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() > 0);
		// The missed-call notification is posted with id 1.
		assertEquals("Missed Call", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
		assertEquals("Alice", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
		assertFalse(ringing.mp.isPlaying());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(shadowOf(keyguardLock()).isEnabled());
		// the ringing screen can still be answered, and the notification reopens it with no caller
		drag(ringing, R.id.call_answer);
		assertEquals(FakeAnswer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The notification's PendingIntent is unwrapped to the intent it would start, and that
		// intent opens a second ringing screen.
		Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		drag(Robolectric.buildActivity(FakeRingingActivity.class, tapped).setup().get(), R.id.call_answer);
		// There is no assertion here; the in-call screen only has to finish setup on an intent
		// that comes from that path.
		Robolectric.buildActivity(FakeAnswer.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	@Test
	public void inCallScreenShowsTheCallerAndCountsTheTime()
	{
		FakeAnswer answer = answer();
		assertEquals("Alice", text(answer, R.id.chosenfakename));
		assertEquals("555-0101", text(answer, R.id.chosenfakenumber));
		assertTrue(((ImageView) answer.findViewById(R.id.imageView12)).getDrawable() instanceof BitmapDrawable);
		// The emulated device reports no proximity sensor, so the in-call screen shows this toast.
		assertEquals("No Proximity Sensor Found! ", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The time label counts in real seconds, so it is polled until it reads two seconds
		// elapsed.
		waitFor(() -> text(answer, R.id.chosenfaketime).equals("00:02"));
		assertEquals("00:02", text(answer, R.id.chosenfaketime));
		assertTrue(answer.mp.isPlaying());
		// Simulated looper time alone must not stop the in-call audio.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(answer.mp.isPlaying());
	}

	@Test
	public void speakerButtonTogglesTheSpeakerphone()
	{
		FakeAnswer answer = answer();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The first press turns the speakerphone on and the second turns it off again.
		press(answer, "Speaker");
		assertTrue(audio.isSpeakerphoneOn());
		press(answer, "Speaker");
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void endCallLogsAnAnsweredCall() throws Exception
	{
		FakeAnswer answer = answer();
		press(answer, "End call");
		// Ending the call releases the player and the wake lock, re-enables the keyguard and logs
		// type 1, CallLog.Calls.INCOMING_TYPE.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(answer.mp).getState());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertLogged(answer, "555-0101", 1);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(keyguardLock()).isEnabled());
	}

	// answers a ringing call and opens the in-call screen it asks for
	private FakeAnswer answer()
	{
		// The photo path is used so the in-call screen also has a picture to show.
		drag(ring("Alice", "555-0101", PHOTO), R.id.call_answer);
		return Robolectric.buildActivity(FakeAnswer.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * Simulates the slide gesture on the menu view with three events.
	 */
	private static void drag(FakeRingingActivity ringing, int target)
	{
		View menu = ringing.findViewById(R.id.menucall);
		View onto = ringing.findViewById(target);
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The MOVE carries the offset from the menu's position to the target's, and the UP returns
		// to the down point at (0, 0).
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, onto.getX() - menu.getX(), onto.getY() - menu.getY(), 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Reads the receiver's static keyguard lock through reflection with a null instance, and
	 * throws if the field is absent.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock() throws Exception
	{
		Field lock = FakeCallReceiver.class.getDeclaredField("mLock");
		lock.setAccessible(true);
		return (KeyguardManager.KeyguardLock) lock.get(null);
	}

	private static void press(Activity activity, String label)
	{
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case. The
		// first match is clicked, and no match throws IndexOutOfBoundsException.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertLogged(Activity activity, String number, int type)
	{
		// Only the first insert on the activity's resolver is checked, so any later insert is
		// ignored.
		ShadowContentResolver.InsertStatement call = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(CallLog.Calls.CONTENT_URI, call.getUri());
		assertEquals(number, call.getContentValues().getAsString(CallLog.Calls.NUMBER));
		assertEquals(type, (int) call.getContentValues().getAsInteger(CallLog.Calls.TYPE));
	}

	// the screens tick on a java.util.Timer in wall-clock seconds that posts to the main looper
	private static void waitFor(BooleanSupplier done)
	{
		// Polls up to 20 times with 300 ms sleeps, about 6 seconds of real time. It never fails by
		// itself; callers assert after it returns.
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Running the main looper after each sleep lets ticks posted by the timer thread
			// update the views.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
