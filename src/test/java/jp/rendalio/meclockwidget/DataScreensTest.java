/*
 * Drives the two screens that update the skin data, AppWidgetExampleConfigure and
 * TestHttpActivity, against a local stub server reached as the HTTP proxy, and checks which page
 * each WebView ends up showing. The data folder is the app-named folder under the external storage
 * root, and the stored version lives in the prefSkin preferences. Tests cover a newer version
 * being downloaded and unpacked, an unchanged version being left alone, failed or incomplete
 * downloads falling back to the bundled page, and having no network.
 */
package jp.rendalio.meclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataScreensTest {

	Application app;
	SharedPreferences pref;
	DataServerStub server;
	File folder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("prefSkin", Context.MODE_PRIVATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This is the same path getEXstragePath builds from the app name, so the tests can read
		// what the screens wrote.
		folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
		serve(new File("stubs/hid_data"));
	}

	void serve(File data) throws Exception {
		server = new DataServerStub(data);
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the proxy properties keeps later tests from routing HTTP through a server that
		// is no longer running.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** lets the screen's downloads and polls run until it shows a page */
	static String pageShown(WebView webView) throws InterruptedException {
		// Runs up to 1000 rounds, each advancing the main looper by 100 ms of virtual time and
		// then sleeping 10 ms of real time so background download threads can progress. The first
		// file: URL loaded ends the wait, so a remote or blank page never does.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String url = shadowOf(webView).getLastLoadedUrl();
			if (url != null && url.startsWith("file:")) return url;
			Thread.sleep(10);
		}
		fail("no page shown");
		return null;
	}

	ActivityController<AppWidgetExampleConfigure> openConfigure(int appWidgetId) {
		Intent intent = new Intent(app, AppWidgetExampleConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return Robolectric.buildActivity(AppWidgetExampleConfigure.class, intent).setup();
	}

	@Test
	public void configureScreenUpdatesItsDataAndAChoiceRedrawsTheWidget() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget makes the provider start the service, and building the service from that
		// recorded intent draws the widget before the screen opens.
		int id = shadowOf(manager).createWidget(AppWidgetExample.class, R.layout.appwidget_analogclock01);
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		AppWidgetExampleConfigure screen = openConfigure(id).get();
		WebView webView = screen.findViewById(R.id.marketview0);
		assertEquals("file://" + folder + "/assets/index.html", pageShown(webView));
		// The stub's version.txt holds 2, and the temporary assets_tmp.zip must be gone once the
		// update ends.
		assertEquals("2", Files.readString(new File(folder, "version.txt").toPath()));
		assertFalse(new File(folder, "assets_tmp.zip").exists());

		shadowOf(webView).setCanGoBack(true);
		// With history available, Back moves the WebView back once and the key is reported as
		// unhandled (false).
		assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		AppWidgetExampleConfigure.WebAppInterface bridge = (AppWidgetExampleConfigure.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
		// Calls the bridge registered under the name android, as a tap on a digital skin in the
		// page would; idling then runs any work it posted to the main looper.
		bridge.clickOK("digitalclock01", false, app.getPackageName());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("digital", pref.getString("mtype" + id, null));
		assertEquals("digitalclock01", pref.getString("text" + id, null));
		// 168 is the height of a digital widget's image, so this shows the widget was redrawn as
		// digital.
		assertEquals(168, WidgetTest.widgetImage(id).getHeight());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void configureScreenWithoutWidgetIdFinishesAtOnce() {
		Activity screen = Robolectric.buildActivity(AppWidgetExampleConfigure.class, new Intent()).create().get();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void configureScreenShowsTheBundledPageWhenADownloadFails() throws Exception {
		// With no server at all the download fails, and the bundled asset page is shown instead.
		server.stop();
		WebView webView = openConfigure(5).get().findViewById(R.id.marketview0);
		assertEquals("file:///android_asset/index.html", pageShown(webView));

		File versionOnly = Files.createTempDirectory("hid_data").toFile();
		// A server with version.txt but no assets.zip: the new version number is stored, yet the
		// page is still the bundled one.
		Files.write(new File(versionOnly, "version.txt").toPath(), "3".getBytes());
		serve(versionOnly);
		webView = openConfigure(6).get().findViewById(R.id.marketview0);
		assertEquals("file:///android_asset/index.html", pageShown(webView));
		assertEquals("3", Files.readString(new File(folder, "version.txt").toPath()));
	}

	@Test
	public void configureScreenDownloadsOnlyANewerVersion() throws Exception {
		File data = Files.createTempDirectory("hid_data").toFile();
		// The trailing newline must not stop the version from being read as 2.
		Files.write(new File(data, "version.txt").toPath(), "2\n".getBytes());
		Files.copy(new File("stubs/hid_data/assets.zip").toPath(), new File(data, "assets.zip").toPath());
		server.stop();
		serve(data);
		String stored = "file://" + folder + "/assets/index.html";
		assertEquals(stored, pageShown(openConfigure(5).get().findViewById(R.id.marketview0)));
		assertEquals(2, pref.getInt("widgetSkinVersion", -1));

		File page = new File(folder, "assets/index.html");
		// Overwriting the unpacked page and finding it unchanged after a second open shows the
		// same version is neither downloaded nor unpacked again.
		Files.write(page.toPath(), "kept".getBytes());
		assertEquals(stored, pageShown(openConfigure(6).get().findViewById(R.id.marketview0)));
		assertEquals("kept", Files.readString(page.toPath()));
	}

	@Test
	public void dataScreenUpdatesItsDataAndItsButtonClearsTheVersion() throws Exception {
		TestHttpActivity screen = Robolectric.buildActivity(TestHttpActivity.class).setup().get();
		assertEquals("file://" + folder + "/assets/data.html", pageShown(screen.findViewById(R.id.webView1)));
		assertEquals("2", Files.readString(new File(folder, "version.txt").toPath()));
		assertEquals(2, pref.getInt("widgetSkinVersion", -1));

		// the same version again: nothing is downloaded or unpacked
		File page = new File(folder, "assets/data.html");
		Files.write(page.toPath(), "kept".getBytes());
		screen = Robolectric.buildActivity(TestHttpActivity.class).setup().get();
		pageShown(screen.findViewById(R.id.webView1));
		assertEquals("kept", Files.readString(page.toPath()));

		// The button removes the stored version, so the next open treats the data as out of date.
		screen.findViewById(R.id.loadStartButton).performClick();
		assertFalse(pref.contains("widgetSkinVersion"));

		// a version file that holds an error page
		File errorPage = Files.createTempDirectory("hid_data").toFile();
		Files.write(new File(errorPage, "version.txt").toPath(), "<html>Not here</html>".getBytes());
		server.stop();
		serve(errorPage);
		screen = Robolectric.buildActivity(TestHttpActivity.class).setup().get();
		// A version file holding no number still leaves the screen showing the page already
		// unpacked in the data folder.
		assertEquals("file://" + page, pageShown(screen.findViewById(R.id.webView1)));
	}

	@Test
	public void dataScreenOfflineShowsTheUnzippedBundledData() throws Exception {
		server.stop();
		// With no active network, the screen shows the no-connection toast and unpacks the bundled
		// data instead of downloading.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestHttpActivity screen = Robolectric.buildActivity(TestHttpActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_noconnection)));
		assertTrue(new File(folder, "assets/index.html").exists());
		assertEquals("file://" + folder + "/assets/data.html", pageShown(screen.findViewById(R.id.webView1)));
	}
}
