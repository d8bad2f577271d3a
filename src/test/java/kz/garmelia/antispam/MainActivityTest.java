/*
 * Tests MainActivity end to end under Robolectric. start builds and resumes the activity and waits
 * for its downloads, setNetwork switches the shadow connectivity between online and offline, and
 * idle and select advance the main looper so that posted callbacks run. Saved state is read both
 * through the activity's GetSettings, GetValue and GetCount and through the AntiSpam shared
 * preferences. Several tests call start twice to show that a later start restores what an earlier
 * one saved.
 */
package kz.garmelia.antispam;

import static kz.garmelia.antispam.MainScreenLauncher.awaitDownloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, against the stub web service of stubs/webservice. */
@RunWith(AntiSpamTestRunner.class)
public class MainActivityTest
{
	/**
	 * Passed as Country_UID to SetAntiSpam_PhoneNumber in numbersAreStoredOncePerServerUid.
	 */
	static final String KAZAKHSTAN = "0c3d1f52-7a10-4b6e-9d21-5f8e2a6b1001";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file whose TurnOn and BlockHiddenNumber flags the activity restores and
	 * writes, as the tests below check.
	 */
	private final SharedPreferences config = app.getSharedPreferences("AntiSpam", Context.MODE_PRIVATE);

	static MainActivity start() throws InterruptedException
	{
		// setup() creates, starts and resumes the activity; awaitDownloads then waits until no
		// progress dialog shows, so a download the activity began has finished before a test reads
		// the tables.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitDownloads();
		return activity;
	}

	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static void setNetwork(NetworkInfo network)
	{
		// A null active network makes the activity act as offline, as the offline tests show.
		shadowOf(connectivity()).setActiveNetworkInfo(network);
	}

