/*
 * Plays a home screen from start to end as a single Robolectric test and leaves the result on
 * disk. The stub server serves stubs/hid_data as the HTTP proxy, a widget is added and its service
 * run, and the configure screen for that widget is opened until its data update shows a page. The
 * widget's drawn bitmap is then saved as target/widget.png, and both the page URL and the image
 * path are printed so a person can look at what the widget shows.
 */
package jp.rendalio.meclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.DataServerStub;

/**
 * The start command: plays the home screen under Robolectric. Started by mvn -q test -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

	@Test
	public void run() throws Exception {
		DataServerStub server = new DataServerStub(new File("stubs/hid_data"));
		server.useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();

		// add a widget: the provider starts the service, which Android then runs
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(AppWidgetExample.class, R.layout.appwidget_analogclock01);
		// Robolectric only records the service start, so the test builds and runs the service
		// itself from that recorded intent.
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// open the configure screen for it and let its data update finish
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetExampleConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WebView page = Robolectric.buildActivity(AppWidgetExampleConfigure.class, configure).setup().get().findViewById(R.id.marketview0);
		System.out.println("configure screen shows: " + DataScreensTest.pageShown(page));

		File png = new File("target/widget.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			WidgetTest.widgetImage(id).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("widget image: " + png.getAbsolutePath());
		server.stop();
	}
}
