/*
 * Runs the app once against the stub server and prints what it shows, and holds the helpers that
 * ValvovanTest reuses through a static import. The order matters: settings are committed before
 * launch so that the activity reads them, and waitForRefresh needs the progress dialog that a
 * refresh shows. Results come back on a background thread and are posted to the main looper, which
 * waitFor drains. rows and message then read the screen after the refresh is over.
 */
package ru.valvovan.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StatisticsServer;

/**
 * The start, with Robolectric as the app's host: serves stubs/sample from the stand-in server,
 * stores a shop's file ID and password (the sample's, unless -Dshop.id and -Dshop.password give
 * others) and refresh_on_start as the Settings screen stores them, launches the manifest's launcher
 * activity, waits for the refresh and prints the title, the list rows and any dialog's text.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Also used by ValvovanTest for every shop it serves from the sample.
	 */
	static final String SAMPLE_PASSWORD = "5A1E-7C3B-9D20-4F86-B1E4-C7A9-2D5F-8E03";

	@Test
	public void start() throws Exception
	{
		// The constructor already points the JVM's HTTP proxy at this server, so it must be built
		// before the activity downloads.
		StatisticsServer server = new StatisticsServer(new File("stubs/sample"));
		server.start();
		// commit writes at once, so the values are in place when the activity reads them during
		// launch.
		settings().putString("file_id", System.getProperty("shop.id", "sample"))
				.putString("file_password", System.getProperty("shop.password", SAMPLE_PASSWORD))
				.putBoolean("refresh_on_start", true).commit();
		// With refresh_on_start set, the refresh and its progress dialog begin during launch.
		Activity activity = launch().get();
		waitForRefresh();
		System.out.println(activity.getTitle());
		for (String row : rows(activity))
			System.out.println(row);
		String message = message();
		if (message != null)
			System.out.println(message);
		server.stop();
	}

	static SharedPreferences.Editor settings()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** Starts the manifest's launcher activity, as Android's launcher does. */
	static ActivityController<? extends Activity> launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the class from the launch intent makes the test follow whatever activity the
		// manifest names.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Runs the main thread's messages until done holds: the downloads run on their own thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// 30 seconds before the loop fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs the main thread's queued messages; without it, results posted from the download
			// thread would never be handled and the dialog would stay open.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the refresh that showed the progress dialog has ended. */
	static void waitForRefresh() throws InterruptedException
	{
		// Throws if no progress dialog was ever shown, so the refresh must have started before
		// this is called.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		waitFor(() -> !progress.isShowing());
	}

	/** The list's rows, each as name, a tab and quantity. */
	static List<String> rows(Activity activity)
	{
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.goods_list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter gives no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
			rows.add(item.get(GoodItem.Name) + "\t" + item.get(GoodItem.Quantity));
		}
		return rows;
	}

	/** The text of the message box on screen, or null. */
	static String message()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is a kind of AlertDialog, so it is excluded by name; only the latest
		// dialog is checked, and one already dismissed counts as none.
		if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
			return shadowOf((AlertDialog) dialog).getMessage().toString();
		return null;
	}
}
