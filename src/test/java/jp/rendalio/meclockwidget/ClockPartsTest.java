/*
 * Checks two small lookups under Robolectric. ClockLayout must map the clock01 name to its widget
 * layout. AlarmPanelDetect must choose an alarm clock activity from those the package manager
 * reports, and its getters must still return one row's vendor, package and class when none is
 * present.
 */
package jp.rendalio.meclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockPartsTest {

	@Test
	public void clockLayoutMapsClock01ToTheWidgetLayout() {
		assertEquals(R.layout.appwidget_analogclock01, new ClockLayout("clock01").getLayout("clock01"));
	}

	@Test
	public void alarmPanelDetectPicksTheLastClockAppPresent() {
		Application app = RuntimeEnvironment.getApplication();
		// Both clock activities are registered, so the detector must choose between them, and the
		// test expects the second one's vendor, package and class.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"));

		AlarmPanelDetect detect = new AlarmPanelDetect(app);

		assertTrue(detect.isAlarmPanel());
		assertEquals("Motorola", detect.getVendor());
		assertEquals("com.motorola.blur.alarmclock", detect.getPackageName());
		assertEquals("com.motorola.blur.alarmclock.AlarmClock", detect.getClassName());
	}

	@Test
	public void alarmPanelDetectFallsBackToRowZeroWithoutClockApps() {
		// No clock activity is registered here, so isAlarmPanel is false, yet the getters still
		// return the first row's values, the platform deskclock.
		AlarmPanelDetect detect = new AlarmPanelDetect(RuntimeEnvironment.getApplication());

		assertFalse(detect.isAlarmPanel());
		assertEquals("Standard", detect.getVendor());
		assertEquals("com.android.deskclock", detect.getPackageName());
		assertEquals("com.android.deskclock.AlarmClock", detect.getClassName());
	}
}
