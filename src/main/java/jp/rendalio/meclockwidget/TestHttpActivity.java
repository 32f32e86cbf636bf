/*
 * Gets local skin data ready and shows its data.html in a WebView, fetching a newer archive first
 * if one is published. On start, dataUpdate1 reads the saved version from preferences and checks
 * external storage and network. If the storage folder is missing, it unpacks the bundled
 * assets.zip, then starts downloading version.txt. _progressHandler polls the current download
 * every 100 ms and steps _dataMode from "start" to "versiondata_downloaded" to "Ready.".
 * dataUpdate2 compares the downloaded number with the saved one and may start a zip download, and
 * dataUpdate3 unpacks that zip and saves the new version. A cancel from onPause or onStop makes
 * the handler pick an index path and show the WebView straight away.
 */
package jp.rendalio.meclockwidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class TestHttpActivity extends Activity {
	private final String TAG = "TestHttpActivity";

	private final String VERSIONCHECK_URL = "http://downloads.example/hid_data/version.txt";
	private final String ZIPDATA_URL = "http://downloads.example/hid_data/assets.zip";
	private final String ASSETSDIR_PATH = "/android_asset";
	private final String INDEXFILE_NAME = "data.html";
	/**
	 * Starts at the bundled asset page and is switched to the copy on external storage once data
	 * is ready there.
	 */
	private String _index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;

	private static final boolean USE_EXTERNAL_STORAGE = true;
	private static final String DATA_DIR_NAME = "data";

	WebView _webView;
	private Button _loadStartButton;
	private Handler _progressHandler;
	private UseHttpDownload _fileLoader;
	private ProgressDialog _progressDialog;
	private static final String PREF_KEY = "prefSkin";
	private static final String KEY_SKIN_VERSION = "widgetSkinVersion";

	//保存済みデータのバージョン
	private int _myVersion = -1;

	//アプリ１回目確認フラグ
	private boolean _isFirst = true;
	//SDカードが使えるか確認フラグ
	private boolean _isSDuse = true;
	//ネットが使えるか確認フラグ
	private boolean _isNet = true;
	//最新データがダンロードできたか確認フラグ
	private boolean _isNew = false;
	//データロジックが準備できたか確認フラグ
	private boolean _isDataReady = false;
	/**
	 * Holds the download stage that tells the handler what a finished download means: "start",
	 * then "versiondata_downloaded", then "Ready.".
	 */
	private String _dataMode = "";
	private int _dataType = -1;

	UseExternalStorage mEXStorage;

	SharedPreferences _shared;
	SharedPreferences.Editor _shared_editor;
	ConnectivityManager cm;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "**************onCreate");
		setContentView(R.layout.main);

		/***  保存済みバージョンのクリア ***/
		_loadStartButton = (Button)findViewById(R.id.loadStartButton);
		_loadStartButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removing the stored version makes the next launch read -1 and take the first-run
				// path.
				_shared.edit().remove(KEY_SKIN_VERSION).commit();
				Toast.makeText(TestHttpActivity.this, "Clear _sharedprefernce", Toast.LENGTH_SHORT).show();
			}
		});
		_dataMode = "start";

		_shared = getSharedPreferences(PREF_KEY ,MODE_PRIVATE);

		_webView = (WebView) findViewById(R.id.webView1);

		_progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Cancellation is checked before completion, so a load cancelled by onPause or
				// onStop goes straight to showing the WebView.
				if(_fileLoader.isCancelled()) {

					Log.d(TAG, "_progressHandler  _fileLoader.isCancelled");

					if (_dataMode.equals("start")){
						// Without writable storage the bundled asset page is used; otherwise the
						// page is taken from the app folder on external storage.
						if(!_isSDuse){
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						}else if(!_isNet){
							_index_path = mEXStorage.getEXstragePath(getApplicationContext(),
									getApplicationContext().getString(R.string.app_name), 0) + File.separator + "assets" + File.separator + "data.html";
						}else{
							_index_path = mEXStorage.getEXstragePath(getApplicationContext(),
									getApplicationContext().getString(R.string.app_name), 0) + File.separator + "assets" + File.separator + "data.html";
						}
					}else if(_dataMode.equals("versiondata_downloaded")){

						if(!_isSDuse){
							_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						}else if(!_isNet){
							_index_path = mEXStorage.getEXstragePath(getApplicationContext(),
									getApplicationContext().getString(R.string.app_name), 0) + File.separator + "assets" + File.separator + "data.html";
						}else{
							_index_path = mEXStorage.getEXstragePath(getApplicationContext(),
									getApplicationContext().getString(R.string.app_name), 0) + File.separator + "assets" + File.separator + "data.html";
						}
					}

					Log.d(TAG, "_progressHandler  load canceled " + _dataMode);
					Log.d(TAG, "_progressHandler  _index_path = " + _index_path);

					_progressDialog.dismiss();
					startWebView();

				} else if(_fileLoader.getStatus() == AsyncTask.Status.FINISHED) {
					Log.d(TAG, "_dataMode = " + _dataMode);
					// A finished version download leads to dataUpdate2, which may replace
					// _fileLoader and queues the next poll. That poll runs on this same thread
					// after this method returns, so _dataMode is already updated when it arrives.
					if(_dataMode.equals("start")){
						_index_path = ASSETSDIR_PATH + File.separator + INDEXFILE_NAME;
						dataUpdate2();
						_dataMode = "versiondata_downloaded";

					}else if(_dataMode.equals("versiondata_downloaded")){

						/* ここでアップデートした場合の処理 */
						dataUpdate3();
						_dataMode = "Ready.";
						Log.d(TAG, "_dataMode = " + _dataMode);
						
						_index_path = mEXStorage.getEXstragePath(getApplicationContext(),
								getApplicationContext().getString(R.string.app_name), 0) + File.separator + "assets" + File.separator + "data.html";
						_progressDialog.dismiss();
						startWebView();
					}
					
				} else {
					Log.d(TAG, "load = " + _fileLoader.getLoadedBytePercent() + "%");
					_progressDialog.setProgress(_fileLoader.getLoadedBytePercent());
					// While the load is still running, the handler shows its percentage and polls
					// again in 100 ms.
					_progressHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		};

		// The order here matters: dataUpdate1 creates _fileLoader, which the handler reads, and
		// showDialog(0) creates _progressDialog through onCreateDialog before setProgress uses it.
		dataUpdate1();
		showDialog(0);
		_progressDialog.setProgress(0);
		_progressHandler.sendEmptyMessage(0);

		_shared_editor = _shared.edit();
		// This stores the version read in dataUpdate1, before any download is checked; on a first
		// run it writes -1, so the next launch still counts as the first run.
		_shared_editor.putInt(KEY_SKIN_VERSION, _myVersion).commit();

	} /**** END OF onCreate ****/
	/************************************************************************************
	 * WebViewを開始する
	 */
	public void startWebView() {

		Log.d(TAG, "startWebView = " + _index_path);
		removeDialog(0);
		_webView.loadUrl("file://" + _index_path);

	}
	/************************************************************************************
	 * onStart
	 */
	@Override
    public void onStart() {
        super.onStart();
    }	
	/************************************************************************************
	 * 別のタスクに移動したきロードを終了する
	 */
	@Override
	protected void onPause(){
		Log.d(TAG, "onPause");
		super.onPause();
		cancelLoad();
	}
	/************************************************************************************
	 * アクティビティが終了するときもロードを終了する
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		cancelLoad();
	}
	/************************************************************************************
	 * ロードを終了する
	 */
	private void cancelLoad() {
		if (_fileLoader != null) {
			// cancel(true) lets the handler's next poll see isCancelled() and fall back to showing
			// the page.
			_fileLoader.cancel(true);
		}
	}
	/************************************************************************************
	 * データが最新化を確認する dataUpdate1
	 */
	public int dataUpdate1(){
		
		int v_ret = -1;
		
		_shared = getSharedPreferences(PREF_KEY ,MODE_PRIVATE);

		mEXStorage = new UseExternalStorage();

		// A missing key gives -1, which marks the first run and also makes any parsed version of 0
		// or more count as newer.
		_myVersion = _shared.getInt(KEY_SKIN_VERSION, -1);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		//初回起動かチェック
		if( -1 == _myVersion){
			Log.d(TAG, "First Time "+ _myVersion);
			Toast.makeText(this, "1回目" , Toast.LENGTH_SHORT).show();
			_isFirst = true;
		}else{
			Log.d(TAG, "Second Time "+ _myVersion);
			Toast.makeText(this, "2回目" , Toast.LENGTH_SHORT).show();
			_isFirst = false;
		}
		//SDカードにデータの初期展開をするかチェック
		if(mEXStorage.isWrite()){
			_isSDuse = true;
			String v_dir = mEXStorage.getEXstragePath(getApplicationContext(),
					getApplicationContext().getString(R.string.app_name), 0);
			File dir = new File(v_dir);
			File file = new File(v_dir + File.separator + "assets");
			// The bundled zip is copied and unpacked only when the app folder or its assets
			// subfolder is missing.
			if(dir.exists() && file.exists()){

			}else{
				unZipDataFromAssets();
			}
		}else{
			_isSDuse = false;
		}
		if(netInfo == null){
			_isNet = false;
		}else{
			_isNet = true;
		}
		
		Log.d(TAG, ".");
		Log.d(TAG, "First Time "+ _isFirst);
		Log.d(TAG, "SD Card " + _isSDuse);
		Log.d(TAG, "NET " + _isNet);
		Log.d(TAG, ".");
		
		Log.d(TAG, "dataUpdate1 use internet = " + _isNet);
		// The version file download is started whatever the network state is, and _isNet only adds
		// the warning toast below.
		initFileLoader(VERSIONCHECK_URL, "version.txt");
		
		if(!_isNet){
			Toast.makeText(this, getResources().getString(R.string.msg_noconnection),Toast.LENGTH_LONG).show();
		}
		return v_ret;
	}//end dataUpdate1
	/************************************************************************************
	 * データが最新化を確認する dataUpdate2
	 */
	public int dataUpdate2(){
		int v_ret = -1;
		mEXStorage = new UseExternalStorage();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		//SDカードが使えるかチェック
		if(mEXStorage.isWrite()){
			_isSDuse = true;
		}else{
			_isSDuse = false;
		}
		if(netInfo == null){
			_isNet = false;
		}else{
			_isNet = true;
		}
		
		Log.d(TAG, ".");
		Log.d(TAG, "dataUpdate2 SD Card " + _isSDuse);
		Log.d(TAG, "dataUpdate2 NET " + _isNet);
		Log.d(TAG, ".");

		String v_file = mEXStorage.getEXstragePath(getApplicationContext(),
				getApplicationContext().getString(R.string.app_name), 0) + File.separator + "version.txt";

		Log.v(TAG, "dataUpdate2 file = " + v_file);

		File file = new File(v_file);

		String v_text = "-1";

		if(file.exists()){
			try {
				FileInputStream fiStream = new FileInputStream(file);
				// Reads the whole file into a buffer sized by available().
				byte[] readBytes = new byte[fiStream.available()];
				fiStream.read(readBytes);
				v_text = new String(readBytes);
				fiStream.close();
			} catch (Exception e) {
				Toast.makeText(this, "read version.txt failed." , Toast.LENGTH_LONG).show();
			}
		}else{
			Log.v(TAG, "dataUpdate2 file = " + v_file + " not found");
			Toast.makeText(this, v_file + " not found", Toast.LENGTH_LONG).show();
		}

		int v_version = -1;
		try {
			// Text that is missing or not a number leaves v_version at -1. For example, a file
			// holding "3\n" with a saved version of 2 gives 3 > 2, so 3 becomes _myVersion and the
			// zip download starts.
			v_version = Integer.parseInt(v_text.trim());
		} catch (NumberFormatException e) {
			Log.v(TAG, "version.txt holds no number.");
		}
		_isNew = v_version > _myVersion;
		if(_isNew){
			Toast.makeText(getApplicationContext(), "Get New List v" + v_text, Toast.LENGTH_SHORT).show();
			_myVersion = v_version;
			initFileLoader(ZIPDATA_URL, "assets.zip");
		}
		
		_progressDialog.setProgress(0);
		// Queues the next poll for whichever loader is now current, either the finished version
		// loader or the new zip loader.
		_progressHandler.sendEmptyMessage(0);
		
		return v_ret;
	}//end dataUpdate2(assets.zipのダウンロード)
	/************************************************************************************
	 * ダウンロードしたデータを展開する dataUpdate3
	 */
	public int dataUpdate3(){
		int v_ret = -1;
		//新しいデータが無ければ何もしない
		if(!_isNew) return v_ret;
		//ダウンロードしたassets.zipファイルを展開 ： UnZip Data
		mEXStorage.unZip(getApplicationContext(), "assets.zip", 
				getApplicationContext().getString(R.string.app_name), true, 0);
		//ダウンロードできたバージョンを保存
		if(_fileLoader.isError() >= 0) _shared.edit().putInt(KEY_SKIN_VERSION, _myVersion).commit();
		
		return v_ret;

	}//end dataUpdate3(assets.zipの展開)
	/************************************************************************************
	 * ロード用インスタンス
	 */
	private void initFileLoader(String itemURL, String arg_file) {
		
		Log.d(TAG, "initFileLoader");
		
		File directory = new File(
				mEXStorage.getEXstragePath(getApplicationContext(),
						getApplicationContext().getString(R.string.app_name), 0));
		mEXStorage.makedir(getApplicationContext(), getApplicationContext().getString(R.string.app_name), 0);
		Log.d(TAG, "initFileLoader dir=" + directory.toString());
		// The file is written into the app's folder on external storage, which makedir creates
		// first. Each call replaces _fileLoader, so the handler always polls the latest download.
		File outputFile = new File(directory, arg_file);
		Log.d(TAG, "initFileLoader file=" + outputFile.toString());
		_fileLoader = new UseHttpDownload(itemURL, outputFile);
		_fileLoader.execute();
	}//end initFileLoader
	/************************************************************************************
	 * assetsフォルダにあるzipファイルをストレージに展開する
	 */
	private void unZipDataFromAssets() {
		Log.d(TAG,"unZipDataFromAssets START");
		// The bundled zip is copied out to storage first, because unZip works on the copy there.
		mEXStorage.copyAssetsFile(getApplicationContext(), 
				"assets.zip", 
				getApplicationContext().getString(R.string.app_name), 0);
		mEXStorage.unZip(getApplicationContext(), "assets.zip", 
				getApplicationContext().getString(R.string.app_name), true, 0);
		Log.d(TAG,"unZipDataFromAssets FINISH");

	}//end unZipDataFromAssets
	/************************************************************************************
	 * ProgressDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
        	_progressDialog = new ProgressDialog(this);
        	_progressDialog.setMessage(
					getResources().getString(R.string.msg_setup));
        	_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	// The dialog cannot be dismissed by the user, so it stays open until the handler
        	// dismisses it or startWebView removes it.
        	_progressDialog.setCancelable(false);
            break;
        default:
            break;
        }

        // For an id other than 0 this returns whatever dialog was created before, which may be
        // null.
        return _progressDialog;
	}

}
