/*
 * Lets the user configure one clock widget, identified by the EXTRA_APPWIDGET_ID extra of the
 * launching intent, and stores its settings in the private "prefSkin" file under base keys with
 * that id appended. The screen's checkbox and list save under their own keys; a preference
 * listener, registered between onResume and onPause, copies each change into the id-suffixed keys
 * and refreshes the summaries. Tapping the action entry opens a dialog that LoadAppsTask fills
 * with launcher apps, and picking a row saves that app's name, package and class. On every onStop,
 * the widget's settings are broadcast on ACTION_BCAST and also set as the activity result.
 */
package jp.rendalio.meclockwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ResolveInfo.DisplayNameComparator;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configuration screen for a widget instance.
 */
public class ConfigPanelActivity extends PreferenceActivity {

	// key
	String TAG_KEY = "ConfigPanelActivity";

	// AppWidgetService BroadCast for Update Widget
	private static final String ACTION_BCAST = "jp.rendalio.meclockwidget.AppWidgetService.BCAST";
	// Text
	private static final String KEY_TEXT = "text";
	private static final String KEY_TEXT_MPACKAGE = "mpackage";
	private static final String KEY_TEXT_MTYPE = "mtype";
	/**
	 * Name of the private preference file that holds the settings of every widget, told apart by
	 * the id suffix on each key.
	 */
	private static final String PREF_KEY = "prefSkin";
	/**
	 * The three alarm keys hold the name, the package and the class of the chosen app, and they
	 * are always written together.
	 */
	private static final String KEY_ALARM_PACKAGENAME = "alarmApli_packageName1";
	private static final String KEY_ALARM_CLASSNAME = "alarmApli_className1";
	private static final String KEY_ALARM_APPNAME = "alarmApli_appname1";
	/**
	 * These are suffixed with the widget id, so widget 42 uses "_dateType42", "_is2442" and
	 * "_isAnalog42".
	 */
	private static final String KEY_DATETYPE = "_dateType";
	private static final String KEY_IS24 = "_is24";
	private static final String KEY_ISANALOG = "_isAnalog";
	/**
	 * The "prefSkin" file, opened in onCreate; every later per-widget read and write goes through
	 * it.
	 */
	SharedPreferences sharedpref;
	/**
	 * Set by onCreateDialog; the task and the item listener look up views in it, so it has to
	 * exist before they run.
	 */
	Dialog _dlg;
	Preference _pref;
	AlertDialog.Builder builder;

	/**
	 * Launcher activities queried in onCreate; LoadAppsTask sorts this list in place by display
	 * name before it builds rows.
	 */
	private List<ResolveInfo> appInfoList;
	LoadAppsTask loadAppsTask;

	/**
	 * One {name, package, class} entry per chooser row, with index 0 as the none entry;
	 * onItemClick reads it by the clicked row's position.
	 */
	ArrayList<String[]> alarm_apli_list = new ArrayList<String[]>();
	CustomAdapter customAdapater1;
	List<CustomData> objects1 = new ArrayList<CustomData>();



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // display screen
		addPreferencesFromResource(R.xml.configpanel);

		// get SharePreferenceId
		Intent intent = getIntent();
		// The extras must be present here; every callback below reads the id from the intent again
		// instead of keeping it in a field.
		int appWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		Log.v(TAG_KEY,"****id = " + appWidgetID);


		// Instance Shared Preference
		sharedpref = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		// get preference data
		Boolean isAnalog = sharedpref.getBoolean(KEY_ISANALOG + appWidgetID, true);
		Boolean is24 = sharedpref.getBoolean(KEY_IS24 + appWidgetID, true);
		int dateType = sharedpref.getInt(KEY_DATETYPE + appWidgetID, 0);
		Log.v(TAG_KEY,"isAnalog = " + isAnalog);
		Log.v(TAG_KEY,"is24 = " + is24);
		Log.v(TAG_KEY,"dateType = " + dateType);


