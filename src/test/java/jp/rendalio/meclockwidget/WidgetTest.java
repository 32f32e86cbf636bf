/*
 * Exercises the clock widget end to end under Robolectric with native graphics, judging the drawn
 * bitmap by the colours of single pixels. Helpers fix the local time by swapping the default time
 * zone, add a widget so its provider starts AppWidgetService, run that service, and read back the
 * bitmap from the widget's dial ImageView. Tests cover the analog hands and the one-minute alarm,
 * digital digits and date orders, skin fallbacks, the service's receiver, what a tap starts, and
 * the ConfigPanelActivity and SetAlarmApli screens that change settings and the tap action.
 */
package jp.rendalio.meclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * These are the expected colours of the analog skin's dial face, hour hand and minute hand,
	 * compared as exact pixel values.
	 */
	static final int DIAL = 0xFFF5F0DC, HOUR = 0xFF1A237E, MINUTE = 0xFFC62828;

	Application app;
	AppWidgetManager manager;
	SharedPreferences pref;
	TimeZone zone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		pref = app.getSharedPreferences("prefSkin", Context.MODE_PRIVATE);
		// The zone is saved because setLocalTime changes the JVM-wide default zone; tearDown puts
		// it back so other tests see the real zone.
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** makes the local time hh:mm:30 now */
	static void setLocalTime(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		// Computes the offset that turns the current time of day into hh:mm:30, taken modulo one
		// day; the :30 leaves half a minute either way, so the shown minute does not change during
		// a test. Example: for 15:07 at 00:00:00 UTC the target is 54,450,000 ms, which is at
		// least half a day, so it becomes -31,950,000 ms (UTC-8:52:30). Keeping the offset within
		// half a day also keeps it inside int.
		long offset = Math.floorMod((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis(), day);
		if (offset >= day / 2) offset -= day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	/** adds a widget as a home screen does and gives the intent with which its provider starts the service */
	Intent addWidget() {
		// createWidget calls the provider's onUpdate, which starts the service; Robolectric
		// records that start rather than running it.
		int id = shadowOf(manager).createWidget(AppWidgetExample.class, R.layout.appwidget_analogclock01);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("start", start.getStringExtra("initType"));
		assertEquals(id, start.getIntExtra("appWidgetId", -1));
		return start;
	}

	void run(Intent intent) {
		Robolectric.buildService(AppWidgetService.class, intent).create().startCommand(0, 1);
		// Idling runs any work posted to the main looper, so the widget is redrawn before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap widgetImage(int id) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Analog and digital widgets alike are drawn into the bitmap of this one ImageView, so
		// every test reads its pixels here.
		ImageView dial = shadowOf(manager).getViewFor(id).findViewById(R.id.analogClock_dial);
		return ((BitmapDrawable) dial.getDrawable()).getBitmap();
	}

	static int handPixel(Bitmap bmp, double degrees, int radius) {
		double a = Math.toRadians(degrees);
		// Angles run clockwise from 12 o'clock about the centre (144, 144) of the 288-pixel image,
		// and y subtracts the cosine because screen y grows downward. Example: 90 degrees at
		// radius 50 gives pixel (194, 144), at three o'clock.
		return bmp.getPixel((int) Math.round(144 + radius * Math.sin(a)), (int) Math.round(144 - radius * Math.cos(a)));
	}

	@Test
	public void addedWidgetShowsAnalogClockAndTicksEveryMinute() {
		setLocalTime(3, 0);
		Intent start = addWidget();
		int id = start.getIntExtra("appWidgetId", -1);
		run(start);

		Bitmap bmp = widgetImage(id);
		assertEquals(288, bmp.getWidth());
		// At 3:00 the minute hand points up and the hour hand points to three, while straight down
		// shows only the dial.
		assertEquals(MINUTE, handPixel(bmp, 0, 100));
		assertEquals(HOUR, handPixel(bmp, 90, 50));
		assertEquals(DIAL, handPixel(bmp, 180, 100));
		assertEquals(app.getPackageName(), pref.getString("mpackage" + id, null));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The repeating alarm fires every minute with an intent carrying initType "interval" for
		// the same widget.
		assertEquals(60 * 1000, alarm.getIntervalMs());
		Intent tick = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("interval", tick.getStringExtra("initType"));
		assertEquals(id, tick.getIntExtra("appWidgetId", -1));

		setLocalTime(3, 10);
		run(tick);
		bmp = widgetImage(id);
		// Ten minutes moves the minute hand 60 degrees (6 per minute), so the old 12 o'clock spot
		// is bare dial again.
		assertEquals(MINUTE, handPixel(bmp, 60, 100));
		assertEquals(DIAL, handPixel(bmp, 0, 100));
	}

	/** a digital widget of the given skin package, 24- or 12-hour, with its date order */
	int addDigitalWidget(String skin, String skinPackage, boolean is24, int dateType) {
		Intent start = addWidget();
		int id = start.getIntExtra("appWidgetId", -1);
		// The settings are committed before the service runs, each keyed by name plus widget id,
		// so the first start already draws the digital skin.
		pref.edit().putString("text" + id, skin).putString("mtype" + id, "digital")
				.putString("mpackage" + id, skinPackage).putBoolean("_is24" + id, is24).putInt("_dateType" + id, dateType).commit();
		run(start);
		return id;
	}

	/** the names of the images drawn at the given centres of the widget's image, matched by colour */
	String drawn(Bitmap bmp, int y, int... xs) {
		Map<Integer, String> byColour = new HashMap<>();
		// Relies on each of these images having its own colour at pixel (0, 0); if two shared one,
		// the later name would win in the map.
		for (String name : new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "colon", "date_slash", "day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"}) {
			int res = app.getResources().getIdentifier("digitalclock01_" + name, "drawable", app.getPackageName());
			byColour.put(BitmapFactory.decodeResource(app.getResources(), res).getPixel(0, 0), name);
		}
		StringBuilder names = new StringBuilder();
		for (int x : xs) {
			// A colour that matches no image reads as "?", so a wrong or missing glyph shows up in
			// the compared string.
			names.append(byColour.getOrDefault(bmp.getPixel(x, y), "?")).append(' ');
		}
		return names.toString().trim();
	}

	/** the hour digits, the colon and the minute digits, left to right */
	String timeDrawn(Bitmap bmp) {
		// Row 48 crosses the time line, and the five x values are the centres of the two hour
		// digits, the colon and the two minute digits.
		return drawn(bmp, 48, 32, 96, 144, 192, 256);
	}

	@Test
	public void digitalWidgetDrawsTimeIn24And12Hours() {
		setLocalTime(15, 7);
		Bitmap bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), true, 0));
		assertEquals(168, bmp.getHeight());
		assertEquals("1 5 colon 0 7", timeDrawn(bmp));

		bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), false, 0));
		// In 12-hour mode 15:07 shows as 03:07, keeping the leading zero.
		assertEquals("0 3 colon 0 7", timeDrawn(bmp));

		setLocalTime(0, 7);
		bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), false, 0));
		// Midnight in 12-hour mode shows as 12, not 00.
		assertEquals("1 2 colon 0 7", timeDrawn(bmp));
	}

	@Test
	public void digitalWidgetDrawsTheDateInEachOrder() {
		setLocalTime(12, 0);
		Calendar now = Calendar.getInstance();
		// The regex puts a space after each character, so month 7, formatted as "07", becomes "0 7
		// ", matching drawn's one name per glyph.
		String y = String.valueOf(now.get(Calendar.YEAR)).replaceAll("(.)", "$1 ");
		String m = String.format("%02d", now.get(Calendar.MONTH) + 1).replaceAll("(.)", "$1 ");
		String d = String.format("%02d", now.get(Calendar.DATE)).replaceAll("(.)", "$1 ");
		String week = "day_" + now.get(Calendar.DAY_OF_WEEK) + " ";

		Bitmap bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), true, 0));
		// Date type 0 reads year, month, day with the weekday last; types 1 and 2 put the weekday
		// first and the year last, so their glyphs sit at other x positions on row 132.
		assertEquals((y + "date_slash " + m + "date_slash " + d + week).trim(),
				drawn(bmp, 132, 12, 36, 60, 84, 102, 120, 144, 162, 180, 204, 252));
		bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), true, 1));
		assertEquals((week + d + "date_slash " + m + "date_slash " + y).trim(),
				drawn(bmp, 132, 36, 84, 108, 126, 144, 168, 186, 204, 228, 252, 276));
		bmp = widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), true, 2));
		assertEquals((week + m + "date_slash " + d + "date_slash " + y).trim(),
				drawn(bmp, 132, 36, 84, 108, 126, 144, 168, 186, 204, 228, 252, 276));
	}

	@Test
	public void skinOfAMissingPackageFallsBackToTheOwnSkinOfItsType() {
		setLocalTime(15, 7);
		// The skin's package is not installed, so the widget is drawn with this app's own digital
		// skin and shows the usual digits.
		Bitmap bmp = widgetImage(addDigitalWidget("digitalclock09", "com.example.skins", true, 0));
		assertEquals(168, bmp.getHeight());
		assertEquals("1 5 colon 0 7", timeDrawn(bmp));
	}

	@Test
	public void skinVersionNameThatIsNoNumberStillDrawsBothClocks() {
		// A version name that cannot be read as one number must not stop either the analog or the
		// digital widget from drawing.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.3";
		setLocalTime(15, 7);
		run(addWidget());
		assertEquals("1 5 colon 0 7", timeDrawn(widgetImage(addDigitalWidget("digitalclock01", app.getPackageName(), true, 0))));
	}

	@Test
	public void serviceKeepsOneReceiverAndStopsAfterAnyStart() {
		Intent start = addWidget();
		int id = start.getIntExtra("appWidgetId", -1);
		ServiceController<AppWidgetService> service = Robolectric.buildService(AppWidgetService.class, start).create().startCommand(0, 1);
		// A second start on the same service instance must not register b_Receiver again, so
		// exactly one registration may remain.
		service.withIntent(new Intent(start).putExtra("initType", "interval")).startCommand(0, 2);
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.getBroadcastReceiver() == service.get().b_Receiver).count());
		// Delivers the service's own broadcast action while it is running, and only then destroys
		// the service.
		app.sendBroadcast(new Intent("jp.rendalio.meclockwidget.AppWidgetService.BCAST"));
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();

		// started by a tap alone, as after a restart of the process
		shadowOf(manager).getViewFor(id).findViewById(R.id.analogClock_dial).performClick();
		// A tap with no earlier start, as after a restart of the process, must still start and run
		// the service without failing.
		Robolectric.buildService(AppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).destroy();
	}

	/** taps the widget and runs the service with the intent that the tap starts */
	void tap(int id) {
		// Robolectric records the dial's click intent as a service start, and running it lets the
		// service act on the tap.
		shadowOf(manager).getViewFor(id).findViewById(R.id.analogClock_dial).performClick();
		run(shadowOf(app).getNextStartedService());
	}

	@Test
	public void tapStartsTheChosenAppClearsAMissingOneOrOpensTheConfigPanel() {
		Intent start = addWidget();
		int id = start.getIntExtra("appWidgetId", -1);
		run(start);
		installLauncherApp("Clock", "com.example.clock");
		pref.edit().putString("alarmApli_appname1" + id, "Clock").putString("alarmApli_packageName1" + id, "com.example.clock")
				.putString("alarmApli_className1" + id, "com.example.clock.Main").commit();

		tap(id);
		// Tap action 1 points at an installed launcher activity, so the tap starts exactly that
		// component.
		assertEquals(new ComponentName("com.example.clock", "com.example.clock.Main"), shadowOf(app).getNextStartedActivity().getComponent());

		shadowOf(app.getPackageManager()).deletePackage("com.example.clock");
		tap(id);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Once the package is gone, the tap starts nothing and removes the stored package name.
		assertFalse(pref.contains("alarmApli_packageName1" + id));

		tap(id);
		Intent panel = shadowOf(app).getNextStartedActivity();
		// With no tap app left, a tap opens ConfigPanelActivity for the same widget id.
		assertEquals(ConfigPanelActivity.class.getName(), panel.getComponent().getClassName());
		assertEquals(id, panel.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	void installLauncherApp(String label, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		// Adding the activity with a label and a MAIN/LAUNCHER filter lets it appear, under that
		// label, where the screens list launchable apps.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activity.name), launcher);
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, sleeping 10 ms and idling the main looper each time so
		// background loading can deliver its result; the final assert fails the test if done never
		// held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static String rowText(ListView list, int row) {
		// Builds the row afresh through the adapter, with no view to reuse, and reads its
		// applist_text label.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.applist_text)).getText().toString();
	}

	@Test
	public void configPanelSavesTheWidgetSettingsAndRedrawsItOnLeaving() throws Exception {
		// Zeta is installed before Alpha, so the list's alphabetical order cannot come from
		// install order.
		installLauncherApp("Zeta", "com.example.zeta");
		installLauncherApp("Alpha", "com.example.alpha");
		setLocalTime(15, 7);
		int id = addDigitalWidget("digitalclock01", app.getPackageName(), true, 1);
		Intent intent = new Intent(app, ConfigPanelActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<ConfigPanelActivity> controller = Robolectric.buildActivity(ConfigPanelActivity.class, intent).setup();
		ConfigPanelActivity panel = controller.get();

		CheckBoxPreference checkbox = (CheckBoxPreference) panel.findPreference("checkbox");
		ListPreference list = (ListPreference) panel.findPreference("list");
		assertTrue(checkbox.isChecked());
		assertTrue(checkbox.isEnabled());
		assertEquals("1", list.getValue());
		checkbox.setChecked(false);
		list.setValue("2");
		// Changing either preference writes the widget's own keys at once and updates the
		// summaries.
		assertFalse(pref.getBoolean("_is24" + id, true));
		assertEquals(2, pref.getInt("_dateType" + id, -1));
		assertEquals(app.getString(R.string.configpanel_h24_12), checkbox.getSummary());
		assertEquals(app.getResources().getStringArray(R.array.list_datetype)[2], list.getSummary());

		Preference entry = panel.findPreference("app");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.appList1);
		waitUntil(() -> apps.getVisibility() == View.VISIBLE);
		// Row 0 is a fixed entry, not an app, and the apps follow it sorted by label.
		assertEquals(app.getString(R.string.configpanel_action_summary), rowText(apps, 0));
		assertEquals("Alpha", rowText(apps, 1));
		assertEquals("Zeta", rowText(apps, apps.getAdapter().getCount() - 1));
		// Choosing row 1 saves that app's package and class as tap action 1 and shows its label as
		// the summary.
		apps.performItemClick(null, 1, 1);
		assertEquals("com.example.alpha", pref.getString("alarmApli_packageName1" + id, null));
		assertEquals("com.example.alpha.Main", pref.getString("alarmApli_className1" + id, null));
		assertEquals("Alpha", entry.getSummary());

		// Leaving the panel redraws the widget with the new settings, so 12-hour mode turns 15:07
		// into 03:07.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0 3 colon 0 7", timeDrawn(widgetImage(id)));
	}

	@Test
	public void configPanelDisablesTheDateSettingsOfAnAnalogWidget() {
		// Widget id 9 has no saved type, and the panel treats it as analog: both date settings are
		// disabled and the checkbox summary is configpanel_h24_24.
		Intent intent = new Intent(app, ConfigPanelActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		ConfigPanelActivity panel = Robolectric.buildActivity(ConfigPanelActivity.class, intent).setup().get();
		assertFalse(panel.findPreference("checkbox").isEnabled());
		assertFalse(panel.findPreference("list").isEnabled());
		assertEquals(app.getString(R.string.configpanel_h24_24), panel.findPreference("checkbox").getSummary());
	}

	@Test
	public void setAlarmApliLaunchesTheTappedAppAndMakesItTheWidgetsTapAction() throws Exception {
		installLauncherApp("Alarm", "com.example.alarm");
		Intent start = addWidget();
		int id = start.getIntExtra("appWidgetId", -1);
		run(start);
		Intent intent = new Intent(app, SetAlarmApli.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		SetAlarmApli screen = Robolectric.buildActivity(SetAlarmApli.class, intent).setup().get();
		ListView apps = screen.findViewById(R.id.appList1);
		// The app list loads in the background, so the test waits until the adapter has rows and
		// then finds the Alarm row by its label.
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		int row = 0;
		while (!rowText(apps, row).equals("Alarm")) row++;

		apps.performItemClick(null, row, row);
		ComponentName alarm = new ComponentName("com.example.alarm", "com.example.alarm.Main");
		assertEquals(alarm, shadowOf(screen).getNextStartedActivity().getComponent());
		assertTrue(screen.isFinishing());

		tap(id);
		// The choice also becomes the widget's tap action, so a tap starts the same app.
		assertEquals(alarm, shadowOf(app).getNextStartedActivity().getComponent());
	}
}
