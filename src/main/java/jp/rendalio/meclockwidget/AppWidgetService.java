/*
 * Keeps home-screen clock widgets up to date by drawing each one as a single bitmap built from
 * skin images and pushing it to the widget through RemoteViews. onStartCommand reads the widget's
 * skin name, clock type and skin package from the "prefSkin" preferences, each keyed by
 * appWidgetId, writes them back, and calls setLayout, which applies defaults and hands off to
 * setLayout_analog or setLayout_digital. "start" and "interval" requests also arm a repeating
 * AlarmManager alarm that restarts this service with initType "interval" about once a minute. A
 * receiver registered on the first start command takes ACTION_BCAST broadcasts that apply a new
 * skin, or that stop the receiver and alarm when mSetOk is false. A tap on the widget sends
 * ACTION_BTNCLICK back here, which opens the app stored for that widget or the config panel.
 */
package jp.rendalio.meclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Many widgets pass through one service instance, so fields such as pref, mAP, am and
 * alertPendingIntent hold whatever the most recently handled widget left in them.
 */
public class AppWidgetService extends Service {

	/**
	 * Action put on the widget's tap PendingIntent; onStartCommand handles it like an interval
	 * refresh, and the draw methods launch the target app when they see it.
	 */
	private static final String ACTION_BTNCLICK = "jp.rendalio.meclockwidget.AppWidgetService.ACTION_BTNCLICK";

	/**
	 * Only action the receiver's IntentFilter accepts; the receiver checks it again before acting.
	 */
	private static final String ACTION_BCAST = "jp.rendalio.meclockwidget.AppWidgetService.BCAST";

	/**
	 * Name of the single SharedPreferences file that holds every widget's settings.
	 */
	private static final String PREF_KEY = "prefSkin";
	/**
	 * Default skin names; drawable names are built from them by adding suffixes, e.g.
	 * "analogclock01" + "_dial".
	 */
	private static final String DATA_COLORDEFAULT_ANALOG = "analogclock01";
	private static final String DATA_COLORDEFAULT_DIGITAL = "digitalclock01";
	/**
	 * Component started by a tap when no app is stored for the widget.
	 */
	private static final String CONFIG_PACKAGENAME = "jp.rendalio.meclockwidget";
	private static final String CONFIG_ACTIVITYNAME = "jp.rendalio.meclockwidget.ConfigPanelActivity";
	
	/**
	 * Key prefixes; the appWidgetId is appended to each, so widget 42 stores its skin under
	 * "text42".
	 */
	private static final String KEY_TEXT = "text";
	private static final String KEY_TEXT_MTYPE = "mtype";
	private static final String KEY_TEXT_MPACKAGE = "mpackage";

	/*extra key*/
	private static final String KEY_ID = "EXTRA_APPWIDGET_ID";
	/**
	 * Same pattern, e.g. "_is24" + 42 gives "_is24" followed by "42".
	 */
	private static final String KEY_ISANALOG = "_isAnalog";
	private static final String KEY_IS24 = "_is24";
	private static final String KEY_DATETYPE = "_dateType";

	/**
	 * Per-widget keys for the app a tap launches; all three are removed together when that package
	 * is no longer installed.
	 */
	private static final String KEY_ALARM_APPNAME = "alarmApli_appname1";
	private static final String KEY_ALARM_PACKAGENAME = "alarmApli_packageName1";
	private static final String KEY_ALARM_CLASSNAME = "alarmApli_className1";
	
	/**
	 * Set only when a repeating alarm is armed, which is why onDestroy and the receiver check it
	 * for null before cancelling.
	 */
	AlarmManager am;

	private Timer timer;

	/**
	 * Last skin name that arrived by broadcast.
	 */
	private String checkColor = "";
	private Calendar cal;
	private String clockNo = "00";
	String TAG_KEY = "Me Clock Widget Service";
	
	/**
	 * Static, so it holds the last value passed to getLayoutXml by any instance.
	 */
	private static String coldata = "";

	int _isAnalog = 1;
	int _is24 = 1;
	int _dateType = 0;
	
	/**
	 * One minute in milliseconds; it is both the repeat period of the alarm and the unit the first
	 * trigger time is rounded up to.
	 */
	private int TIMER_INTERVAL = (60 * 1000);

	Handler handler = new Handler();
	
	SharedPreferences pref;
	SharedPreferences.Editor prefEditor;
	boolean BCFlag = false;
	boolean mReceiverOn = false;
	
	/*instance id*/
	static int mID = 0;
	/**
	 * Copied from each ACTION_BCAST broadcast; false there means stop listening and cancel the
	 * alarm.
	 */
	boolean mSetOk = true;

