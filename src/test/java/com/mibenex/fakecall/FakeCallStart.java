package com.mibenex.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mibenex.fakecallfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start. Android is the host that hands the broadcast to FakeCallReceiver and opens the
 * activity it asks for; here Robolectric stands in for it:
 * mvn -q test -Dtest=FakeCallStart -Dfakename=Alice -Dfakenumber=555-0101 -Dfakeimage=medku
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCallStart {

	// the host's part: the phone's sounds exist, the broadcast reaches the receiver and the activity it asks for opens
	static FakeRingingActivity ring(String name, String number, String image)
	{
		// Gives every data source empty media info so the ringtone can be loaded at all under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Application app = RuntimeEnvironment.getApplication();
		Intent call = new Intent(app, FakeCallReceiver.class);
		app.sendBroadcast(call.putExtra("FAKENAME", name).putExtra("FAKENUMBER", number).putExtra("FAKEIMAGE", image));
		// The receiver only runs once the main looper drains its queue. Its startActivity happens
		// there, so the next step finds a started activity.
		shadowOf(Looper.getMainLooper()).idle();
		// Builds the screen from the exact intent the receiver started, so it sees the same
		// extras.
		return Robolectric.buildActivity(FakeRingingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void start()
	{
		FakeRingingActivity ringing = ring(System.getProperty("fakename"), System.getProperty("fakenumber"), System.getProperty("fakeimage", "medku"));
		System.out.println("Incoming call: " + ((TextView) ringing.findViewById(R.id.chosenfakename)).getText()
				+ " " + ((TextView) ringing.findViewById(R.id.chosenfakenumber)).getText());
	}
}
