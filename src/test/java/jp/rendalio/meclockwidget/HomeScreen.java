package jp.rendalio.meclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// open the configure screen for it and let its data update finish
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetExampleConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WebView page = Robolectric.buildActivity(AppWidgetExampleConfigure.class, configure).setup().get().findViewById(R.id.marketview0);
		String url = null;
		for (int i = 0; i < 1000 && (url == null || !url.startsWith("file:")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			url = shadowOf(page).getLastLoadedUrl();
		}
		System.out.println("configure screen shows: " + url);

		ImageView dial = shadowOf(manager).getViewFor(id).findViewById(R.id.analogClock_dial);
		File png = new File("target/widget.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			((BitmapDrawable) dial.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("widget image: " + png.getAbsolutePath());
		server.stop();
	}
}
