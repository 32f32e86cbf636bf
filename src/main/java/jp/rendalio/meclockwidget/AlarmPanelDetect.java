/*
 * Works out which alarm clock activity the device has by asking PackageManager for each row of
 * clockInfo in turn, where a row holds a vendor label, a package and an activity class. A
 * successful lookup records that row's index and strings. The loop never stops early, so when
 * several rows resolve, the last one wins. If no row resolves, the fields go back to row 0 and
 * isAlarmPanel reports false. The getters return whichever row was chosen.
 */
package jp.rendalio.meclockwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AlarmPanelDetect {

	// Cleck Alarm Info
	// Vender data 0:VenderString                                1:PackageName                                     2:ClassName
	String[][] clockInfo = {{"Standard", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
			                {"HTC",      "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                            {"Nexus Froyo", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                            {"Motorola", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                            {"Sharp", "jp.co.sharp.android.timerapps", "jp.co.sharp.android.timerapps.alarm.AlarmListActivity"},
                            {"Samsung", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"}
							};

	/**
	 * Field initializers start from row 0; the constructor replaces these values only when a
	 * lookup succeeds.
	 */
	private boolean mIsAlarmPanelFlag = false;
	private int mAlarmPanelType  = 0;
	private String mVendor  = clockInfo[mAlarmPanelType][0];
	private String mPackageName  = clockInfo[mAlarmPanelType][1];
	private String mClassName  = clockInfo[mAlarmPanelType][2];

	public AlarmPanelDetect(Context arg_context){

		// support type is 6
		PackageManager packageManager = arg_context.getPackageManager();

		for (int i = 0; i < clockInfo.length; i++) {
			String vendor = clockInfo[i][0];
			String packageName = clockInfo[i][1];
			String className = clockInfo[i][2];

			try {
				ComponentName cn = new ComponentName(packageName, className);
				// getActivityInfo throws NameNotFoundException when the component is not
				// installed, which skips the assignments below; the returned info itself is not
				// kept.
				packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);

				Log.d("TEST", "Found " + vendor + " --> " + packageName + "/" + className);
				mIsAlarmPanelFlag = true;
				// If both row 0 and row 5 resolve, type ends as 5 and the getters return the
				// Samsung strings.
				mAlarmPanelType = i;

				mVendor  = vendor;
				mPackageName  = packageName;
				mClassName = className;

		    } catch (PackageManager.NameNotFoundException e) {
		        // adb shell pm list packages -f を叩いて、パッケージ名とクラス名を調べましょう
		    }
		}


		// Only reached when every row threw, so the fields match row 0 while isAlarmPanel still
		// returns false.
		if (!mIsAlarmPanelFlag){
			Log.d("TEST", "does not exists");
			// Standard is default
			mAlarmPanelType = 0;

			mVendor  = clockInfo[mAlarmPanelType][0];
			mPackageName  = clockInfo[mAlarmPanelType][1];
			mClassName = clockInfo[mAlarmPanelType][2];
		}

	}

	public Boolean isAlarmPanel(){
		return mIsAlarmPanelFlag;
	}
	public String getPackageName(){
		return mPackageName;
	}
	public String getClassName(){
		return mClassName;
	}
	public String getVendor(){
		return mVendor;
	}
	public int getType(){
		return mAlarmPanelType;
	}

}
