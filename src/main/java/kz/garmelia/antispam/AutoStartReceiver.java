/*
 * Starts AntiSpamService on any broadcast it is given; the code does not check the intent's
 * action.
 */
package kz.garmelia.antispam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartReceiver extends BroadcastReceiver
{
	String TAG = "AntiSpam_Service";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent StartServiceIntent = new Intent(context, AntiSpamService.class);
		context.startService(StartServiceIntent);
	}
}
