/*
 * Drives AntiSpamService under Robolectric from the main screen. One helper starts MainActivity
 * and ticks a country and a category, startService waits until the service's sync fills the static
 * AntiSpamService.PhoneNumbers, and ring broadcasts a ringing PHONE_STATE. Ended calls are counted
 * by the Telephony counter installed into TelephonyManager, and call log removals are read from
 * the delete statements recorded by the shadow content resolver. Some of the work finishes after
 * the broadcast returns, so the tests poll with bounded waits.
 */
package kz.garmelia.antispam;

import static kz.garmelia.antispam.MainActivityTest.idle;
import static kz.garmelia.antispam.MainActivityTest.select;
import static kz.garmelia.antispam.MainActivityTest.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.telephony.ITelephony;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The blocking service's jobs, against the stub web service of stubs/webservice. */
@RunWith(AntiSpamTestRunner.class)
public class AntiSpamServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stand-in for the phone's telephony service: counts the calls it ends. */
	static class Telephony implements ITelephony
	{
		/**
		 * volatile so that a count written on another thread is seen by the test thread.
		 */
		volatile int ended;

		@Override
		public boolean endCall()
		{
			ended++;
			return true;
		}
	}

	/** Downloads everything, chooses Kazakhstan and ticks its first category (Банки). */
	private static MainActivity chooseKazakhstanAndBanks() throws InterruptedException
	{
		MainActivity activity = MainActivityTest.start();
		select((Spinner) activity.findViewById(R.id.spinnerCountries), "Казахстан");
		ListView categories = (ListView) activity.findViewById(R.id.listView_Dict_OrganizationCategory);
		// Clicking a row goes through MainActivity.onItemClick, which toggles that row's tick, so
		// this ticks the category at position 0.
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		return activity;
	}

	/** Starts the service and waits until its sync has built the number list. */
	private static AntiSpamService startService() throws InterruptedException
	{
		// Cleared first, because a list left from an earlier start would end the wait below at
		// once.
		AntiSpamService.PhoneNumbers = null;
		AntiSpamService service = Robolectric.buildService(AntiSpamService.class).create().startCommand(0, 1).get();
		// Up to 600 rounds of a 50 ms looper idle plus a 50 ms sleep, about 30 seconds; it then
		// returns even if the list is still null, and the caller's assertion fails.
		for (int i = 0; i < 600 && AntiSpamService.PhoneNumbers == null; i++)
		{
			idle();
			Thread.sleep(50);
		}
		return service;
	}

	private void ring(String number)
	{
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Runs the main looper so the broadcast reaches the registered receiver.
		idle();
	}

	/** Waits for the call log deletes that the receiver's own thread makes after its wait. */
	private List<ShadowContentResolver.DeleteStatement> awaitDeletes(int count) throws InterruptedException
	{
		List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app.getContentResolver()).getDeleteStatements();
		// Up to 200 polls of 50 ms, about 10 seconds; a count of 0 returns at once.
		for (int i = 0; i < 200 && deletes.size() < count; i++) Thread.sleep(50);
		return deletes;
	}

	@Test
	public void listHoldsTheChosenCountrysTickedCategoriesOnly() throws Exception
	{
		MainActivity activity = chooseKazakhstanAndBanks();
		int stored = activity.GetCount("AntiSpam_PhoneNumber");
		AntiSpamService service = startService();
		assertEquals(Arrays.asList("+77012345601"), AntiSpamService.PhoneNumbers);
		// The service's sync leaves the stored number count as it was.
		assertEquals(stored, activity.GetCount("AntiSpam_PhoneNumber"));

		// Offline, a restart gives the same list, so the list is built from rows already stored.
		setNetwork(null);
		service = startService();
		assertEquals(Arrays.asList("+77012345601"), AntiSpamService.PhoneNumbers);

		// With the saved country UID cleared, GetPhoneNumbers finds no number.
		activity.SetSettings("Dict_Country", "UID", "");
		service.GetPhoneNumbers();
		assertTrue(AntiSpamService.PhoneNumbers.isEmpty());
	}

	@Test
	public void listedAndHiddenCallsAreEndedAndRemovedFromCallLogWhileTurnedOn() throws Exception
	{
		Telephony telephony = new Telephony();
		// Installs the counter as the ITelephony that TelephonyManager hands out.
		TelephonyManager.setupITelephonyForTest(telephony);
		MainActivity activity = chooseKazakhstanAndBanks();
		startService();
		// Blocking starts off in each test, so one click turns it on.
		activity.findViewById(R.id.switchTurnOn).performClick();

		// A number that is not in the list is left ringing.
		ring("+77272500202");
		assertEquals(0, telephony.ended);
		ring("+77012345601");
		// Ringing returns before the receiver's thread has waited and cleaned the call log.
		assertTrue(awaitDeletes(0).isEmpty());
		// The first selection argument is the number matched against CallLog.Calls.NUMBER in
		// DeleteNumFromCallLog.
		assertEquals("+77012345601", awaitDeletes(1).get(0).getSelectionArgs()[0]);
		assertEquals(1, telephony.ended);

		// A hidden caller (null number) is left ringing while BlockHiddenNumber is off.
		ring(null);
		assertEquals(1, telephony.ended);
		activity.findViewById(R.id.checkBoxBlockHiddenNumber).performClick();
		ring(null);
		// Two deletes in all: the listed call's and the hidden call's.
		assertEquals(2, awaitDeletes(2).size());
		assertEquals(2, telephony.ended);

		// With the switch back off, even a listed number is not ended.
		activity.findViewById(R.id.switchTurnOn).performClick();
		ring("+77012345601");
		assertEquals(2, telephony.ended);
	}

	@Test
	public void bootStartsTheService()
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot broadcast's receiver starts the service, and getNextStartedService returns that
		// start's intent.
		assertEquals(AntiSpamService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