		PreferenceScreen prefScrn = (PreferenceScreen)this.findPreference("preferenceScreen");

		PreferenceCategory prefCatDate = (PreferenceCategory)prefScrn.findPreference("dateFormat");
		CheckBoxPreference _prefCheckBox = (CheckBoxPreference)prefCatDate.findPreference("checkbox");
		_prefCheckBox.setDefaultValue(is24);
		_prefCheckBox.setChecked(is24);
		String v_h24 = getResources().getString(R.string.configpanel_h24_24);
		if (!is24){
			v_h24 = getResources().getString(R.string.configpanel_h24_12);
		}
		_prefCheckBox.setSummary(v_h24);

		ListPreference _prefList = (ListPreference)prefCatDate.findPreference("list");
		_prefList.setDefaultValue(dateType);
		// setValueIndex selects entry dateType, and the summary uses the same index into
		// list_datetype, so dateType 2 shows the third string.
		_prefList.setValueIndex(dateType);
		String[] v_list = getResources().getStringArray(R.array.list_datetype);
		_prefList.setSummary(v_list[dateType]);

		// The hour and date formats only apply to a digital clock, so both controls are greyed out
		// for an analog widget.
		if (isAnalog){
			_prefCheckBox.setEnabled(false);
			_prefList.setEnabled(false);
		}

		PreferenceCategory _prefAction = (PreferenceCategory)prefScrn.findPreference("action");
		final PreferenceScreen _prefApp = (PreferenceScreen)_prefAction.findPreference("app");
		String v_summary = sharedpref.getString(KEY_ALARM_APPNAME + appWidgetID, this.getResources().getString(R.string.configpanel_action_summary));
		// A saved empty name also falls back to the default summary, not only a missing key.
		if (v_summary.equals(""))v_summary = this.getResources().getString(R.string.configpanel_action_summary);
		_prefApp.setSummary(v_summary);
		_prefApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.v(TAG_KEY,"key");
				// showDialog must come first: the first call builds _dlg through onCreateDialog,
				// and both the task's constructor and the list lookup below read views from it.
				showDialog(0);
    			try{
	    			// Any exception from creating or starting the task is dropped, and the item
	    			// listener below is still attached.
	    			loadAppsTask = new LoadAppsTask(getApplicationContext());
	    			loadAppsTask.execute();
	    		}catch(Exception e){
	    		}
    			// ItemClickListener
    			ListView listView = (ListView)_dlg.findViewById(R.id.appList1);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The id is read again from the activity's intent, so the choice is saved
						// for the widget this screen was opened for.
						Intent intent = getIntent();
						int appWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

						Log.d(TAG_KEY,"setOnItemClickListener num="+position);
						String[] a_list = alarm_apli_list.get(position);
						Log.d(TAG_KEY,"alarm_apli_list id=" + appWidgetID + " num="+position+ " app_name="+ a_list[0] + " packageName="+a_list[1] + " className="+ a_list[2]);

						// The three values come from alarm_apli_list at the clicked position and
						// are committed together; picking row 0 stores the default summary text
						// with "none" as package and class.
						Editor editor = sharedpref.edit();
						editor.putString(KEY_ALARM_APPNAME+appWidgetID, a_list[0]);
						editor.putString(KEY_ALARM_PACKAGENAME+appWidgetID, a_list[1]);
						editor.putString(KEY_ALARM_CLASSNAME+appWidgetID, a_list[2]);
						editor.commit();

						// Summary change
						PreferenceScreen prefScrn = (PreferenceScreen)findPreference("preferenceScreen");
						PreferenceCategory _prefAction = (PreferenceCategory)prefScrn.findPreference("action");
						PreferenceScreen _prefApp = (PreferenceScreen)_prefAction.findPreference("app");
						// The summary is read back from what was just committed, so it shows the
						// stored name.
						String v_str = sharedpref.getString(KEY_ALARM_APPNAME+appWidgetID, getResources().getString(R.string.configpanel_action_summary));
						Log.d(TAG_KEY,"setOnItemClickListener  " + v_str);
						_prefApp.setSummary(v_str);

