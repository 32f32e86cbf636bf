/*
 * Lists every launcher activity on the device with its icon and label, and when a row is tapped it
 * launches that app and, if the checkbox is on, stores its label, package and class name under
 * keys suffixed with the widget id from the starting intent. onCreate queries the package manager,
 * shows a spinner dialog and starts a worker thread. That thread sleeps one second and then posts
 * a message to the handler, which runs on the main thread, fills the list in AddList1 and closes
 * the dialog. Row positions match indexes in alarm_apli_list, so a tap maps directly to the stored
 * label, package and class name.
 */
package jp.rendalio.meclockwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs itself as the worker thread started in onCreate, whose only job is to delay the list build.
 */
public class SetAlarmApli extends Activity implements Runnable {
	
	private static final String PREF_KEY = "prefSkin";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	/**
	 * These keys get the widget id appended when saved, so with widget id 5 the label goes under
	 * "alarmApli_appname15".
	 */
	private static final String KEY_ALARM_APPNAME = "alarmApli_appname1";
	private static final String KEY_ALARM_PACKAGENAME = "alarmApli_packageName1";
	private static final String KEY_ALARM_CLASSNAME = "alarmApli_className1";
    /**
     * Each entry is {label, package name, activity class name}, at the same index as its row in
     * the list view.
     */
    ArrayList<String[]> alarm_apli_list = new ArrayList<String[]>();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setalarmapli);
        
        //初期チェックON/OFFを設定する。
        CheckBox cb1 = (CheckBox)findViewById(R.id.alarmapli_checkBox1);
        cb1.setChecked(true);
        
        dlg = new ProgressDialog(this);
        dlg.setTitle("Loading");
        dlg.setMessage("");
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER); // ProgressDialogの形状を進捗中(くるくる回る奴)に設定しておく
        
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
 
        PackageManager pm = getPackageManager();
        // The matching activities are kept in a field so AddList1 can build rows from them later,
        // after the thread delay.
        appInfoList = pm.queryIntentActivities(intent, 0);
        dlg.setMax(appInfoList.size());
        dlg.setProgress(10);
        dlg.show();
        Log.d("TEST", "appInfoList.size() = " + appInfoList.size());
        
        ListView lv1 = (ListView)findViewById(R.id.appList1);
        
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        		Intent i = getIntent();
        		// Reads the widget id from the intent that opened this screen; the tap handler
        		// expects that intent to carry extras.
        		int appWidgetID = i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        		Log.d("TEST", "setOnItemClickListener num=" + position);
        		String[] a_list = alarm_apli_list.get(position);
        		Log.d("TEST", "alarm_apli_list num=" + position + " app_name=" + a_list[0] + " packageName=" + a_list[1] + " className=" + a_list[2]);
        		
        		CheckBox cb1 = (CheckBox)findViewById(R.id.alarmapli_checkBox1);
        		// The choice is saved only while the checkbox is checked; the app is launched
        		// either way.
        		if(cb1.isChecked()){
        			pref = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        			editor = pref.edit();
        			editor.putString(KEY_ALARM_APPNAME + appWidgetID, a_list[0]);
        			editor.putString(KEY_ALARM_PACKAGENAME + appWidgetID, a_list[1]);
        			editor.putString(KEY_ALARM_CLASSNAME + appWidgetID, a_list[2]);
        			editor.commit();
        		}
        		
        		Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
    			intent.addCategory(Intent.CATEGORY_LAUNCHER);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		// Launches the exact activity by package and class name taken from the tapped row,
        		// then finish() closes this picker.
        		intent.setClassName(a_list[1], a_list[2]);
        		startActivity(intent);
        		finish();
        		
      	    }
        });
        
		//待機用スレッドを開始し、完了後にハンドラでリストを作成する
		thread = new Thread(this);
		// The thread is started last, after the dialog and click listener exist, because its
		// message leads to AddList1 and dlg.dismiss().
		thread.start();		
    }
    
	private void AddList1(){
        PackageManager pm = getPackageManager();
        Log.d("TEST", "appInfoList.size() = " + appInfoList.size());
        
        List<CustomData> objects = new ArrayList<CustomData>();
        ListView lv1 = (ListView)findViewById(R.id.appList1);
        
	        int i = 0;
	        // Counter i follows the loop, so each resolved activity lands at index i in
	        // alarm_apli_list and at row i in the adapter.
	        for (ResolveInfo ai : appInfoList) {
	        	CustomData itemData = new CustomData();
	        	String app_name;
	        	// Falls back to "noname" when the label string is null.
	        	if(ai.loadLabel(pm).toString() != null){
	        		app_name = ai.loadLabel(pm).toString();
	        	}else{
	        		app_name = "noname";
	        	}
	        	String[] v_list = { app_name, ai.activityInfo.applicationInfo.packageName, ai.activityInfo.name };
	        	alarm_apli_list.add(i,v_list);
	        	
	        	String[] a_list = alarm_apli_list.get(i);
	        	Log.d("TEST", "alarm_apli_list num=" + i + " app_name=" + a_list[0] + " packageName=" + a_list[1] + " className=" + a_list[2]);
	        	
	        	
	        	itemData.setTextData(app_name);
	        	
	        	Drawable icon = null;
	        	try {
					// The icon is looked up by package name; if the package is not found, icon
					// stays null and the row shows no image.
					icon = pm.getApplicationIcon(ai.activityInfo.applicationInfo.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        	itemData.setImageData(icon);
	        	
	        	objects.add(itemData);
	        	// A new adapter over the growing objects list is set after each entry, so the list
	        	// view is rebuilt as rows are added.
	        	CustomAdapter customAdapater = new CustomAdapter(this,0,objects);
	        	lv1.setAdapter(customAdapater);
	        	
	        	try {
					Thread.sleep(000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	
	        	dlg.setProgress(10);
	        	Log.d("TEST", "alarm_apli_list num=" + dlg.getProgress());
	        	
	        	i++;
	        }
	}
	
	//初期化処理用 スレッド
	@Override
	public void run() {
		//一定時間スリープしてからリスト作成を通知する
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
		//GUIの更新はこちらから行う
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * The handler is created with the activity, so it is bound to the main thread's looper and its
	 * handleMessage may touch views.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	AddList1();
            //リスト作成後ProgressDialogを閉じる
        	dlg.dismiss();
        	// Clearing dlg after dismissing means it can only be dismissed once; a second message
        	// would fail on the null field.
        	dlg = null;
       }; 
   };
   
   private ProgressDialog dlg;
   private List<ResolveInfo> appInfoList;
   private Thread thread;
    
    /**
     * Binds each CustomData to a row layout, showing its icon in the image view and its label in
     * the text view.
     */
    public class CustomAdapter extends ArrayAdapter<CustomData> {
    	
    	private LayoutInflater layoutInflater_;
    	
    	public CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects){
    		super(context,textViewResourceId,objects);
    		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		CustomData item = getItem(position);
    		
    		// A recycled row view is reused as is; a new one is inflated only when the list
    		// supplies none.
    		if(null == convertView){
    			convertView = layoutInflater_.inflate(R.layout.setalarmapli_list,null);
    		}
    		
    		ImageView imageView = (ImageView)convertView.findViewById(R.id.applist_image);
    		imageView.setImageDrawable(item.getImageData());
    		
    		TextView textView = (TextView)convertView.findViewById(R.id.applist_text);
    		textView.setText(item.getTextData());
    		
    		return convertView;
    	}
    }
    
    /**
     * Holds one row's icon, which may be null, and its label.
     */
    public class CustomData {
    	private Drawable imageData_;
    	private String textData_;
    	
    	public void setImageData(Drawable image){
    		imageData_ = image;
    	}
    	
    	public Drawable getImageData(){
    		return imageData_;
    	}
    	
    	public void setTextData(String text) {
    		textData_ = text;
    	}
    	
    	public String getTextData(){
    		return textData_;
    	}
    }
    
    /**
     * Starts the entry at the given position with only the launcher category and new-task flag
     * set; unlike the tap handler it saves nothing and does not finish the activity.
     */
    public void alarmApliLauch(int position) {
		String[] a_list = alarm_apli_list.get(position);
		Log.d("TEST", "alarm_apli_list num=" + position + " app_name=" + a_list[0] + " packageName=" + a_list[1] + " className=" + a_list[2]);
		
		Intent start_i = new Intent();
		start_i.addCategory(Intent.CATEGORY_LAUNCHER);
		start_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start_i.setClassName(a_list[1], a_list[2]);
		startActivity( start_i );
    	
	}

}
