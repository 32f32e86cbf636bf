/*
 * Hosts the configuration screen for a clock widget. It renders an HTML page in a WebView and lets
 * that page send the chosen setting back as a broadcast and activity result. On start, dataUpdate1
 * checks external storage and the network, copies the bundled zip out if no extracted copy exists,
 * and starts downloading a version file. A Handler then polls the download every 100 ms and steps
 * through the "start" and "versiondata_downloaded" values of _dataMode. Along the way it may
 * download and unzip a newer archive, and it ends by loading index.html from external storage or
 * from the bundled assets.
 */
package jp.rendalio.meclockwidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AppWidgetExampleConfigure extends Activity  implements View.OnClickListener
{
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id. It is sent back
	 * with the chosen setting in clickAction_OK.
	 */
	int                    mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	boolean                mSetOk       = false;

	// widget
	PackageManager         mPM;
	Drawable               mIcon;
	WebView                webView;
	SharedPreferences _shared;
	SharedPreferences.Editor _shared_editor;
	private static final  String KEY_SKIN_VERSION = "widgetSkinVersion";	
	private static final  String PREF_KEY = "prefSkin";
	private static final  String DATA_DIR_NAME = "data";	
	private static final  boolean USE_EXTERNAL_STORAGE = true;	
	EditText editText1;
    UseExternalStorage mEXStorage;
    ConnectivityManager cm;
    
    private UseHttpDownload _fileLoader;
    private Button          _loadStartButton;
    private ProgressDialog  _progressDialog;
    private Handler   _progressHandler;
    
	private final String TAG = "TestHttpActivity";	
	private final String VERSIONCHECK_URL = "http://widgetdata.example/hid_data/version.txt";
	private final String ZIPDATA_URL = "http://widgetdata.example/hid_data/assets.zip";
	private final String ZIPDATA_FILENAME = "assets.zip";
	private final String ZIPDATA_TMP_FILENAME = "assets_tmp.zip";
	private final String ASSETSDIR_PATH = "/android_asset";
	private final String INDEXFILE_NAME =  "index.html";	
	/**
	 * Starts at the bundled assets page. The handler switches it to the extracted copy on external
	 * storage only after the update steps have run.
	 */
	private String _index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;	
	/**
	 * Version read from preferences, where -1 means none is stored yet. dataUpdate2 raises it when
	 * the server file holds a larger number.
	 */
	private int _myVersion = -1;
	private boolean _isFirst = true;
	private boolean _isSDuse = true;
	private boolean _isNet = true;
	private boolean _isNew = false;
    private boolean _isDataReady = false;
	/**
	 * Drives the handler's state machine: "start" while the version file downloads,
	 * "versiondata_downloaded" while the zip downloads, then "Ready.".
	 */
	private String _dataMode = "" ;
	private int _dataType = -1;
	
	/**
	 * The result is preset to RESULT_CANCELED, so leaving the screen before clickAction_OK reports
	 * no configuration.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("TEST", "AppWidgetExampleConfigure#onCreate()");

		// start state is "CANCELED"
		setResult(RESULT_CANCELED);

		// configureview
        setContentView(R.layout.widgetconfig);		

        mPM = getPackageManager();
        try {
            mIcon = mPM.getApplicationIcon(getPackageName());
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar();
        }
		
		// get parameter for start
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, or with an invalid widget id, the activity finishes, webView stays null,
		// and onDestroy and startWebView check for that.
		if(extras!=null){
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID){
				Log.v("TEST", "AppWidgetExampleConfigure#onCreate():mAppWidgetId=" + mAppWidgetId + "(INVALID_APPWIDGET_ID)");
				finish();
			}else{
				Log.v("TEST", "AppWidgetExampleConfigure#onCreate():mAppWidgetId=" + mAppWidgetId);

				// collect installed app list
				setupConfigureViews();
				
		        // webview
		        webView = (WebView) findViewById(R.id.marketview0);
		        webView.setBackgroundColor(Color.parseColor("#FF000000"));
		        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);        
		        
		        // setup webView (jump url)
		        webView.setWebViewClient(
	                new WebViewClient() {
	                    @Override
	                    public boolean shouldOverrideUrlLoading(WebView view,
	                                                            String url) {
	                        // http and https links load inside the WebView. Any other scheme is
	                        // handed to the system as ACTION_VIEW, and a missing handler is only
	                        // logged.
	                        if (url.startsWith("http:") || url.startsWith("https:")) {
	                            return false;
	                        }
	                        Log.v("TEST","MarketView0#url="+url);                      	                        

	                        // Otherwise allow the OS to handle it out
	                        Uri uri = Uri.parse(url);
	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                        try {
	                            startActivity(intent);
	                        } catch (ActivityNotFoundException e) {
	                            Log.v("TEST","MarketView0#no app for url="+url);
	                        }
	                        return true;
	                    }
		        });
		        webView.getSettings().setJavaScriptEnabled(true);
		        // The page reaches the methods of WebAppInterface through the JavaScript object
		        // named "android".
		        webView.addJavascriptInterface(new WebAppInterface(this), "android");
			}
        
		}else{
			Log.v("TEST", "AppWidgetExampleConfigure#onCreate():no extras");
			finish();
		}
				
		// set application infomation
		_dataMode = "start";
		_shared = getSharedPreferences(PREF_KEY, MODE_PRIVATE);

		// Runs on the main thread and reads _fileLoader, so the first message may only be sent
		// after dataUpdate1 has created the loader.
		_progressHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// A cancelled download is handled the same way in both modes. An error falls back
				// to the bundled page; otherwise the page points at external storage unless the
				// card is unusable. startWebView still falls back if that file is absent.
				if (_fileLoader.isCancelled()) {
					// 中断時
			        String v_tmp_fileName = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + ZIPDATA_TMP_FILENAME ;
					File v_tmp_file = new File(v_tmp_fileName);
					if(_dataMode.equals("start")){ 
						Log.d( TAG, "_fileLoader.isCancelled()  start");
						Log.d( TAG, "_fileLoader.isCancelled()  _isSDuse="+_isSDuse);
						Log.d( TAG, "_fileLoader.isCancelled()  _isNet="+_isNet);
						if(_fileLoader.isError()<0){
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						}else{
							if(_isSDuse==false){
				                _index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
							}else if(_isNet==false){
				                _index_path = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + "assets" + File.separator + INDEXFILE_NAME;
							}else if(_isNet){
				                _index_path = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + "assets" + File.separator + INDEXFILE_NAME;
				        	}
						}
					}else if(_dataMode.equals("versiondata_downloaded")){ 
						Log.d( TAG, "_fileLoader.isCancelled()  versiondata_downloaded");
						Log.d( TAG, "_fileLoader.isCancelled()  _isSDuse="+_isSDuse);
						Log.d( TAG, "_fileLoader.isCancelled()  _isNet="+_isNet);
				        Log.d( TAG, "_fileLoader.isError()  isError="+_fileLoader.isError());
						if(_fileLoader.isError()<0){
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						}else{
							if(_isSDuse==false){
				                _index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
							}else if(_isNet==false){
				                _index_path = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + "assets" + File.separator + INDEXFILE_NAME;
							}else if(_isNet){
				                _index_path = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + "assets" + File.separator + INDEXFILE_NAME;
				        	}
						}
					}
				    // This dismisses the dialog created by showDialog(0), since _progressDialog is
				    // the same instance.
				    _progressDialog.dismiss();
  					startWebView();
					Log.d( TAG, "_progressHandler  load canceled" + _dataMode);
				} else if (_fileLoader.getStatus() == AsyncTask.Status.FINISHED) {
					// ダウンロード完了時
					Log.d( TAG,"_fileLoader finished");
					Log.d( TAG, "_dataMode = " + _dataMode);
					
					Log.d( TAG,"_fileLoader.isError()  isError="+_fileLoader.isError());
					// A negative isError() means the download failed, so the bundled page is shown
					// and no further step runs.
					if(_fileLoader.isError()<0){
						_progressDialog.dismiss();
						_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						startWebView();
					}else{
						Log.d( TAG, "_dataMode = " + _dataMode);
						// The version file has arrived. dataUpdate2 may start the zip download and
						// queues the next poll, and the mode changes before that queued message
						// runs, because both run on this same thread.
						if(_dataMode.equals("start")){
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
							dataUpdate2();
							_dataMode = "versiondata_downloaded";
							
						}else if(_dataMode.equals("versiondata_downloaded")){
							// If no newer version was found, _fileLoader is still the finished
							// version download. The next poll lands here at once, and dataUpdate3
							// finds no temp zip and leaves the files as they are.
							dataUpdate3();
							_dataMode = "Ready.";
							Log.d( TAG, "_dataMode = " + _dataMode);
					        _index_path = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + "assets" + File.separator + INDEXFILE_NAME;
  					        _progressDialog.dismiss();
							startWebView();
									
						}else{
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
							_progressDialog.dismiss();
							startWebView();
						}
			        }
						
			    } else {					
					// ダウンロード中
					Log.d( TAG, "load = "+ _fileLoader.getLoadedBytePercent() + "%");
					// The dialog uses the spinner style, so this percentage is stored but not
					// drawn. Polling repeats every 100 ms until the loader finishes or is
					// cancelled.
					_progressDialog.setProgress(_fileLoader.getLoadedBytePercent());
					_progressHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		};

		Log.d( TAG, "onCreate 10");
		// サーバからはじめてのデータダウンロード初期動作
		dataUpdate1();
		Log.d( TAG, "onCreate 11");
		
        // showDialog(0) makes onCreateDialog assign _progressDialog, so it must run before
        // setProgress and before the first handler message.
        showDialog(0);			
		_progressDialog.setProgress(0);
		_progressHandler.sendEmptyMessage(0);

		_shared_editor = _shared.edit();
		// Writes back the version read in dataUpdate1, or -1 on first run. dataUpdate3 replaces it
		// after a newer archive is unpacked.
		_shared_editor.putInt(KEY_SKIN_VERSION, _myVersion).commit();
        Log.d( TAG,"onCreate 12");       
        
	}
	
	
	/**
	 * ＳＤカードを利用している場合のwebviewファイル
	 */
	public void startWebView() {
        Log.d( TAG,"startWebView = " + _index_path);
        removeDialog(0);
        // the activity may already be finished or destroyed
        if (webView == null) return;
		// If the chosen index.html does not exist, for example when extraction failed, the bundled
		// page under /android_asset is loaded instead.
		File v_file = new File(_index_path);
		if(v_file.exists() ==false) _index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
		webView.loadUrl("file://" + _index_path);
	}
	
	//非同期処理中断用 
	private void cancelLoad() {
		// cancel(true) also interrupts the running task. The polling handler then sees
		// isCancelled() and picks a page from the _isSDuse and _isNet flags.
		if (_fileLoader != null) {
			_fileLoader.cancel(true);
		}

	}
	
	
	/**
	 * 起動時始めの準備			<br>
	 * ＳＤカードの存在チェック	<br>
	 * 			カード無し = assetsのデータ利用	<br>
	 * 			カード有り = ＳＤカードのデータ利用	<br>
	 * ＳＤカード上に指定データが有るかのチェック <br>
	 * 			データ無し = zipデータ展開 	<br>
	 * 			データ有り = ＳＤカードのデータ利用	<br>
	 * 			バージョンチェック	<br>
	 * 			ネットワークチェック	<br>
	 */
	public int dataUpdate1() {
		// The return value is always -1, so callers learn the outcome only from the fields
		// _isFirst, _isSDuse, _isNet and _myVersion.
		int v_ret = -1;
    	_shared = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		mEXStorage = new UseExternalStorage();
		_myVersion = _shared.getInt(KEY_SKIN_VERSION, -1/* default value */);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();			

		// 初回起動の判断準備
		if(-1 == _myVersion) {
			Log.d( TAG, "First Time " + _myVersion);
			_isFirst = true;
		}else{
			Log.d( TAG, "Second Time " + _myVersion);
			_isFirst = false;
		}
		
		// ＳＤカードがあるかの確認
		if(mEXStorage.isWrite()==true){
			_isSDuse = true;
			// ＳＤカードが存在し、データがあるかのチェック
	    	String v_dir = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0);
			File file0 = new File(v_dir);
			File file1 = new File(v_dir + File.separator + "assets");
			// The bundled zip is unpacked only when the app directory or its assets folder is
			// missing, so later runs keep whatever a previous update extracted.
			if(file0.exists() && file1.exists()){
			}else{
				//zip解凍
				unZipDataFromAssets();
			}
		}else{
			_isSDuse = false;
		}

		// A null active network marks the device offline. The version download still starts, and
		// its result is judged by isError() in the handler.
		if(netInfo==null){
			_isNet = false;
		}else{
			_isNet = true;
		}

		Log.d( TAG, "." );
		Log.d( TAG, "First Time " + _isFirst );
		Log.d( TAG, "SD Card " + _isSDuse );
		Log.d( TAG, "NET " + _isNet);
		Log.d( TAG, "." );
		
		Log.d( TAG, "dataUpdate1 use internet = "+_isNet);
		// The version file is saved as version.txt in the app directory on external storage, which
		// is where dataUpdate2 reads it.
		initFileLoader(VERSIONCHECK_URL,"version.txt");
		return v_ret;
	}


	/**
	 *zipファイルのダウンロード準備	<br> 
	 */
	public int dataUpdate2() {
		int v_ret = -1;
		mEXStorage = new UseExternalStorage();
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// ＳＤカードがあるかの確認
		if(mEXStorage.isWrite()==true){
			_isSDuse = true;
		}else{
			_isSDuse = false;
		}

		// ネット接続が完了しているか
		if(netInfo==null){
			_isNet = false;
		}else{
			_isNet = true;
		}

		Log.d( TAG, "." );
		Log.d( TAG, "dataUpdate2 SD Card " + _isSDuse );
		Log.d( TAG, "dataUpdate2 NET " + _isNet);
		Log.d( TAG, "." );

		
		// ダウンロード済みのバージョンデータロード
		String v_file = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator  + "version.txt";
		Log.v(TAG,"dataUpdate2 file = "+v_file);
		File file = new File( v_file );
		// "-1" is kept when the file is missing or unreadable. Parsed as -1, it can never exceed
		// the stored version, whose lowest value is -1, so no zip is fetched.
		String v_text ="-1";
		if( file.exists() == true ){
			try {
				FileInputStream fiStream = new FileInputStream(file); //ファイル読み込み用Stream
				byte[] readBytes = new byte[fiStream.available()];
				fiStream.read(readBytes);
				v_text = new String(readBytes);
				fiStream.close();
			} 
			catch (Exception e) {
				Log.v(TAG,"read version.txt failed.");
			}
		}else{
			Log.v(TAG,"dataUpdate2 file = "+v_file+" not found");
		}

		int v_myVersion = -1;
		try {
			// trim() removes surrounding whitespace such as a trailing newline, so "5\n" parses as
			// 5.
			v_myVersion = Integer.parseInt(v_text.trim());
		} catch (NumberFormatException e) {
			Log.v(TAG,"version.txt holds no number.");
		}
		//新しいバージョンだけZIPファイルをダウンロード
		if(v_myVersion > _myVersion){
			// Example: stored 3 and downloaded 5 gives 5 > 3, so _myVersion becomes 5 and the zip
			// is saved under the temp name. On first run, stored -1 and downloaded 0 also triggers
			// the download.
			_myVersion = v_myVersion;
			initFileLoader(ZIPDATA_URL,ZIPDATA_TMP_FILENAME);
		}
		//データ準備最終ステップ
		_progressDialog.setProgress(0);
		_progressHandler.sendEmptyMessage(0);
		return v_ret;
	}


	/**
	 * Runs after the zip download finishes. It replaces assets.zip with the temp file and unpacks
	 * it. The new version is persisted only when the temp file exists, so a missing download keeps
	 * the old number.
	 */
	public int dataUpdate3() {
		int v_ret = -1;
		String v_file = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + ZIPDATA_TMP_FILENAME;
		String v_file0 = "0u3i" + v_file;
		String v_file1 = mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0) + File.separator + ZIPDATA_FILENAME;
		File tmp_file = new File(v_file0);
		File tmp_zipfile = new File(v_file);
		File zipfile = new File(v_file1);
		if( tmp_zipfile.exists() == true ){
			// The old archive is deleted first so that renameTo can use the target name, and unZip
			// then reads the fresh assets.zip.
			zipfile.delete();
			tmp_zipfile.renameTo(zipfile);
			mEXStorage.unZip(getApplicationContext(),ZIPDATA_FILENAME,getApplicationContext().getString(R.string.app_name),true,0);
			_shared_editor = _shared.edit();
			_shared_editor.putInt(KEY_SKIN_VERSION, _myVersion).commit();
		}		
		return v_ret;
	}
		
	
	/**
	 * data loader for EX storage
	 */
	private void initFileLoader(String itemURL, String arg_file) {
        Log.d( TAG, "initFileLoader");
		File directory = new File(mEXStorage.getEXstragePath(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0));
		// makedir runs before the loader is built, so the output file's directory exists when the
		// download starts writing.
		mEXStorage.makedir(getApplicationContext(),getApplicationContext().getString(R.string.app_name),0);
		Log.d( TAG, "initFileLoader dir=" + directory.toString());
        File outputFile = new File(directory, arg_file);
        // The field is replaced on each call, so the polling handler always reports on the most
        // recently started download.
        _fileLoader = new UseHttpDownload(itemURL, outputFile);
        _fileLoader.execute();
		Log.d( TAG, "initFileLoader file=" + outputFile.toString());
	}
	
	
	/**
	 * assetsデータの解凍と配置を行う
	 */
	private void unZipDataFromAssets() { 
		// Copies assets.zip from the APK into the app directory, then extracts it there, giving
		// the same layout a server update produces.
		Log.d( TAG, "unZipDataFromAssets START" );
		mEXStorage.copyAssetsFile(getApplicationContext(),ZIPDATA_FILENAME,getApplicationContext().getString(R.string.app_name),0);
		mEXStorage.unZip(getApplicationContext(),ZIPDATA_FILENAME,getApplicationContext().getString(R.string.app_name),true,0);
		Log.d( TAG, "unZipDataFromAssets FINISH");		
	}	
	/**
	 * プログレスダイアログを表示
	 */
	@Override
	protected Dialog onCreateDialog(final int id){
		// Only id 0 builds a dialog: a spinner that the user cannot dismiss. Any other id returns
		// whatever _progressDialog currently holds.
		switch(id){
		case 0:	
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setMessage(getResources().getString(R.string.msg_setup));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setCancelable(false);
			break;
		case 1:
			break;
		}
		return _progressDialog;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v("TEST", "AppWidgetExampleConfigure  onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume queries the launcher list again and asks the page's p_makeList function to
		// rebuild its list from it.
		setupConfigureViews();
		String js = "javascript:p_makeList();";
		webView.loadUrl(js);
		Log.v("TEST", "AppWidgetExampleConfigure  onResume js = " + js);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		Log.v("TEST", "webview  destroy  mSetOk="+mSetOk);
		// no webview when the activity was finished in onCreate
		if (webView == null) return;
		// Loading is stopped and the clients are cleared before destroy(), and the field is nulled
		// so later calls such as startWebView return early.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
		webView = null;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean ret = false;  
        // Back steps through the WebView history first. The key reaches the activity only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&webView.canGoBack()){  
        	webView.goBack();  return ret;
        }            
        return super.onKeyDown(keyCode, event); 
    }	

	@Override
	public void onClick(View v) {
		Log.v("TEST", "AppWidgetExampleConfigure#onClick():mAppWidgetId=" + mAppWidgetId);
	}
	
	//update widget
	public void clickAction_OK(String arg_id,boolean arg_type_analog,String arg_package) {
		
		// update widget process
		if( !"".equals(arg_id) ) {
			// An empty id is ignored, so the screen stays open with its CANCELED result.
			mSetOk = true;
			// result  and broadcast
			final String ACTION_BCAST = "jp.rendalio.meclockwidget.AppWidgetService.BCAST";

			Intent resultValue = new Intent(ACTION_BCAST);
			Bundle bundle = new Bundle();
			bundle.putString("seletedColor",arg_id);
			resultValue.putExtras(bundle);

			// The same intent is broadcast to the widget side and returned as the activity result,
			// so both receive the selected id, widget id and flags.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			resultValue.putExtra("mSetOk",mSetOk);
			resultValue.putExtra("mTypeAnalog",arg_type_analog);
			resultValue.putExtra("mPackage",arg_package);

			Log.v("DEVELOP", "AppWidgetManager.EXTRA_APPWIDGET_ID=" + AppWidgetManager.EXTRA_APPWIDGET_ID);
			Log.v("DEVELOP", "clickAction_OK#mAppWidgetId="+ mAppWidgetId);
			sendBroadcast(resultValue);
			setResult(RESULT_OK, resultValue);finish();
		}

	}


	/**
	 * collect installed app list
	 */
	private void setupConfigureViews() {	

		// Lists activities that declare ACTION_MAIN with CATEGORY_INFO, which is the set
		// checkDlWidget searches by package.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null );
		mainIntent.addCategory(Intent.CATEGORY_INFO);    
		PackageManager pm = getPackageManager();
		List<ResolveInfo> appInfoList = pm.queryIntentActivities(mainIntent, 0 );
		
		String app_name;
		int i = 0;
		
		Log.d("TEST", "appInfoList.size() = " + appInfoList.size());
		for(ResolveInfo ai : appInfoList ){
			// The label is loaded a second time for the value. Each entry holds the package name,
			// the label and the activity class name.
			if(ai.loadLabel(pm).toString()!= null){
				app_name = ai.loadLabel(pm).toString();
			}else{
				app_name = "noname";
			}
			// app name and package
			String[] v_list = new String[3];
			v_list[0] = ai.activityInfo.applicationInfo.packageName;
			v_list[1] = app_name;
			v_list[2] = ai.activityInfo.name;
			Log.d("TEST", "**packageName = " + v_list[0]);
			// Each entry is inserted at index 0, so the list ends up in reverse order of the query
			// result, and every call adds to the existing entries.
			appList.add(i,v_list);
		}
	}
	
	/**
	 * 空の実装
	 */
	protected void setAdapters(){
	};
	
	/**
	 * インストール済みアプリの一覧
	 */
    public ArrayList<String[]> appList = new ArrayList<String[]>();
    /**
     * Created on the main thread, so Runnables posted from the JavaScript bridge run where views
     * may be changed.
     */
    private Handler mHandler = new Handler();
	
    /**
     * HTMLからAndroid呼び出しを可能にするクラス
     */
    public class WebAppInterface {
        /**
         * Holds the activity that was passed in, which is used as the context for toasts.
         */
        private Context context;
     
        public WebAppInterface(AppWidgetExampleConfigure f) {
            this.context = f;
        }
     
        /**
         * WebView calls annotated methods on a background thread, so these methods must not touch
         * views directly.
         */
        @JavascriptInterface
        public void makeToast(String text) {
            Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
            Log.d("TEST", "makeToast " + text);
        }

        @JavascriptInterface
        public void logOutput(String text) {
            Log.d("TEST", "logOutput " + text);            
        }

        @JavascriptInterface
        public void setTitle(final String text,final String iconName) {
            //テスト実装　タイトル書き換え
            Log.d("TEST", "setTitle = " + text);
            Log.d("TEST", "setTitle = " + iconName);
            final TextView textView = (TextView) findViewById(R.id.title_text);
            // The view update is posted to the main thread. Below API 11 it sets the title text
            // and the named drawable; getIdentifier returns 0 for an unknown name, and then the
            // app icon is shown.
            mHandler.post(new Runnable(){
                @Override
                public void run() {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        textView.setText(text);
                        //アイコン画像反映
                        ImageView v = (ImageView) findViewById(R.id.widget_icon);
                        int iconid = getResources().getIdentifier(iconName,"drawable",getPackageName());
                        if (iconid != 0) v.setImageResource(iconid); else v.setImageDrawable(mIcon);
                    }else{
                        getActionBar();
                    }
                }
            });
        }

        /**
         * ウィジェットがインストールされているかチェックする機能
         */
        @JavascriptInterface
        public boolean checkDlWidget(String widget_package) {
            boolean v_ret = false;
            Log.v("TEST", "checkDlWidget = " + appList.size() );
            Log.v("TEST", "*checkDlWidget = " + widget_package );
            // A linear scan that compares only the package name column and returns true at the
            // first match.
            for(int i=0;i < appList.size();i++){
                String[] tmpList = appList.get(i);
                if(
                        tmpList[0].equals(widget_package)    //パッケージで比較
                ){
                    Log.d("TEST", "* package = "+tmpList[0]);
                    v_ret = true;
                    break;
                }
            }
            return v_ret;
        }
        
        @JavascriptInterface
        public void clickOK(String button_id,boolean arg_type_analog,String arg_package) {
            Log.d("TEST", "clickOK = " + button_id + ", " +arg_package);
            // Forwards the page's choice to clickAction_OK, which sends the broadcast and finishes
            // the activity.
            clickAction_OK(button_id,arg_type_analog,arg_package);
        }
    }	
}
