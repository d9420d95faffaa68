/*
 * Builds one call-log row from the number, the time in milliseconds, the call type and a fixed
 * zero duration, and inserts it through the given ContentResolver.
 */
package com.mibenex.fakecall;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;

public class CallLogUtility {

	// writes one call to the phone's call log
	public void AddNumToCallLog(ContentResolver resolver, String strNum, int type, long timeInMiliSecond)
	{
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, strNum);
		values.put(CallLog.Calls.DATE, timeInMiliSecond);
		// The duration is always zero seconds, whatever the call type.
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, type);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}
}