	AlarmPanelDetect mAP;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Expects a non-null intent with an "appWidgetId" extra; loads or initialises that widget's
	 * stored settings, redraws it, and for start and interval requests re-arms its minute alarm.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG_KEY, "AddTanaka------------OnStartCommand");
		int layout = 0;
		String colorDefalut = "";
		String initiate="";
		String mType="";
		String mPackage="";

		
		// "start" comes from outside this service, "interval" from the alarm intent built below;
		// tap intents carry no initType.
		initiate = intent.getStringExtra("initType");
		
		// Normalised to empty so the equals checks below cannot be made on null.
		if (initiate == null) initiate = "";
		
		// Passed to setLayout as fromFlg: true for start requests and for requests without a
		// widget id, false for ordinary interval ticks and taps.
		Boolean intervalFlag=true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_BCAST);
		// Register once per service instance; onDestroy and the receiver's stop path both read or
		// clear this flag, and a later start command registers again after a stop.
		if(!mReceiverOn){
			registerReceiver(b_Receiver, filter);
			mReceiverOn = true;
		}

		Log.d(TAG_KEY,"mPackage1 = "+mPackage);
		// First start for a widget: the package defaults to this app, and stored values are used
		// only when a skin name already exists.
		if(initiate.equals("start")){
			Log.d(TAG_KEY,"mPackage2 = "+mPackage);
			mPackage = getPackageName();
			intervalFlag=true;
			// Records this start request's id in the static mID.
			mID=startId;
			
			/*alarm panel check*/
			mAP = new AlarmPanelDetect(getApplicationContext());
			Log.d(TAG_KEY, "Alarm panel type = "+ mAP.getVendor());

			Log.d(TAG_KEY, "Widget Start 1 ");   
			Bundle extras = intent.getExtras();
			Log.d(TAG_KEY, "Widget Start 1-1 ");
			
			if(extras != null){
				Log.d(TAG_KEY, "Widget Start 1-2 ");
				Log.d(TAG_KEY, "Widget Start 1-3 ");
			}
			Log.d(TAG_KEY,"Widget Start 2 appWidgetID="+intent.getExtras().getInt("appWidgetId"));
			// Settings are always read from the same private preferences file, keyed by the widget
			// id.
			pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
			String getPrefColor = pref.getString(KEY_TEXT + String.valueOf(intent.getExtras().getInt("appWidgetId")), "");
			Log.d(TAG_KEY, "Widget Start getPrefColor = " + getPrefColor);
			// With a stored skin, the type and package are loaded too; otherwise mType stays empty
			// and mPackage stays this app's package name.
			if(getPrefColor!=""){
				colorDefalut = getPrefColor;
				Log.d(TAG_KEY,"Widget Start 3-0 mType = "+mType);
				Log.d(TAG_KEY,"Widget Start 3-0 mPackage mPackage = "+mPackage);
				
				mType = pref.getString(KEY_TEXT_MTYPE + String.valueOf(intent.getExtras().getInt("appWidgetId")), "");
				mPackage = pref.getString(KEY_TEXT_MPACKAGE + String.valueOf(intent.getExtras().getInt("appWidgetId")), mPackage);
				
				Log.d(TAG_KEY,"Widget Start 3-1 mType = "+mType);
				Log.d(TAG_KEY,"Widget Start 3-1 mPackage mPackage = "+mPackage);
				
			}else{
				Log.d(TAG_KEY,"Widget Start 3-2 mType = "+mType);
				Log.d(TAG_KEY,"Widget Start 3-2 mPackage mPackage = "+mPackage);
			}
			/*widget Id initialize*/
			prefEditor = pref.edit();
			prefEditor.putString(KEY_TEXT + String.valueOf(intent.getExtras().getInt("appWidgetId")), colorDefalut);
			prefEditor.putString(KEY_TEXT_MTYPE + String.valueOf(intent.getExtras().getInt("appWidgetId")), mType);
			prefEditor.putString(KEY_TEXT_MPACKAGE + String.valueOf(intent.getExtras().getInt("appWidgetId")), mPackage);
			prefEditor.commit();
			// getLayoutXml ignores the skin for the choice of layout and only records it in
			// coldata.
			layout = getLayoutXml(colorDefalut);

		}else if(initiate.equals("interval") || intent.getAction().equals(ACTION_BTNCLICK)){

			// Regular tick or tap: everything is read from preferences, and an empty package stays
			// empty until setLayout fills it in.
			intervalFlag=false;

			pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
			String getPrefColor = pref.getString(KEY_TEXT + String.valueOf(intent.getExtras().getInt("appWidgetId")), "");
			
			mType = pref.getString(KEY_TEXT_MTYPE + String.valueOf(intent.getExtras().getInt("appWidgetId")), "");
			// Default here is "" rather than the own package; setLayout turns an empty package
			// into this app's package.
			mPackage = pref.getString(KEY_TEXT_MPACKAGE + String.valueOf(intent.getExtras().getInt("appWidgetId")), "");
			
			if(getPrefColor!=""){
				colorDefalut = getPrefColor;
			}
			layout = getLayoutXml(colorDefalut);
			
			/*if widget id is zero, widget id is reassign on initial*/
			if(intent.getExtras().getInt("appWidgetId")==0){

				int dbg=0;
				if(intent.getExtras()!=null){
					dbg=intent.getExtras().getInt("appWidgetId");
				}
				Log.d(TAG_KEY,"AddTanaka------------OnStartCommand:check widget id -> "+dbg);

				intervalFlag=true;
				mID=startId;
				
				/*alarm panel check*/
				mAP = new AlarmPanelDetect(getApplicationContext());

				layout = getLayoutXml(colorDefalut);

			}
		}

		// Shared path for start, interval and tap requests: it normalises the per-widget flags and
		// then draws.
		if(initiate.equals("start") || initiate.equals("interval") || intent.getAction().equals(ACTION_BTNCLICK)){
			int appWidgetID = intent.getExtras().getInt("appWidgetId");
			Boolean isAnalog = true;

			/*preference id in each clock varid filed*/
			Boolean is24 = false;
			int dateType = 0;

			// Only the exact string "analog" counts as analog; an empty type or "digital" stores
			// false here, and setLayout may change that afterwards.
			if(mType.equals("analog")){
				isAnalog = true;
			}else{
				isAnalog = false;
			}

			// When unset, the defaults are 24-hour time and date format 0; writing them back makes
			// them explicit for the draw methods.
			is24 = pref.getBoolean(KEY_IS24 + appWidgetID, true);
			dateType = pref.getInt(KEY_DATETYPE + appWidgetID, 0);

			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(KEY_ISANALOG + appWidgetID, isAnalog);
			edit.putBoolean(KEY_IS24 + appWidgetID, is24);
			edit.putInt(KEY_DATETYPE + appWidgetID, dateType);
			// Single key without a suffix, holding the id of the last widget processed.
			edit.putInt(KEY_ID, appWidgetID);
			edit.commit();

			Log.v("Button","isActionSet "+KEY_ALARM_PACKAGENAME+""+appWidgetID+"="+pref.getString(KEY_ALARM_PACKAGENAME+""+appWidgetID, ""));
			Log.v("Button","isActionSet "+KEY_ALARM_CLASSNAME+""+appWidgetID+"="+pref.getString(KEY_ALARM_CLASSNAME+""+appWidgetID, ""));
			

			// Fallback in case neither branch above picked a layout.
			if(layout==0) layout = getLayoutXml(colorDefalut);
			setLayout(intent, layout, intervalFlag, colorDefalut, mType, mPackage);

			// Taps redraw but do not re-arm the alarm.
			if(initiate.equals("start") || initiate.equals("interval")){
				/* timer re-set */
		        Intent intenttst = new Intent(this, AppWidgetService.class);
		        intenttst.putExtra("initType", "interval");
		        intenttst.putExtra("appWidgetId", intent.getExtras().getInt("appWidgetId"));
				intenttst.putExtra("layout", layout);			
				intenttst.putExtra("mType", mType);
				intenttst.putExtra("mPackage", mPackage);

				/* create dummy intent to make a unique pending intent for each widget */
				String type = "dummy"+intent.getExtras().getInt("appWidgetId");
				intenttst.setType(type);

				alertPendingIntent = PendingIntent.getService(this, intent.getExtras().getInt("appWidgetId"), intenttst, PendingIntent.FLAG_UPDATE_CURRENT);
				am = (AlarmManager)getSystemService(ALARM_SERVICE);
				/* first trigger at the start of the next minute, then repeat every minute */
				long it = System.currentTimeMillis();
				long nt = (((it + TIMER_INTERVAL)/TIMER_INTERVAL)*TIMER_INTERVAL);
				// Inexact RTC alarm: the system may shift delivery and it does not wake the
				// device. Re-arming with an equal PendingIntent replaces that widget's earlier
				// alarm.
				am.setInexactRepeating(AlarmManager.RTC,nt,TIMER_INTERVAL,alertPendingIntent);
			}
		}
		// Asks the system to recreate the service after it is killed, with the compatibility
		// behaviour for pending intents.
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Check installed package
	 * @param pkg name of the package
	 * @return return true if the package exists.
	 */
	public boolean isPackageInstalled(String pkg)
	{

		//check skin package is installed
		if(!pkg.equals(getPackageName()) )
		{
			// This app's own package always counts as installed; any other package counts only if
			// it has an activity for ACTION_MAIN with CATEGORY_INFO, found by comparing each
			// match's package name.
			Intent skin = new Intent(Intent.ACTION_MAIN, null);
			skin.addCategory(Intent.CATEGORY_INFO);
			PackageManager pManager = getPackageManager();
			List<ResolveInfo> appList = pManager.queryIntentActivities(skin, 0);
			Log.d(TAG_KEY,"appInfoList.size() = "+ appList.size());
			String[] on;

			for (ResolveInfo ai : appList) {
				String n = ai.loadLabel(pManager).toString() != null?
						ai.loadLabel(pManager).toString():
						"noname";
				on = new String[]{
						ai.activityInfo.applicationInfo.packageName,
						n,
						ai.activityInfo.name};
				Log.d(TAG_KEY,"**packageName = "+ on[0]);
				// Only the package name in on[0] is compared; the label and activity name are only
				// built alongside it.
				if(on[0].equals(pkg)) {
					Log.d(TAG_KEY," * package = "+ on[0]);
					return true;// package is exist.
				}
			}
		}
		else
		{
			return  true;
		}
		return false;
	}

	/*
	 * Notes: After receiving this parameter, it must set clock parameter specify by selected time. 
	 */
	public void setLayout(Intent intent, int layout, boolean fromFlg, String colorDefalut, String mType, String mPackage){

		/*widgetiD*/
		int appWidgetID = intent.getExtras().getInt("appWidgetId");
		// Fills in defaults: with package, type and skin all empty, the widget becomes this app's
		// package, "analog" and "analogclock01".
		if(mPackage.equals("")){
			mPackage = getPackageName();
			if(mType.equals("")){
				mType = "analog";
				colorDefalut = DATA_COLORDEFAULT_ANALOG;
			}
		}
		// An empty skin with any package falls back to the built-in analog skin in this app's
		// package, even when the type was digital.
		if(colorDefalut.equals("")){
			mType = "analog";
			colorDefalut = DATA_COLORDEFAULT_ANALOG;
			mPackage = getPackageName();
		}

		Boolean isAnalog = true;

		if(mType.equals("analog")){
			isAnalog = true;
		}else{
			isAnalog = false;
		}

		// Stores the type again after the defaults above, so a widget whose type was empty is now
		// recorded as analog.
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(KEY_ISANALOG + appWidgetID, isAnalog);
		edit.commit();

		// When the skin package cannot be found, the type is kept but the skin becomes the
		// built-in default for that type.
		if(!isPackageInstalled(mPackage)){
			Log.d(TAG_KEY,"setLayout NO SKIN DATA "+mPackage+", "+colorDefalut);
			mPackage = getPackageName();
			colorDefalut = mType.equals("analog")?
					DATA_COLORDEFAULT_ANALOG:
					DATA_COLORDEFAULT_DIGITAL;
		}

		// A type other than "analog" or "digital" draws nothing and leaves the widget unchanged.
		if(mType.equals("analog")){
			Log.d(TAG_KEY,"setLayout ANALOG***************");
			setLayout_analog(intent, layout, fromFlg, colorDefalut, mType,mPackage);
		}else if(mType.equals("digital")){
			Log.d(TAG_KEY,"setLayout DIGITAL**************");
			setLayout_digital(intent, layout, fromFlg, colorDefalut, mType, mPackage);
		}else{
			Log.d(TAG_KEY,"setLayout NONE*****************");
		}
	}

	public void setLayout_analog(Intent intent, int layout, boolean fromFlg, String colorDefalut, String mType, String mPackage){
		Date dt = new Date();

		/*get clock time*/
		Calendar clender = Calendar.getInstance();
		clender.setTime(dt);
		int caly = clender.get(Calendar.YEAR);
		int calmonth = clender.get(Calendar.DAY_OF_MONTH);
		int calday = clender.get(Calendar.DAY_OF_MONTH);
		int calweek = clender.get(Calendar.DAY_OF_WEEK);
		int calhh = clender.get(Calendar.HOUR_OF_DAY);
		int calmm = clender.get(Calendar.MINUTE);

		/*widgetiD*/
		int appWidgetID = intent.getExtras().getInt("appWidgetId");


		/*preference id in each clock varid filed*/
		pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		Boolean is24 = false;
		int dateType = 0;
		is24 = pref.getBoolean(KEY_IS24 + appWidgetID, true);
		dateType = pref.getInt(KEY_DATETYPE + appWidgetID, 0);
		Log.d(TAG_KEY," is24 = "+is24 );
		Log.d(TAG_KEY," dateType = "+dateType );

		// The integer divisions are exact, so unitMinute is 6 and unitHour is 30 degrees. At 10:30
		// the minute hand is at 6*30 = 180 and the hour hand at 30*10 + 30*0.5 = 315.
		Float unitMinute = (float) (360 / 60);
		Float unitHour = (float) (360 / 12);
		Float angle_min = unitMinute * calmm;

		Float angle_hour = unitHour * (calhh % 12) +  calmm * (unitHour / 60 );

		Log.d(TAG_KEY,"setLayout time "+calhh%12+":"+calmm+"    angle_min = "+angle_min+"   angle_hour = "+angle_hour);

		// inScaled false keeps the decoded images at their pixel size whatever the screen density,
		// which the fixed pixel coordinates below depend on.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;


		// Update Widget.
		RemoteViews view = new RemoteViews(getPackageName(), layout);
		int resId=0;

		/*set default skin*/
		if(colorDefalut == ""){
			colorDefalut = DATA_COLORDEFAULT_ANALOG;
		}

		int imageW=0;
		int imageH=0;
		Bitmap bmp;

		/*********************************************************************************************************************************************************************/

		Log.d(TAG_KEY,"getExtras = "+intent.getExtras().getInt("appWidgetId"));
		// Tap intent: it shares the widget id as request code with the alarm intent, but has an
		// action and no type, so neither PendingIntent replaces the other.
		Intent newintent = new Intent(this, AppWidgetService.class);
		newintent.setAction(ACTION_BTNCLICK);
		newintent.putExtra("appWidgetId",intent.getExtras().getInt("appWidgetId"));
		
		newintent.putExtra("mType", mType);
		newintent.putExtra("mPackage", mPackage);
		newintent.putExtra("layout", layout);
		
		
		PendingIntent pending = PendingIntent.getService(this, intent.getExtras().getInt("appWidgetId"), newintent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.analogClock_dial, pending);

		/* tapped: start the selected app or the config panel */
		if (ACTION_BTNCLICK.equals(intent.getAction())) {
			startDialogActivity1(view, intent,intent.getExtras().getInt("appWidgetId"));
		}

		Log.d(TAG_KEY,"***mPackage = "+mPackage);

		/*********************************************************************************************************************************************************************/
		/*draw : background*/

		//fixed size each clock type
		imageW=288;
		imageH=288;

		Rect src_iv=new Rect(0, 0, imageW, imageH);
		Rect dst_iv=new Rect(0, 0, imageW, imageH);
		Log.d(TAG_KEY, "createBitmap baseBitmap and canvas 1");
		Bitmap baseBitmap=Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_8888);
		Canvas canvasGousei=new Canvas(baseBitmap);
		Log.d(TAG_KEY, "createBitmap baseBitmap and canvas 2");
		String imagename = colorDefalut+"_dial";
		Log.d(TAG_KEY,"canvasGousei 1 ");

		// Images are found by name in the skin package's drawables, e.g. "analogclock01_dial"; the
		// same Resources object is reused for the hands and centre.
		resId = getIdFromPackage(mPackage,imagename);
		Resources ResO = getResourcesFromPackage(mPackage);
		
		bmp = BitmapFactory.decodeResource(ResO, resId , options);

		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);


		/* skin version */
		String skinVer = "";
		float _skinVer = 0;
		
		PackageManager pm = getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(mPackage, 0);
			skinVer = pInfo.versionName;
			_skinVer = (float)Double.parseDouble(skinVer);
		} catch (PackageManager.NameNotFoundException | NumberFormatException | NullPointerException e) {
		}
		Log.d(TAG_KEY,mPackage+"  versionName = "+skinVer+", versionNumber = "+_skinVer);

		/*********************************************************************************************************************************************************************/
		/*draw : hour hand*/

		imagename = colorDefalut+"_hour";
		Log.d(TAG_KEY,"canvasGousei 1 ");
		resId = getIdFromPackage(mPackage,imagename);

		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		// The hand is rotated about its centre and drawn from the top-left, so it lines up with
		// the dial only when hand images are the dial's size with the pivot at their centre.
		bmp = createTimeHand(bmp,angle_hour);


		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		/*********************************************************************************************************************************************************************/
		/*draw : minute hand*/

		imagename = colorDefalut+"_minute";
		Log.d(TAG_KEY,"canvasGousei 1 ");
		resId = getIdFromPackage(mPackage,imagename);

		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		bmp = createTimeHand(bmp,angle_min);

		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		/*********************************************************************************************************************************************************************/
		/*draw : center of hands*/

		imagename = colorDefalut+"_center";
		Log.d(TAG_KEY,"canvasGousei 1 ");
		resId = getIdFromPackage(mPackage,imagename);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);


		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		/*********************************************************************************************************************************************************************/

		/*widget's image set*/
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// The image goes through a private PNG file and is read back; every widget and both clock
		// types share this one file name, so each redraw overwrites it.
		String FILE = "clock.png";


		saveBitmapToPng(FILE,baseBitmap);
		
		Bitmap b= loadPngToBitmap(FILE);

		view.setImageViewBitmap(R.id.analogClock_dial, b);
		// updateAppWidget replaces that widget's whole view, click intent included, which is why
		// the click intent is set again on every redraw.
		appWidgetManager.updateAppWidget(intent.getExtras().getInt("appWidgetId"), view);


		/*********************************************************************************************************************************************************************/

		Log.d(TAG_KEY,"ANALOGCLOCK ----> ");
	}
	
	/**
	 * PNG is lossless, so the quality value 100 has no effect. On IOException the error is logged
	 * and the method returns normally.
	 */
	public void saveBitmapToPng(String file,Bitmap bmp){
		OutputStream out;
		try
		{			
			out = openFileOutput(file,MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
	        out.close();
		} catch (IOException e) {
			e.printStackTrace();
		
			Log.d(TAG_KEY,"saveBitmapToPng ERROR "+file);	
		}
	}
	/**
	 * Returns null when the file cannot be opened or read.
	 */
	public Bitmap loadPngToBitmap(String file){
		Bitmap ret = null;
		InputStream in;
		
		try
		{
			in = openFileInput(file);
			ret = BitmapFactory.decodeStream(in);
			in.close();
	        
		} catch (IOException e) {
			e.printStackTrace();
		
			Log.d(TAG_KEY,"loadPngToBitmap ERROR "+file);	
		}
		return ret; 	
	}
	
	/**
	 * Falls back to this app's own resources when no context can be created for the package.
	 */
	public Resources getResourcesFromPackage(String packageName){
		Context cI =null;
		Resources ResO = getResources();
		try {
			Log.d(TAG_KEY,"getResourcesFromPackage 01 package="+packageName);
			cI = createPackageContext(packageName,CONTEXT_IGNORE_SECURITY);
			ResO = cI.getResources();
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG_KEY,"getResourcesFromPackage ERROR package="+packageName);	
		}
		return ResO;
	}
	
	/**
	 * Returns -1 when the package cannot be found, or the result of getIdentifier, which is 0 when
	 * no drawable has that name. The skin's "app_name" string is read only for the log.
	 */
	public int getIdFromPackage(String packageName, String imageName){
		int ret = -1;
		Context cI =null;
		Resources ResO = getResources();
		try {
			cI = createPackageContext(packageName,CONTEXT_IGNORE_SECURITY);
			
			ResO = getResourcesFromPackage(packageName);
			String appName = ResO.getString(ResO.getIdentifier("app_name", "string", packageName));
			Log.d(TAG_KEY,"getIdFromPackage 1 "+appName);
			ret = ResO.getIdentifier(imageName, "drawable", packageName);
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG_KEY,"getIdFromPackage ERROR package="+packageName+", name="+imageName);	
		}

		return ret;
	}
	
	/**
	 * alertPendingIntent holds only the PendingIntent of the most recently armed widget, so that
	 * is the alarm cancelled here.
	 */
	@Override
	public void onDestroy() {
		if(am != null) am.cancel(alertPendingIntent);
		if(mReceiverOn) unregisterReceiver(b_Receiver);
		super.onDestroy();
	}

	/**
	 * Draws "HH:MM" from per-character images on a 288x168 canvas, with the date on the row below
	 * in one of three orders chosen by the widget's dateType.
	 */
	public void setLayout_digital(Intent intent, int layout, boolean fromFlg, String colorDefalut, String mType, String mPackage){
		int imageW;
		int imageH;
		Bitmap bmp;
		int posX=0;
		int posY=0;

		/*Bitmap Option -- Avoiding Scaled as a Android SRC file*/
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;

		/*widgetiD*/
		int appWidgetID = intent.getExtras().getInt("appWidgetId");

		/*preference id in each clock varid filed*/
		pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		Boolean is24 = false;
		int dateType = 0;
		is24 = pref.getBoolean(KEY_IS24 + appWidgetID, true);
		dateType = pref.getInt(KEY_DATETYPE + appWidgetID, 0);
		Log.d(TAG_KEY," is24 = "+is24 );
		Log.d(TAG_KEY," dateType = "+dateType );


		Date dt = new Date();
		int resId=0;
		// Update Widget.
		RemoteViews view = new RemoteViews(getPackageName(), layout);

		/*set default skin*/
		if(colorDefalut == ""){
			colorDefalut = DATA_COLORDEFAULT_DIGITAL;
		}

		/*********************************************************************************************************************************************************************/

		Intent newintent = new Intent(this, AppWidgetService.class);
		newintent.setAction(ACTION_BTNCLICK);
		newintent.putExtra("appWidgetId",intent.getExtras().getInt("appWidgetId"));

		newintent.putExtra("mType", mType);
		newintent.putExtra("mPackage", mPackage);
		newintent.putExtra("layout", layout);

		PendingIntent pending = PendingIntent.getService(this, intent.getExtras().getInt("appWidgetId"), newintent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.analogClock_dial, pending);

		/* tapped: start the selected app or the config panel */
		if (ACTION_BTNCLICK.equals(intent.getAction())) {
			startDialogActivity1(view, intent,intent.getExtras().getInt("appWidgetId"));
		}


		Log.d(TAG_KEY,"***mPackage = "+mPackage);

		/*********************************************************************************************************************************************************************/
		/*draw : background */
		//Set fixed size
		imageW=288;
		imageH=168;


		Rect src_iv=new Rect(0, 0, imageW, imageH);
		Rect dst_iv=new Rect(0, 0, imageW, imageH);
		Log.d(TAG_KEY, "createBitmap baseBitmap and canvas 1");
		Bitmap baseBitmap=Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_8888);
		Canvas canvasGousei=new Canvas(baseBitmap);
		Log.d(TAG_KEY, "createBitmap baseBitmap and canvas 2");

		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);

		String showYear = String.valueOf(cal.get(Calendar.YEAR));
		String showMonth= String.valueOf(cal.get(Calendar.MONTH)+1);
		String showDay = String.valueOf(cal.get(Calendar.DATE));
		String showWeek = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
		String showHH="";
		String showMM="";

		/* skin version */
		String skinVer = "";
		float _skinVer = 0;
		
		PackageManager pm = getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(mPackage, 0);
			skinVer = pInfo.versionName;
			_skinVer = (float)Double.parseDouble(skinVer);
		} catch (PackageManager.NameNotFoundException | NumberFormatException | NullPointerException e) {
		} 
		Log.d(TAG_KEY,mPackage+"  versionName = "+skinVer+", versionNumber = "+_skinVer);

		// In 12-hour mode Calendar.HOUR runs 0–11 and 0 is shown as 12, so 00:05 becomes "12" with
		// "am". In 24-hour mode the marker name is "24".
		String showAMPM = "24";
		showHH = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if(is24 == false){
			//AM or PM
			showHH = String.valueOf(cal.get(Calendar.HOUR));
			if(showHH.equals("0")){
				showHH="12";
			}
			showAMPM = "am";
			if(cal.get(Calendar.AM_PM)==Calendar.PM){
				showAMPM = "pm";
			}
		}

		showMM = String.valueOf(cal.get(Calendar.MINUTE));

		// One-digit values are padded, so 7:05 becomes "07:05"; the text is then always five
		// characters, and indices 0, 1, 3 and 4 pick out the digits.
		if(showHH.length() <= 1) showHH = "0"+showHH;
		if(showMM.length() <= 1) showMM = "0"+showMM;
		String showTimeText = showHH+":"+showMM;

		Log.d(TAG_KEY,"DIGICLOCK ----> "+showYear+"/"+showMonth+"/"+showDay+" "+showHH+":"+showMM);
		String BASEIMAGE = "";

		/*draw : digital clock background*/

		BASEIMAGE = colorDefalut+"_back";
		Log.d(TAG_KEY,"DIGICLOCK ----> BASEIMAGE = "+mPackage+", "+BASEIMAGE);

		Resources ResO = getResourcesFromPackage(mPackage);
		
		resId = getIdFromPackage(mPackage,BASEIMAGE);
		Log.d(TAG_KEY,"resId = "+resId);

		bmp = BitmapFactory.decodeResource(ResO, resId , options);

		//to Canvas for digital clock
		src_iv=new Rect(0, 0, imageW, imageH);
		dst_iv=new Rect(0, 0, imageW, imageH);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		//Origin
		posX=0;
		posY=0;

		/*********************************************************************************************************************************************************************/
		/*draw: 時間の表示 HHMM*/
		//時(10)
		String FILE = colorDefalut+"_"+showTimeText.substring(0,1);
		Log.d(TAG_KEY,"DIGICLOCK ----> BASEIMAGE = "+mPackage+", "+FILE);
		resId =  getIdFromPackage(mPackage, FILE);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);
		int hourTensWidth = bmp.getWidth();

		//AM or PM
		if(_skinVer >= 2) {
			posX = 0;
			posY = 0;
			FILE = colorDefalut + "_" + showAMPM;
			Log.d(TAG_KEY, "DIGICLOCK ----> BASEIMAGE = " + mPackage + ", " + FILE);
			resId = getIdFromPackage(mPackage, FILE);
			bmp = BitmapFactory.decodeResource(ResO, resId, options);
			src_iv = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			dst_iv = new Rect(posX, posY, bmp.getWidth() + posX, bmp.getHeight() + posY);
			canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);
		}

		//時一の位
		posX=hourTensWidth+0;
		posY=0;
		FILE = colorDefalut+"_"+showTimeText.substring(1,2);
		resId =  getIdFromPackage(mPackage,FILE);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		//時と分の区切りコロン
		posX+=bmp.getWidth();
		posY=0;
		FILE = colorDefalut+"_colon";
		resId =  getIdFromPackage(mPackage,FILE);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		//分の１０の位
		posX+=bmp.getWidth();
		posY=0;
		FILE = colorDefalut+"_"+showTimeText.substring(3,4);
		resId =  getIdFromPackage(mPackage,FILE);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		//分の一の位
		posX+=bmp.getWidth();
		posY=0;
		FILE = colorDefalut+"_"+showTimeText.substring(4,5);
		resId =  getIdFromPackage(mPackage,FILE);
		bmp = BitmapFactory.decodeResource(ResO, resId , options);
		src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
		canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

		/*********************************************************************************************************************************************************************/
		/*draw: 日付の表示*/
		String format = "";
		// Each row is one date order: 0 gives year/month/day then weekday, 1 gives weekday then
		// day/month/year, 2 gives weekday then month/day/year. dateType picks the row.
		String[][] dateformat = {
				{"y", "s0", "m", "s1", "d", "dd"},
				{"dd", "d", "s0", "m", "s1", "y"},
				{"dd",  "m", "s0", "d", "s1", "y"},};


		//日付は時刻の下に表示させる
		posY+=bmp.getHeight();
		for(int i=0;i<dateformat[dateType].length;i++){

			if(dateformat[dateType][i].equals("y")){
				format += showYear;

				// The first item starts at x = 0; every later one starts after the width of the
				// previous image drawn.
				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				// Each of the four year digits uses its own image, named like "<skin>_date_2".
				FILE = colorDefalut+"_date_"+showYear.substring(0,1);
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

				posX+=bmp.getWidth();
				FILE = colorDefalut+"_date_"+showYear.substring(1,2);
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

				posX+=bmp.getWidth();
				FILE = colorDefalut+"_date_"+showYear.substring(2,3);
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

				posX+=bmp.getWidth();
				FILE = colorDefalut+"_date_"+showYear.substring(3,4);
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}else if(dateformat[dateType][i].equals("s0")){
				format += "/";

				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				FILE = colorDefalut+"_date_slash";				//SLASH
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}else if(dateformat[dateType][i].equals("m")){
				format += showMonth;

				// The month is Calendar.MONTH + 1, so 1–12; March gives s1 "0" and s2 "3", so two
				// images are always drawn.
				String s1="0", s2 ="0";
				if(showMonth.length() > 1){
					s1=showMonth.substring(0, 1);
					s2=showMonth.substring(1, 2);
				}else{
					s2 =showMonth.substring(0, 1);
				}

				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				FILE = colorDefalut+"_date_"+s1;								//MONTH
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

				posX+=bmp.getWidth();												//MONTH
				FILE = colorDefalut+"_date_"+s2;								//MONTH
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}else if(dateformat[dateType][i].equals("s1")){
				format += "/";

				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				FILE = colorDefalut+"_date_slash";				//SLASH
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}else if(dateformat[dateType][i].equals("d")){
				format += showDay;

				// Same padding as the month: day 9 draws "0" and then "9".
				String s1="0",s2 ="0";

				if(showDay.length() > 1){
					s1=showDay.substring(0, 1);
					s2=showDay.substring(1, 2);
				}else{
					s2 =showDay.substring(0, 1);
				}

				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				FILE = colorDefalut+"_date_"+s1;					//DAY
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

				posX+=bmp.getWidth();
				FILE = colorDefalut+"_date_"+s2;					//DAY
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}else if(dateformat[dateType][i].equals("dd")){
				format += showWeek;

				if(i==0) posX=0;
				else posX+=bmp.getWidth();

				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the image names run from
				// "<skin>_day_1" to "<skin>_day_7".
				FILE = colorDefalut+"_day_"+showWeek;				//WEEK
				resId =  getIdFromPackage(mPackage,FILE);
				bmp = BitmapFactory.decodeResource(ResO, resId , options);
				src_iv=new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dst_iv=new Rect(posX, posY, bmp.getWidth()+posX, bmp.getHeight()+posY);
				canvasGousei.drawBitmap(bmp, src_iv, dst_iv, null);

			}
		}

		/*********************************************************************************************************************************************************************/
		Log.d(TAG_KEY,"++format = "+format);

		/*widget's image set*/
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		
		
		String file = "clock.png";
		
		saveBitmapToPng(file,baseBitmap);
		
		Bitmap b= loadPngToBitmap(file);
		view.setImageViewBitmap(R.id.analogClock_dial, b);
		appWidgetManager.updateAppWidget(intent.getExtras().getInt("appWidgetId"), view);


		/*********************************************************************************************************************************************************************/
	}

	/**
	 * Rotating with a matrix makes the bitmap larger; cropping the centre brings it back to its
	 * original size. A 100x100 image turned 45 degrees grows to about 141x141 and is cut from
	 * offset 20,20.
	 */
	public Bitmap createTimeHand(Bitmap bitmap, Float angle0){
		Bitmap rotated = null;
		Bitmap rotateBmp = null;

		int width0 = bitmap.getWidth();
		int height0 = bitmap.getHeight();

		Log.d(TAG_KEY, "createTimeHand1 w="+width0+", h="+height0);

		Matrix m = new Matrix();
		m.postRotate(angle0);

		rotated = Bitmap.createBitmap (bitmap, 0, 0, width0, height0, m, true);

		int width1 = rotated.getWidth();
		int height1 = rotated.getHeight();
		Log.d(TAG_KEY, "createTimeHand2 w="+width1+", h="+height1);
		// crop the rotated bitmap back to the original size around its center
		rotateBmp = Bitmap.createBitmap(rotated, (width1-width0)/2, (height1 - height0)/2, width0, height0);	

		return rotateBmp;
	}

	/**
	 * "none" marks a missing value; returns true only when both the package and class names are
	 * stored for this widget.
	 */
	private Boolean isActionSet(int key) {
		Boolean ret=true;
		pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        String alarmApli_packageName1 = pref.getString(KEY_ALARM_PACKAGENAME+key, "none");
        String alarmApli_className1 = pref.getString(KEY_ALARM_CLASSNAME+key, "none");

        Log.v(TAG_KEY, "isActionSet "+KEY_ALARM_PACKAGENAME+key+"=."+alarmApli_packageName1+".");
        Log.v(TAG_KEY, "isActionSet "+KEY_ALARM_CLASSNAME+key+"=."+alarmApli_className1+".");

        if (alarmApli_packageName1.equals("none") || alarmApli_className1.equals("none")) ret = false;

		return ret;
	}

	/* start the app set for this widget, or the config panel if none is set */
	public void startDialogActivity1(RemoteViews views, Intent intent, int setAppWidgetId ) {
		Log.v(TAG_KEY, "startDialogActivity1");
		pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		String alarmApli_packageName1="", alarmApli_className1="";
		
		int key = setAppWidgetId;

        Intent intent0 = new Intent();
        intent0.addCategory(Intent.CATEGORY_LAUNCHER);
        intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
		// With an app stored, it is started only if its package is still among the installed
		// applications; otherwise all three stored keys are removed, so the next tap opens the
		// config panel.
		if(isActionSet(key)){
			alarmApli_packageName1 = pref.getString(KEY_ALARM_PACKAGENAME+key, "");
			alarmApli_className1 = pref.getString(KEY_ALARM_CLASSNAME+key, "");
        
	        Log.v(TAG_KEY, "set intent package="+alarmApli_packageName1+", className="+alarmApli_className1);

	        List<ApplicationInfo> myAppinfo;
	        PackageManager pm = this.getPackageManager();
	        myAppinfo = pm.getInstalledApplications(0);
	        Boolean installed = false;

	        for (ApplicationInfo app : myAppinfo) {
	            String mPackageName = app.packageName;
	            if (mPackageName.equals(pref.getString(KEY_ALARM_PACKAGENAME+key, ""))) {
	            	installed=true;
	            }
	        }
	       
	        if(installed){
		        String alarmApli_className;
		        alarmApli_className = pref.getString(KEY_ALARM_CLASSNAME+key, "");
		        intent0.setClassName(pref.getString(KEY_ALARM_PACKAGENAME+key, ""),alarmApli_className);
		        intent0.setAction(Intent.ACTION_MAIN);
				// FLAG_ACTIVITY_NEW_TASK, set above, is needed to start an activity from a service
				// context.
				startActivity(intent0);        	
	        }else{
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(KEY_ALARM_APPNAME+key);
				edit.remove(KEY_ALARM_PACKAGENAME+key);
				edit.remove(KEY_ALARM_CLASSNAME+key);
				edit.commit();
	        }
			
		}else{
			Log.v(TAG_KEY, "Config Panel");
			intent0.setClassName(CONFIG_PACKAGENAME, CONFIG_ACTIVITYNAME);
			/* Set appWidgetId */
	        intent0.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
	        intent0.setAction(Intent.ACTION_MAIN);
			startActivity(intent0);        	
		}
	}

	/*
	 * get set apli and start apli
	 */
	public void startDialogActivity(RemoteViews views, Intent intent) {
		Intent intent0 = new Intent();
        intent0.addCategory(Intent.CATEGORY_LAUNCHER);
        intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        String alarmApli_packageName1;
        String className;

        alarmApli_packageName1 = pref.getString(KEY_ALARM_PACKAGENAME+""+intent.getExtras().getInt("appWidgetId"), "");
        className = pref.getString(KEY_ALARM_CLASSNAME+""+intent.getExtras().getInt("appWidgetId"), "");
        
        Log.d(TAG_KEY,"startDialogActivity 1 packageName="+alarmApli_packageName1+", className="+className );

        // An app counts as set only when both stored names are non-empty; otherwise SetAlarmApli
        // is opened so one can be chosen.
        Boolean isActionSet = false;
        if(alarmApli_packageName1!="" && className!=""){
        	isActionSet=true;
        }
                
        if(isActionSet){
        	intent0.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
        	intent0.setAction(Intent.ACTION_MAIN);
        	intent0.setClassName(alarmApli_packageName1, className);
        }else{
        	intent0.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
        	intent0.setAction(Intent.ACTION_MAIN);
        	intent0.setClass(this, SetAlarmApli.class);
        }
        startActivity(intent0);
	}

	/* set layout xml by stored color data.  */
	public int getLayoutXml(String dataid){
		Log.d(TAG_KEY, "getLayoutXml = "+dataid);
		int layout = R.layout.appwidget_analogclock01;

		coldata = dataid;

		return layout;
	}

	/**
	 * Overwritten every time a widget's alarm is armed.
	 */
	PendingIntent alertPendingIntent;
	public BroadcastReceiver b_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG_KEY, "widget onReceive");  
			
			if(intent.getAction().equals(ACTION_BCAST)){
				Bundle bundle = intent.getExtras();
				// A missing "mSetOk" extra reads as false, so such a broadcast stops the receiver
				// and cancels the alarm.
				mSetOk	=	intent.getBooleanExtra("mSetOk", false);

				/*skin param*/
				Boolean mTypeAnalog = intent.getBooleanExtra("mTypeAnalog", true);
		        String mPackage = intent.getStringExtra("mPackage");
				
				Log.d(TAG_KEY, "widget onReceive mSetOk="+mSetOk);
				Log.d(TAG_KEY, "                 mPackage="+mPackage);
				String mType="";
				if(mTypeAnalog){
					mType="analog";
				}else{
					mType="digital";
				}
					/*intent exit subroutine*/
				if(mSetOk == false){
					Log.d(TAG_KEY, "onReceive onDestroy");
					unregisterReceiver(b_Receiver);
					mReceiverOn = false;
					if(am != null) am.cancel(alertPendingIntent);
					bundle = null;
				}
	
				if (bundle == null) {
					Log.i(this.getClass().getSimpleName(), "Bundle is Null ");
				} else {
					String seletedColor = bundle.getString("seletedColor");
					
					// Redraws first and then saves the skin, type and package, so later interval
					// ticks draw with the new skin. pref was set by onStartCommand before this
					// receiver could be registered.
					setClockColor(intent, seletedColor, mType, mPackage);
					checkColor.equals(seletedColor);
					
					checkColor = seletedColor;
				
					prefEditor = pref.edit();
					prefEditor.putString(KEY_TEXT+String.valueOf(intent.getExtras().getInt("appWidgetId")), seletedColor);
					prefEditor.putString(KEY_TEXT_MTYPE+String.valueOf(intent.getExtras().getInt("appWidgetId")), mType);
					prefEditor.putString(KEY_TEXT_MPACKAGE+String.valueOf(intent.getExtras().getInt("appWidgetId")), mPackage);
					prefEditor.commit();
					BCFlag = true;
				}
			}
		}

		// Passes fromFlg true and sends the widget straight through setLayout's default and
		// fallback rules.
		void setClockColor(Intent intent,String color, String mType, String mPackage) {
			Log.d(TAG_KEY, "setClockColor=" + color);
			
			int layout = getLayoutXml(color);
		    setLayout(intent,layout,true, color, mType, mPackage);

		}
	};

}
