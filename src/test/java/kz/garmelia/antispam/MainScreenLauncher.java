package kz.garmelia.antispam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity as Android would on a phone set to Russian in Kazakhstan, lets
 * its downloads from the stub web service finish, and prints what the main screen shows. Not run
 * by the test command; see the README.
 */
@RunWith(AntiSpamTestRunner.class)
@Config(qualifiers = "ru-rKZ")
public class MainScreenLauncher
{
	@Test
	public void launch() throws Exception
	{
		// The same start as MainActivityTest.start, but under the ru-rKZ configuration from
		// @Config.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitDownloads();

		Spinner countries = (Spinner) activity.findViewById(R.id.spinnerCountries);
		System.out.println("Страны:");
		for (int i = 0; i < countries.getCount(); i++)
		{
			System.out.println((i == countries.getSelectedItemPosition() ? "  * " : "    ") + "\"" + countries.getItemAtPosition(i) + "\"");
		}
		System.out.println("Категории организаций:");
		ListView categories = (ListView) activity.findViewById(R.id.listView_Dict_OrganizationCategory);
		for (int i = 0; i < categories.getCount(); i++)
		{
			// A fresh row is built for every position, because the ListView has child views only
			// for the rows laid out on screen.
			View row = categories.getAdapter().getView(i, null, categories);
			boolean ticked = ((CheckBox) row.getTag(R.id.checkBox_OrgName)).isChecked();
			System.out.println("  [" + (ticked ? "x" : " ") + "] " + ((TextView) row.getTag(R.id.textView_OrgName)).getText());
		}
		Switch turnOn = (Switch) activity.findViewById(R.id.switchTurnOn);
		CheckBox hidden = (CheckBox) activity.findViewById(R.id.checkBoxBlockHiddenNumber);
		System.out.println(turnOn.getText() + ": " + (turnOn.isChecked() ? "вкл." : "выкл."));
		System.out.println(hidden.getText() + ": " + (hidden.isChecked() ? "да" : "нет"));
		System.out.println("Номеров в базе: " + activity.GetCount("AntiSpam_PhoneNumber"));
	}

	/** Runs the main looper until no download's progress dialog is showing. */
	static void awaitDownloads() throws InterruptedException
	{
		// Each round idles 50 ms of looper time and then sleeps 50 ms, so it gives up after about
		// 30 s of each.
		for (int i = 0; i < 600; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean loading = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				// A dismissed dialog stays in the shown list, so isShowing is checked as well.
				loading |= dialog instanceof ProgressDialog && dialog.isShowing();
			}
			if (!loading) return;
			Thread.sleep(50);
		}
		throw new AssertionError("The downloads did not finish");
	}
}
