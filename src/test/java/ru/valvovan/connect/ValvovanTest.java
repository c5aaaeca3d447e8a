/*
 * Drives the app end to end, starting it as the manifest's launcher does. Each test sets shop
 * slots in the default preferences, then either saves statistics files straight to storage or
 * serves the sample through StatisticsServer. It then works the menu and checks the title, the
 * list rows, the files on storage and any message box. The server a test creates is kept in a
 * field so that stopServer shuts it down after the test.
 */
package ru.valvovan.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvovan.connect.Start.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StatisticsServer;

/** The app's jobs, each through Valvovan as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class ValvovanTest
{
	private StatisticsServer m_server;

	@After
	public void stopServer()
	{
		if (m_server != null)
			m_server.stop();
	}

	/** Serves the sample statistics file under each of the given file IDs. */
	private void serve(String... fileIDs) throws Exception
	{
		// A new temporary folder on each call, so tests don't share served files.
		File folder = Files.createTempDirectory("connect").toFile();
		for (String fileID : fileIDs)
			Files.copy(new File("stubs/sample/sample").toPath(), new File(folder, fileID).toPath());
		m_server = new StatisticsServer(folder);
	}

	static void shop(int slot, String fileID, String password)
	{
		// Slot 0's keys have no suffix; slot 3 uses file_id_3 and file_password_3, the keys that
		// the Settings screen writes.
		String suffix = slot == 0 ? "" : "_" + slot;
		settings().putString("file_id" + suffix, fileID).putString("file_password" + suffix, password).commit();
	}

	private static void saveStatistics(String fileID, String name, String date)
	{
		// Writes the statistics XML directly, as a finished download would; the doubly escaped
		// quotes are decoded once by the XML parser and once more by the app, giving the row Чай
		// "Слон" that the start test expects.
		assertTrue(new Worker().save(fileID + ".xml", "<sales_statistics name='" + name + "' date='" + date
				+ "' daily='100' weekly='700' monthly='3000'><good name='Хлеб' quantity='2'/>"
				+ "<good name='Чай &amp;quot;Слон&amp;quot;' quantity='1'/></sales_statistics>", new StrPtr()));
	}

	/** Sets shops "a" and "b", with their statistics saved, in the given slots. */
	private static void savedShops(int slotA, int slotB)
	{
		saveStatistics("a", "Магазин А", "01.12.2026");
		saveStatistics("b", "Магазин Б", "02.12.2026");
		shop(slotA, "a", "11");
		shop(slotB, "b", "22");
	}

	private static File file(String name)
	{
		// The folder Valvovan on external storage, where the app keeps downloads and statistics.
		return new File(new File(Environment.getExternalStorageDirectory(), "Valvovan"), name);
	}

	private static Activity refresh(Activity activity) throws Exception
	{
		// The menu click starts the refresh, and waitForRefresh returns once its progress dialog
		// has closed.
		shadowOf(activity).clickMenuItem(R.id.IDM_REFRESH);
		waitForRefresh();
		return activity;
	}

	private static String[] shopsMenu(Activity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.IDM_SHOP);
		// The latest alert dialog is the shop chooser that the menu item just opened.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
	}

	@Test
	public void startShowsFirstSetShopsStatistics() throws Exception
	{
		// Slots 0 and 1 are empty, so slot 2, shop "a", is the first shop that is set and the one
		// shown.
		savedShops(2, 4);
		Activity activity = launch().get();
		assertEquals("Магазин А", activity.getTitle());
		// Three totals, an empty separator row and then one row for each good.
		assertEquals(Arrays.asList("За 01.12.2026\t100", "За неделю\t700", "За месяц\t3000", "\t",
				"Хлеб\t2", "Чай \"Слон\"\t1"), rows(activity));
	}

	@Test
	public void refreshDownloadsEverySetShop() throws Exception
	{
		serve("s1", "s3");
		m_server.start();
		shop(1, "s1", SAMPLE_PASSWORD);
		shop(3, "s3", SAMPLE_PASSWORD);
		Activity activity = refresh(launch().get());
		for (String fileID : new String[] { "s1", "s3" })
		{
			assertTrue(file(fileID + ".xml").exists());
			// The raw download is gone once it has been turned into the .xml file.
			assertFalse(file(fileID).exists());
		}
		assertEquals("За 15.12.2026\t12 450,00", rows(activity).get(0));
		// The sample's rows; the first one shows its date and its formatted daily total.
		assertEquals(7, rows(activity).size());
		assertNull(message());
	}

	@Test
	public void failedShopIsReportedAndTheNextStillRefreshed() throws Exception
	{
		serve("s3");
		m_server.start();
		// ID "missing" gets a 404 from the server, yet slot 3 is still downloaded and the failure
		// is reported afterwards.
		shop(1, "missing", SAMPLE_PASSWORD);
		shop(3, "s3", SAMPLE_PASSWORD);
		refresh(launch().get());
		assertTrue(file("s3.xml").exists());
		assertTrue(message(), message().startsWith("Не удалось скачать файл статистики продаж"));
	}

	@Test
	public void droppedConnectionFailsTheDownloadAndKeepsTheSavedStatistics() throws Exception
	{
		saveStatistics("a", "Магазин А", "01.12.2026");
		shop(0, "a", SAMPLE_PASSWORD);
		// A proxy that sends the start of a chunk and then drops the connection.
		ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = proxy.accept())
			{
				socket.getInputStream().read(new byte[4096]);
				// Announces a chunk of hex 400, that is 1024 bytes, sends only five bytes and
				// closes the socket, so the download ends partway through.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<sales".getBytes());
			}
			catch (IOException e)
			{
			}
		}).start();
		// Sends the app's HTTP traffic to the proxy; no StatisticsServer is used in this test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		Activity activity = refresh(launch().get());
		proxy.close();
		assertTrue(message(), message().startsWith("Не удалось скачать файл статистики продаж"));
		// The statistics saved before the failed download are still shown and kept on storage.
		assertEquals("За 01.12.2026\t100", rows(activity).get(0));
		assertTrue(file("a.xml").exists());
	}

	@Test
	public void refreshWithNoShopAsksForIDAndPassword() throws Exception
	{
		Activity activity = launch().get();
		// With no shop set, no download starts and the message shows at once, so there is no
		// refresh to wait for.
		shadowOf(activity).clickMenuItem(R.id.IDM_REFRESH);
		assertTrue(message().startsWith("Пожалуйста, укажите в настройках ваш Идентификатор и Пароль"));
	}

	@Test
	public void cancelStopsTheWholeRefresh() throws Exception
	{
		serve("s1", "s3");
		shop(1, "s1", SAMPLE_PASSWORD);
		shop(3, "s3", SAMPLE_PASSWORD);
		Activity activity = launch().get();
		// The server is built but not started, so the request waits and the cancel arrives while
		// the download is still running.
		shadowOf(activity).clickMenuItem(R.id.IDM_REFRESH);
		// The server answers only once the cancel has reached the download.
		ShadowDialog.getLatestDialog().cancel();
		// Delivers the cancel to the main thread before the server answers.
		shadowOf(Looper.getMainLooper()).idle();
		m_server.start();
		waitFor(() -> message() != null);
		assertTrue(message(), message().contains("Операция прервана пользователем"));
		// Neither file is saved, so the cancel also stopped slot 3, which had not yet been
		// downloaded.
		assertFalse(file("s1.xml").exists());
		assertFalse(file("s3.xml").exists());
	}

	@Test
	public void refreshOnStart() throws Exception
	{
		serve("s1");
		m_server.start();
		shop(0, "s1", SAMPLE_PASSWORD);
		// Makes launch itself start the refresh, with no menu click.
		settings().putBoolean("refresh_on_start", true).commit();
		Activity activity = launch().get();
		waitForRefresh();
		assertTrue(file("s1.xml").exists());
		assertEquals(7, rows(activity).size());
	}

	@Test
	public void settingsAreReadAgainOnReturn() throws Exception
	{
		Activity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.IDM_SETTINGS);
		// Settings is started for a result, and its return is what makes the activity read the
		// preferences again.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
		assertNotNull(settings.findPreference("refresh_on_start"));
		((EditTextPreference) settings.findPreference("file_id_3")).setText("s3");
		((EditTextPreference) settings.findPreference("file_password_3")).setText(SAMPLE_PASSWORD);
		// Sends the result that makes the activity read the new shop; with no statistics saved for
		// it, its name is the number "Магазин №1".
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new String[] { "Магазин №1" }, shopsMenu(activity));
	}

	@Test
	public void shopDialogSwitchesShops() throws Exception
	{
		// Shop "c" in slot 4 has no saved statistics, so it is listed as the third shop by number
		// and choosing it gives the read error.
		savedShops(0, 2);
		shop(4, "c", "33");
		Activity activity = launch().get();
		assertArrayEquals(new String[] { "Магазин А", "Магазин Б", "Магазин №3" }, shopsMenu(activity));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Магазин Б", activity.getTitle());
		assertEquals("За 02.12.2026\t100", rows(activity).get(0));
		shopsMenu(activity);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(message().startsWith("Не удалось прочитать файл статистики продаж"));
	}

	@Test
	public void aboutOpens() throws Exception
	{
		Activity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.IDM_ABOUT);
		Activity about = Robolectric.buildActivity(About.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// A drawable shows that the image resource in the layout loaded.
		assertNotNull(((ImageView) about.findViewById(R.id.imageView1)).getDrawable());
	}

	@Test
	public void recreatedKeepsShopAndDoesNotRefresh() throws Exception
	{
		savedShops(0, 1);
		ActivityController<? extends Activity> controller = launch();
		shopsMenu(controller.get());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Set only after launch, so a refresh here could come only from recreate; the test checks
		// that none comes and that the chosen shop "b" is kept.
		settings().putBoolean("refresh_on_start", true).commit();
		controller.recreate();
		assertEquals("Магазин Б", controller.get().getTitle());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
	}
}