						//ダイアログを消す処理
						_dlg.dismiss();
					}
				});



				return true;
			}
		});

		// Get App List
	    Intent apliIntent = new Intent(Intent.ACTION_MAIN, null);
	    // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a home screen lists, so the
	    // chooser offers launchable apps.
	    apliIntent.addCategory(Intent.CATEGORY_LAUNCHER);


		PackageManager pm = getPackageManager();
		appInfoList = pm.queryIntentActivities(apliIntent, 0);

	}

	@Override
	public void onDestroy(){
	    super.onDestroy();

		PreferenceScreen prefScrn = (PreferenceScreen)this.findPreference("preferenceScreen");

		PreferenceCategory prefCatDate = (PreferenceCategory)prefScrn.findPreference("dateFormat");
		CheckBoxPreference _prefCheckBox = (CheckBoxPreference)prefCatDate.findPreference("checkbox");
		_prefCheckBox.setOnPreferenceChangeListener(null);

		ListPreference _prefList = (ListPreference)prefCatDate.findPreference("list");
		_prefList.setOnPreferenceChangeListener(null);

	}

	////////////////////////////////////////////////////////////////////////////////
	// onResume / onPause Method ( Set and Release Listener
	////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume(){
	    super.onResume();

		Log.v(TAG_KEY,"onResume");

		// The listener watches the screen's own preferences, where the checkbox and list save, not
		// the "prefSkin" file; it is removed again in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);



		if(_dlg != null){
			if(_dlg.isShowing()){
				Log.v(TAG_KEY,"dialog open");
			}
		}

	}

	@Override
	protected void onPause(){

	    super.onPause();
		Log.v(TAG_KEY,"onPause");
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);

	}

	@Override
	protected void onStop(){

		super.onStop();
		Log.v(TAG_KEY,"onStop");

		// Always true here; receivers get it as the mSetOk extra.
		Boolean mSetOk = true;

		// get id
		final Intent intent = getIntent();
		int appWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

		// get color parameter
		// get String data
		String getPrefColor = sharedpref.getString(KEY_TEXT+intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID),"");
		String mPackage = sharedpref.getString(KEY_TEXT_MPACKAGE+intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID),"");

		// create result intent
		Intent resultValue = new Intent(ACTION_BCAST);
		Bundle bundle = new Bundle();
		bundle.putString("seletedColor", getPrefColor);
		resultValue.putExtras(bundle);

		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
		resultValue.putExtra("mSetOk", mSetOk);
		// AnalogClock or DigitalClock flag
		Boolean arg_type_analog = 	sharedpref.getBoolean(KEY_ISANALOG+ appWidgetID,true);
		resultValue.putExtra("mTypeAnalog", arg_type_analog);
		// package name
		mPackage = sharedpref.getString(KEY_TEXT_MPACKAGE+intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID),mPackage);
		resultValue.putExtra("mPackage", mPackage);

		// Set result
		Log.v(TAG_KEY,"AppWidgetManager.EXTRA_APPWIDGET_ID=appWidgetId");
		Log.v(TAG_KEY,"clickAction_OK#mAppWidgetId="+appWidgetID);
		// Because this runs on every stop, each time the screen leaves the foreground the widget
		// gets a fresh broadcast.
		sendBroadcast(resultValue);
		setResult(RESULT_OK, resultValue);

	};

	// Listener
	private OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener(){
		// Called for any key that changes in the screen's preferences; setButtons picks what to
		// copy based on the key.
		public	void	onSharedPreferenceChanged(SharedPreferences	sharedPreferences, final String key){

			//インテント取得
			final Intent intent = getIntent();
			int appWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

			Log.v(TAG_KEY,"EXTRA_APPWIDGET_ID = " + appWidgetID);
			// Set Button value
			setButtons(sharedPreferences,key,appWidgetID);

		};
	};

	////////////////////////////////////////////////////////////////////////////////
	// Analog/Digital Mode
	////////////////////////////////////////////////////////////////////////////////
	// Button Click
	private View.OnClickListener clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		   		Log.v(TAG_KEY,"onClick");
		}
	};

	// Set Button Value Method
	private void setButtons(SharedPreferences sharedPreferences, final String key, int arg_id) {


		// Copies a changed value from the screen's preferences into this widget's id-suffixed key
		// in "prefSkin" and updates the matching summary; a key other than "checkbox" or "list"
		// leads only to a commit with no edits.
		PreferenceScreen prefScrn = (PreferenceScreen)this.findPreference("preferenceScreen");

		PreferenceCategory prefCatDate = (PreferenceCategory)prefScrn.findPreference("dateFormat");
		CheckBoxPreference _prefCheckBox = (CheckBoxPreference)prefCatDate.findPreference("checkbox");
		ListPreference _prefList = (ListPreference)prefCatDate.findPreference("list");

		Boolean isAnalog = sharedpref.getBoolean(KEY_ISANALOG+arg_id, true);

        Log.v(TAG_KEY, key);


		Editor	editor	=	sharedpref.edit();
		if(key.equals("checkbox")){
			// For widget 7, unchecking stores false under "_is247" and shows the 12-hour summary.
			Boolean is24 = sharedPreferences.getBoolean(key,true);
			editor.putBoolean(KEY_IS24 + arg_id, is24);
			String v_h24 = getResources().getString(R.string.configpanel_h24_24);
			if (!is24){
				v_h24 = getResources().getString(R.string.configpanel_h24_12);
			}
			Log.v(TAG_KEY,"**v_h24 = "+ is24);
			_prefCheckBox.setSummary(v_h24);
		}
		if(key.equals("list")){
			Log.v(TAG_KEY,"**dateType = "+ sharedPreferences.getString(key, "-1"));
			// ListPreference saves its value as a string, so it is parsed back to an index; value
			// "1" stores 1 under "_dateType" plus the id and shows the second list_datetype entry.
			String dateType = sharedPreferences.getString(key, "-1");

			int v_dataNum = Integer.parseInt(dateType);
			editor.putInt(KEY_DATETYPE + arg_id, v_dataNum);

			String[] v_list = getResources().getStringArray(R.array.list_datetype);
			_prefList.setSummary(v_list[v_dataNum]);

		}
		editor.commit();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.v(TAG_KEY,"onCreateDialog id="+id);

		// Stored in _dlg because showDialog caches the dialog, so this runs only on the first
		// showDialog(0), and later opens reuse the same dialog and list view.
		_dlg = createDialog(id);

		return _dlg;
	}

	private Dialog createDialog(int id) {
		// The layout supplies the appList1 list and the applist_waitbar progress bar that the task
		// later shows and hides.
		View inputView = LayoutInflater.from(this).inflate(R.layout.dialog_selectapli, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.configpanel_action_select));
		builder.setView(inputView);
		// Cancel only closes the dialog; nothing is saved.
		builder.setNegativeButton(getResources().getString(R.string.configpanel_action_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});

		return builder.create();
	}


	////////////////////////////////////////////////////////////////////////////////
	// get Apli data
	////////////////////////////////////////////////////////////////////////////////
	private void AddList1(Context arg_context){

		// Builds the rows on the calling thread: a new adapter goes on the dialog's list, then
		// each app is added at the same index to alarm_apli_list and as a row, with no none entry
		// first.
		PackageManager pm = getPackageManager();


	    Log.d(TAG_KEY,"appInfoList.size() = " + appInfoList.size());


	    List<CustomData> objects = new ArrayList<CustomData>();
	    ListView listView = (ListView)_dlg.findViewById(R.id.appList1);
	    Log.d(TAG_KEY,"listView = " + listView.getId());
	    CustomAdapter customAdapater = new CustomAdapter(arg_context, 0, objects);
	    listView.setAdapter(customAdapater);


	    int i=0;
	    for (ResolveInfo ai: appInfoList){

			//カスタムクラスのインスタンス生成
			CustomData itemData = new CustomData();
	        String app_name ;
	    	if (ai.loadLabel(pm).toString()!= null ){
	    		app_name = ai.loadLabel(pm).toString();
	    	}else{
	    		app_name = "noname";
	    	}
	    	String[] v_list = { app_name,
	    						ai.activityInfo.applicationInfo.packageName,
	    						ai.activityInfo.name
	    						};

	    	alarm_apli_list.add(i, v_list);

	    	String[] a_list = alarm_apli_list.get(i);
	    	Log.d(TAG_KEY,"alarm_apli_list num="+i+ " app_name="+ a_list[0] + " packageName="+a_list[1] + " className="+ a_list[2]);

	    	//リスト項目に文字列をセット
			itemData.setTextData(app_name);

			//アプリケーションのアイコンを取得
			Drawable icon = null;
			try {
	    		icon = pm.getApplicationIcon(ai.activityInfo.applicationInfo.packageName);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			//リスト項目に画像をセット
			itemData.setImageData(icon);


			objects.add(itemData);

	    	i++;
		}

		ProgressBar progBar = (ProgressBar)_dlg.findViewById(R.id.applist_waitbar);
		progBar.setVisibility(View.GONE);

		listView.setVisibility(View.VISIBLE);

	}

	// task class for reading app data
	class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {
		Context con;
		PackageManager pm;
		CustomAdapter customAdapater;
		// objects for CustomAdapter
		List<CustomData> objects;
		ListView listView;

		/**
		 * Runs on the UI thread when the entry is tapped; it needs _dlg to exist, and it attaches
		 * a new adapter only when the list has none, so a reopened dialog keeps its first adapter.
		 */
		public LoadAppsTask(Context arg_context){
			con = arg_context;
			// PackageManager instance
			pm = getPackageManager();

			Log.d(TAG_KEY,"appInfoList.size() = " + appInfoList.size());
			Log.d(TAG_KEY,"At start");

			// Instance of ListView
			objects = new ArrayList<CustomData>();
			listView = (ListView)_dlg.findViewById(R.id.appList1);
		    Log.d(TAG_KEY,"listView = " + listView.getId());
		    if (listView.getAdapter()==null){
		        customAdapater = new CustomAdapter(con, 0, objects);
		        listView.setAdapter(customAdapater);
		    }

		}

		// async
		@Override
		protected Boolean doInBackground(
				Void... params) {
		    // sort data
	    	Collections.sort(appInfoList, new DisplayNameComparator(pm));

			// loop
		    int i=0;
	    	// call first loop
		    onProgressUpdate(null, i);
	    	i++;

	    	// loop
		    for (ResolveInfo ai: appInfoList){
                // Stops adding rows once cancel has been requested; rows built so far stay in the
                // list.
                if (isCancelled()) {
                    // キャンセルされたら即座に処理を中止する
                    Log.d("doInBackground", "cancelが呼び出された");
                    break;
                }

	    	    onProgressUpdate(ai, i);


	    		i++;
	    	}

	    	return true;
		}

		/**
		 * Builds one row and its alarm_apli_list entry at index i; doInBackground calls this
		 * overload directly, and it is not the varargs callback that publishProgress triggers.
		 */
		protected void onProgressUpdate(ResolveInfo ai, int i) {
			CustomData itemData = new CustomData();
			Drawable icon = null;

	        String[] v_list = new String[3];
	        // First Loop
	    	if (i==0){

		        v_list[0] = getResources().getString(R.string.configpanel_action_summary);
		        v_list[1] = "none";
		        v_list[2] = "none";

		    	// Adding at index i keeps entry i in step with the row that objects gets below.
		    	alarm_apli_list.add(i, v_list);
				//リスト項目に文字列をセット
				itemData.setTextData(v_list[0]);

				// placeholder icon for "none"
		        icon = getResources().getDrawable(R.drawable.none);

		        // Other loops
	    	}else{
	    		// リストに表示される項目を入力しています。
	        	String app_name ;
	        	if (ai.loadLabel(pm).toString()!= null ){
	        		app_name = ai.loadLabel(pm).toString();
	        	}else{
	        		app_name = "noname";
	        	}

		        v_list[0] = app_name;
		        v_list[1] = ai.activityInfo.applicationInfo.packageName;
		        v_list[2] = ai.activityInfo.name;

		        // app data add
		    	alarm_apli_list.add(i, v_list);

		    	String[] a_list = alarm_apli_list.get(i);
		    	Log.d(TAG_KEY,"alarm_apli_list num="+i+" app_name="+ a_list[0] + " packageName="+a_list[1] + " className="+ a_list[2]);

				//リスト項目に文字列をセット
				itemData.setTextData(app_name);

				//アプリケーションのアイコンを取得
				try {
					icon = pm.getApplicationIcon(ai.activityInfo.applicationInfo.packageName);
				} catch (NameNotFoundException e) {
					// A package that cannot be found leaves icon null, so the row shows only its
					// text.
					e.printStackTrace();
				}

	    	}

	    	//リスト項目にアイコンをセット
			itemData.setImageData(icon);

			//リスト項目にCustomDataをセット
			objects.add(itemData);

		}

		@Override
		protected void onPostExecute(Boolean b) {
			Log.d(TAG_KEY,"onPostExecute******");

		    ListView listView = (ListView)_dlg.findViewById(R.id.appList1);

			// Runs on the UI thread once all rows are built: tells the list of the new rows, then
			// swaps the progress bar for the list.
			((CustomAdapter)listView.getAdapter()).notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);

			ProgressBar progBar = (ProgressBar)_dlg.findViewById(R.id.applist_waitbar);
			progBar.setVisibility(View.GONE);

		}

        @Override
        protected void onCancelled() {
            Log.d("LoadAsyncTask#doInBackground", "キャンセルされました。");
            super.onCancelled();
        }

	}


	public class CustomAdapter extends ArrayAdapter<CustomData> {
	    /**
	     * Caches a row's two views in the row's tag, so a recycled row skips findViewById.
	     */
	    class ViewHolder{
	        TextView textView;
	        ImageView imageView;
	    }

	    private LayoutInflater layoutInflater_;

	    public CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
	        super(context, textViewResourceId, objects);
	        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }


	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        CustomData item = getItem(position);
	        // A row view is inflated only when the list has none to recycle; a recycled row
	        // already carries its holder in its tag.
	        if (convertView == null) {
	            convertView = layoutInflater_.inflate(R.layout.setalarmapli_list, null);
	            holder = new ViewHolder();
	            holder.textView = (TextView)convertView.findViewById(R.id.applist_text);
	            holder.imageView = (ImageView)convertView.findViewById(R.id.applist_image);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        // Both views are set on every call, because a recycled row still shows the previous
	        // item's label and icon.
	        holder.imageView.setImageDrawable(item.getImageData());
	        holder.textView.setText(item.getTextData());

	        return convertView;
	    }
	}

	/**
	 * Holds one chooser row's label and icon; AddList1 or onProgressUpdate fills it and getView
	 * reads it.
	 */
	public class CustomData {
	    private String textData_ ;
	    private Drawable imageData_ ;


	    public void setImageData(Drawable image) {
	        imageData_ = image;
	    }
	    public Drawable getImageData() {
	        return imageData_;
	    }


	    public void setTextData(String text) {
	        textData_ = text;
	    }
	    public String getTextData() {
	        return textData_;
	    }
	}

}