	static void idle()
	{
		// Moves the main looper's clock 50 ms forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void select(Spinner spinner, String item)
	{
		for (int i = 0; i < spinner.getCount(); i++)
		{
			// Every match is selected in turn, so the last match wins; if nothing matches, the
			// selection stays as it was.
			if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
		}
		// Lets the selection listener run before the caller checks its effect.
		idle();
	}

	private static String latestAlert()
	{
		// Fails with an exception when no alert has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startDownloadsDictionariesAndNumbersAndRestoresSavedStates() throws Exception
	{
		// Saved before start, so the switch and the checkbox can only be checked from the stored
		// values.
		config.edit().putBoolean("TurnOn", true).putBoolean("BlockHiddenNumber", true).commit();
		MainActivity activity = start();

		Spinner countries = (Spinner) activity.findViewById(R.id.spinnerCountries);
		// Four entries: an empty first entry followed by the downloaded countries.
		assertEquals(4, countries.getCount());
		assertEquals("", countries.getItemAtPosition(0));
		assertEquals("Казахстан", countries.getItemAtPosition(1));
		assertEquals(4, ((ListView) activity.findViewById(R.id.listView_Dict_OrganizationCategory)).getCount());
		assertTrue(activity.GetCount("AntiSpam_PhoneNumber") >= 5);
		assertTrue(((Switch) activity.findViewById(R.id.switchTurnOn)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxBlockHiddenNumber)).isChecked());
		// Starting the activity also starts AntiSpamService.
		assertEquals(AntiSpamService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The stub AdView sets a background only in loadAd, so a background shows that an ad was
		// requested.
		assertNotNull(activity.findViewById(R.id.adView).getBackground());
	}

	@Test
	public void offlineStartWarnsOnlyWhileTablesAreEmpty() throws Exception
	{
		// Kept so the second start can run online again.
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		setNetwork(null);
		MainActivity activity = start();
		assertEquals("Нет доступа к интернету", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Offline, none of the three tables gets a row.
		assertEquals(0, activity.GetCount("Dict_Country") + activity.GetCount("Dict_OrganizationCategory") + activity.GetCount("AntiSpam_PhoneNumber"));

		setNetwork(network);
		start();
		setNetwork(null);
		// Clears the remembered alert, so the null below shows that an offline start with filled
		// tables raises no alert.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chosenCountryIsSavedAndSelectedOnNextStart() throws Exception
	{
		MainActivity activity = start();
		// Cleared so that only the selection below can add CloseGuard errors, which report
		// resources opened and never closed.
		ShadowCloseGuard.reset();
		select((Spinner) activity.findViewById(R.id.spinnerCountries), "Россия");
		// Choosing a country saves its UID under Dict_Country.
		assertEquals("0c3d1f52-7a10-4b6e-9d21-5f8e2a6b1002", activity.GetSettings("Dict_Country", "UID"));
		assertTrue(ShadowCloseGuard.getErrors().isEmpty());

		Spinner countries = (Spinner) start().findViewById(R.id.spinnerCountries);
		assertEquals("Россия", countries.getSelectedItem());
	}

	@Test
	public void ticksAreSavedAndShownOnNextStart() throws Exception
	{
		start();
		// A start with the tables filled and no tick saved yet still lists every category.
		MainActivity activity = start();
		ListView categories = (ListView) activity.findViewById(R.id.listView_Dict_OrganizationCategory);
		// Row 1 is ticked once; row 2 is ticked and then unticked, so its saved value is false
		// rather than absent.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		// Ticks are saved under the category's ID; rows 1 and 2 hold IDs 2 and 3 here.
		assertEquals("true", activity.GetSettings("Dict_OrganizationCategory", "2"));
		assertEquals("false", activity.GetSettings("Dict_OrganizationCategory", "3"));

		categories = (ListView) start().findViewById(R.id.listView_Dict_OrganizationCategory);
		for (int i = 0; i < categories.getCount(); i++)
		{
			// The item's state and its row's checkbox must agree, because getView copies the
			// item's state onto the checkbox.
			assertEquals(i == 1, ((Dict_OrganizationCategoryItem) categories.getItemAtPosition(i)).isSelected());
			assertEquals(i == 1, ((CheckBox) categories.getChildAt(i).getTag(R.id.checkBox_OrgName)).isChecked());
		}
	}

	@Test
	public void hiddenNumberCheckboxIsSaved() throws Exception
	{
		CheckBox hidden = (CheckBox) start().findViewById(R.id.checkBoxBlockHiddenNumber);
		hidden.performClick();
		// Each getBoolean default is the opposite of the expected value, so an assert passes only
		// if the click wrote the flag.
		assertTrue(config.getBoolean("BlockHiddenNumber", false));
		hidden.performClick();
		assertFalse(config.getBoolean("BlockHiddenNumber", true));
	}

	@Test
	public void switchSavesTurnOnAndStartsService() throws Exception
	{
		Switch turnOn = (Switch) start().findViewById(R.id.switchTurnOn);
		// Drops the start made when the activity started, so the next started service is the one
		// the click caused.
		shadowOf(app).clearStartedServices();
		turnOn.performClick();
		assertTrue(config.getBoolean("TurnOn", false));
		assertEquals(AntiSpamService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void switchGoesBackOffWithoutNumbersOrNetwork() throws Exception
	{
		setNetwork(null);
		Switch turnOn = (Switch) start().findViewById(R.id.switchTurnOn);
		turnOn.performClick();
		// Offline from the first start no numbers are stored, so turning on is undone, TurnOn
		// stays false and an alert explains why.
		assertFalse(turnOn.isChecked());
		assertFalse(config.getBoolean("TurnOn", true));
		assertEquals("Не загружены номера телефонов. Подключитесь к интернету и перезапустите приложение.", latestAlert());
	}

	@Test
	public void addedNumberIsCheckedNormalisedSentAndStored() throws Exception
	{
		MainActivity activity = start();
		activity.findViewById(R.id.buttonSave).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Idles so the dialog's posted work completes before its views are used.
		idle();
		EditText number = (EditText) dialog.findViewById(R.id.editText_PhoneNumber);
		dialog.findViewById(R.id.buttonGlobalSave).performClick();
		// Checks run in order: the category first, then the number.
		assertEquals("Выберите категорию организации", latestAlert());

		select((Spinner) dialog.findViewById(R.id.spinnerGlobalOrganizationCategory), "Реклама");
		dialog.findViewById(R.id.buttonGlobalSave).performClick();
		assertEquals("Введите номер телефона", latestAlert());

		// Entered with a leading 8, spaces and dashes; it is stored below as +77015551234.
		number.setText("8 701-555-12-34");
		shadowOf(app).clearStartedServices();
		dialog.findViewById(R.id.buttonGlobalSave).performClick();
		// Waits for the save's request to finish before the table is read.
		awaitDownloads();
		// The new row is found by its normalised number, and its UID must have the UUID shape.
		String uid = activity.GetValue("UID", "AntiSpam_PhoneNumber", "PhoneNumber", "+77015551234");
		assertTrue(uid.matches("[0-9a-f-]{36}") && !uid.startsWith("00000000"));
		// Реклама was saved with category ID 4.
		assertEquals("4", activity.GetValue("OrganizationCategory_ID", "AntiSpam_PhoneNumber", "UID", uid));
		assertEquals(AntiSpamService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The service keeps it: a new download of every number brings it back.
		try (SQLiteDatabase db = activity.openOrCreateDatabase("AntiSpam.db", Context.MODE_PRIVATE, null))
		{
			// With the local rows gone, only a new download can bring the number back, which
			// proves it was sent to the service.
			db.execSQL("DELETE FROM AntiSpam_PhoneNumber");
		}
		MainActivity next = start();
		assertEquals("+77015551234", next.GetValue("PhoneNumber", "AntiSpam_PhoneNumber", "UID", uid));
	}

	@Test
	public void addingANumberOfflineIsRefused() throws Exception
	{
		MainActivity activity = start();
		setNetwork(null);
		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals("Невозможно сохранить номер. Для сохранения номера требуется подключение к интернету.", latestAlert());
	}

	@Test
	public void numbersAreStoredOncePerServerUid() throws Exception
	{
		MainActivity activity = start();
		int count = activity.GetCount("AntiSpam_PhoneNumber");
		// A UID already stored, a null UID and an all-zero UID each leave the count unchanged.
		activity.SetAntiSpam_PhoneNumber("5a9e7c10-2b4d-4f61-8c3a-0d1e2f3a0001", KAZAKHSTAN, "1", "+77012345601", "01.09.2015 10:00:00");
		activity.SetAntiSpam_PhoneNumber(null, KAZAKHSTAN, "1", "+77010000000", "01.09.2015 10:00:00");
		activity.SetAntiSpam_PhoneNumber("00000000-0000-0000-0000-000000000000", KAZAKHSTAN, "1", "+77010000000", "01.09.2015 10:00:00");
		assertEquals(count, activity.GetCount("AntiSpam_PhoneNumber"));
		// A new UID adds exactly one row.
		activity.SetAntiSpam_PhoneNumber("5a9e7c10-2b4d-4f61-8c3a-0d1e2f3a9999", KAZAKHSTAN, "1", "+77010000000", "01.09.2015 10:00:00");
		assertEquals(count + 1, activity.GetCount("AntiSpam_PhoneNumber"));
	}
}
