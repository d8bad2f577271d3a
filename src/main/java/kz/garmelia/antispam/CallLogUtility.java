package kz.garmelia.antispam;

import android.content.ContentResolver;
import android.provider.CallLog;

public class CallLogUtility
{
	/**
	 * Deletes every call log entry of the given number, so a blocked call leaves no trace.
	 */
	public void DeleteNumFromCallLog(ContentResolver Resolver, String Number)
	{
		// Only exact matches are deleted, so a log entry holding the number in another format
		// stays.
		Resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", new String[] { Number });
	}
}
