/*
 * Hosts a web game in an X5WebView, gated by a one-time privacy consent kept in shared
 * preferences. onCreate either shows the consent dialog or goes straight to toGame, which records
 * consent, requests permissions, reads a channel from the APK's entry names, builds the home URL
 * and calls initWebview. The WebViewClient routes payment and app-scheme links, saves name,
 * password and server values sent by a special request, and serves recognised static resources
 * through DVDUrlCache. After each page finishes, it pushes the saved values into the page's
 * localStorage through writeData. The back key walks history or asks before leaving.
 */
package com.valbetor.zwsdproWxTipTip_3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valbetor.zwsdproWxTipTip_3.cache.DVDUrlCache;
import com.valbetor.zwsdproWxTipTip_3.cache.FileUtils;
import com.valbetor.zwsdproWxTipTip_3.cache.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends Activity {
	/**
	 * Built once in toGame from mHomeUrl plus a timestamp, and loaded by viewloadUrl.
	 */
	private String makeHomeUrl;

	/**
	 * Non-final defaults that toGame may overwrite from the channel string; getAPPurlStr sends the
	 * current values.
	 */
	private static String appadid = "YOUR_AD_ID";
	private static final String gameAppID = "10000000";
	private static String appadkey = "YOUR_AD_KEY";
	private static final String appmode = "none";

	private String[] permissions_1 = {Manifest.permission.WRITE_EXTERNAL_STORAGE};//设置权限数组
	/**
	 * GETPERMISSION_SUCCESS is the request code passed to requestPermissions and checked in
	 * onRequestPermissionsResult; GETPERMISSION_FAILER is the only message MyHandler acts on.
	 */
	private static final int GETPERMISSION_SUCCESS = 1;
	private static final int GETPERMISSION_FAILER = 2;
	private static final int GETPERMISSION_SUCCESS_WRITE = 3;
	/**
	 * Preference file and key for the consent flag; the flag reads false until toGame writes it,
	 * so the first launch shows the dialog.
	 */
	private static final String SP_PRIVACY = "sp_privacy";
	private static final String PRIVACY_AGREE = "privacy_agree";
	private static final String mHomeUrl = "http://game.example?urlChannel=zwsd&gameId=zjty2&dummy=1";
	private X5WebView mX5WebView;
	private DVDUrlCache dvdUrlCache;

	/**
	 * Created during activity construction, so it posts to the main thread's looper and may show
	 * toasts.
	 */
	private MyHandler myHandler = new MyHandler();
	private String TAG = "zwsd";
	public Context  context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		SharedPreferences sp = getSharedPreferences(SP_PRIVACY, MODE_PRIVATE);
		boolean isAgree = sp.getBoolean(PRIVACY_AGREE,false);
		System.out.println("isAgree:"+isAgree);
		// Only the positive button leads on, through toGame, which stores the flag so later
		// launches skip the dialog; the negative button kills the process.
		if(!isAgree){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("温馨提示");
			TextView tv = new TextView(this);
			tv.setText(R.string.privacy_text);    //内容
			tv.setMovementMethod(LinkMovementMethod.getInstance());//如果想显示link必须设置。
			builder.setView(tv);
			builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.out.println("yes");

					dialog.cancel();
					toGame();
				}
			});
			builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.out.println("no");
					exitApp();
				}
			});
			builder.show();
		}else{
			toGame();
		}
	}

	/**
	 * Kills the app's own process at once, so no further lifecycle callbacks such as onDestroy
	 * run.
	 */
	private void exitApp(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/**
	 * Consent is written before anything else, so it is recorded even if a later step fails.
	 */
	private void toGame(){
		SharedPreferences sp = getSharedPreferences(SP_PRIVACY, MODE_PRIVATE);
		sp.edit().putBoolean(PRIVACY_AGREE,true).apply();

		// The request is asynchronous and the layout is set without waiting for its result; a
		// refusal only produces a toast through MyHandler.
		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_SYNC_SETTINGS,Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,Manifest.permission.REORDER_TASKS,Manifest.permission.WRITE_EXTERNAL_STORAGE}, GETPERMISSION_SUCCESS);
		setContentView(R.layout.activity_webview_test);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// For example, channel "123_abc" sets appadid to "123" and appadkey to "abc"; "123" alone
		// keeps the default key; an empty channel keeps both defaults.
		String Channel = getChannel(context);
		if(!Channel.equals("")){
			String ChannelAddress [] = Channel.split("_");
			appadid = ChannelAddress[0];
			if(ChannelAddress.length > 1)
				appadkey = ChannelAddress[1];
		}
		// The timestamp makes each launch's URL distinct, so a cached copy of the start page is
		// not reused.
		makeHomeUrl = mHomeUrl + "?rds=" + System.currentTimeMillis();

		initHardwareAccelerate();
		mX5WebView = findViewById(R.id.x5_webview);

		initWebview();

	}
	/**
	 * Handles only GETPERMISSION_FAILER; any other what code is ignored.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case GETPERMISSION_FAILER:
					Toast.makeText(MainActivity.this,"应用没有获取权限，请到设置页面添加权限以后再从新打开",Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int result : grantResults) {
			if (requestCode == GETPERMISSION_SUCCESS && result != PackageManager.PERMISSION_GRANTED) {
				myHandler.sendEmptyMessage(GETPERMISSION_FAILER);
				break;
			}
		}
	}
	/**
	 * 开启加速
	 */
	private void initHardwareAccelerate() {
		// Any exception is swallowed, so a failure leaves the window's default rendering mode in
		// place.
		try{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}catch(Exception e){
		}
	}

	private void initWebview(){
		dvdUrlCache = new DVDUrlCache(this);
		View decorView = getWindow().getDecorView();
		// Runs on every layout change and hides only the first view whose text contains the given
		// label, so the label stays hidden after views are rebuilt.
		decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				ArrayList<View> outView = new ArrayList<>();
				getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
				if (outView != null && outView.size() > 0) {
					outView.get(0).setVisibility(View.GONE);
				}
			}
		});
		mX5WebView = findViewById(R.id.x5_webview);
		// JavaScript and DOM storage are needed because writeData writes into the page's
		// localStorage.
		mX5WebView.getSettings().setJavaScriptEnabled(true);
		mX5WebView.getSettings().setDomStorageEnabled(true);
		mX5WebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mX5WebView.getSettings().setAllowFileAccess(true);
		mX5WebView.getSettings().setUseWideViewPort(true);//打开视图宽度
		mX5WebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "========view onlick========"+url);
				boolean retResult = true;
				if(url.indexOf("i.ali213.net") != -1){
					view.loadUrl(url);
				}else if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://")
						|| url.startsWith("https://jq.qq.com") || url.startsWith("mqqapi")) {//微信,支付宝或qq的客户端支付页面
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(MainActivity.this,"没有可以打开此链接的应用",Toast.LENGTH_SHORT).show();
					}
				} else {
					if (url.startsWith("http")) {
						if(url.startsWith("https://web.iapppay.com") || url.startsWith("http://web.iapppay.com") || url.startsWith("http://pay.example") || url.startsWith("https://pay.example") || url.indexOf("portal.example") != -1 || url.startsWith("http://portal.example") || url.startsWith("https://portal.example")){ //我们的充值页面
							Map<String, String> extraHeaders = new HashMap<String, String>();
							extraHeaders.put("Referer","http://pay.example");
							//拼接参数
							if(url.indexOf("?appwd=") != -1 && url.indexOf("&appmode=") == -1 ){//合作商支付
								url+= "&"+getAPPurlStr();
							}
							view.loadUrl(url, extraHeaders);
						}else{//非充值支付页面
							view.stopLoading();
							retResult = false;
						}
					}else{
						retResult = false;
						view.stopLoading();
					}

				}
				return retResult;
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);

			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				super.onPageStarted(webView, url, bitmap);
			}

			@Override
			public void onLoadResource(WebView webView, String url) {
				super.onLoadResource(webView, url);
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				String filepath = getFilesDir()+"/a_propertise.txt";//账号密码在应用私有目录
				String all_p = "";
				Map<String,String> maps = new HashMap<>();
				Log.e("onPageFinished", "=======onPageFinished======"+filepath);
				File f = new File(filepath);
				all_p = DVDUrlCache.getFileContent(f);
				if(all_p != null && !all_p.equals("")){//采用本地存储数据
					// For example, "n1#p1" gives two fields, so the name is n1 and the password is
					// p1; a file with no "#" is ignored.
					String[] data= all_p.trim().split("#");
					if(data.length >= 2){
						String game_name = data[0];
						String game_pass = data[1];
						Log.e("onPageFinished", "=======name======"+game_name);

						maps.put("ZWSD_GAME_NAMEID",game_name);//缓存角色信息
						maps.put("ZWSD_GAME_SECRET",game_pass);

					}
				}
				// The file name matches the one shouldInterceptRequest passes to
				// dvdUrlCache.store; it expects id, ip, port and name in that order.
				filepath = FileUtils.getSDCardPath()+"AAA/a_server.txt";
				f = new File(filepath);
				all_p = DVDUrlCache.getFileContent(f);
				if(all_p != null && !all_p.equals("")){//采用本地存储数据
					String[] data= all_p.trim().split("#");
					if(data.length >= 4){
						String server_id = data[0];
						String server_ip = data[1];
						String port = data[2];
						String name = data[3];
						maps.put("ZWJH_serverSelectID",server_id);
						maps.put("ZWJH_serverSelectIp",server_ip);
						maps.put("ZWJH_serverSelectProt",port);
						maps.put("ZWJH_serverSelectName",name);


					}
				}
				writeData(maps);
			}



			@Override
			public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
				WebResourceResponse resp = null;
				try{
					// The del_cache request only clears the directory; the request itself still
					// goes through the checks below. Errors are only logged.
					if(url.indexOf("pay.example/user/del_cache") != -1){
						String path = FileUtils.getSDCardPath()+"AAA/ccc/";
						DVDUrlCache.deleteDirectory(path);
					}
				}catch (Exception ex){
					Log.i(TAG, "=======load resource error======="+url);
				}

				try{
					// Values are taken by position, not by key. For example,
					// "...param?n=n1&p=p1&s=3&i=h&o=80&m=S%201" gives six parts: name, password,
					// server id, ip, port and name. With fewer than two parts the method returns
					// null early.
					if(url.indexOf("pay.example/user/param") != -1){//说明存储名称,密码
						Log.e(TAG, "========================store name password=======================");
						String urls[] = url.split("\\?");//http://www/user/param?aa=1&bb=2&cc=3
						if(urls.length <= 1)
							return null;
						String params[] = urls[1].split("&");//aa=1&bb=2&cc=3
						if(params.length <= 1)
							return null;
						String name = "";
						String pass = "";
						String p1[] = params[0].split("=");//aa=1
						if(p1.length >= 2){
							// A value of "" or the text "null" counts as missing. With split("="),
							// "k=a=b" keeps only "a".
							if(p1[1].equals("") || p1[1].equals("null")){

							}else{
								name = p1[1];
							}
						}
						String p2[] = params[1].split("=");//aa=1
						if(p2.length >= 2){
							if(p2[1].equals("") || p2[1].equals("null")){

							}else{
								pass = p2[1];
							}
						}
						Log.e(TAG, "========================store name password======================="+name);
						// The file is written only when both values are present, and MODE_PRIVATE
						// replaces its earlier content.
						if(!name.equals("") && !pass.equals("")){
							try(FileOutputStream out = openFileOutput("a_propertise.txt", MODE_PRIVATE)){
								out.write((name+"#"+pass).getBytes("UTF-8"));
							}
						}

						String server_id ="";
						String server_ip ="";
						String port ="";
						String server_Name ="";
						// Server values are stored only when there are exactly six parameters and
						// all four are non-empty. Only the server name is URL-decoded, so "S%201"
						// becomes "S 1".
						if(params.length == 6){//存储服务器信息
							String ps2[] = params[2].split("=");//aa=1
							if(ps2.length >= 2){
								if(ps2[1].equals("") || ps2[1].equals("null")){

								}else{
									server_id = ps2[1];
								}
							}
							String ps3[] = params[3].split("=");//aa=1
							if(ps3.length >= 2){
								if(ps3[1].equals("") || ps3[1].equals("null")){

								}else{
									server_ip = ps3[1];
								}
							}
							String ps4[] = params[4].split("=");//aa=1
							if(ps4.length >= 2){
								if(ps4[1].equals("") || ps4[1].equals("null")){

								}else{
									port = ps4[1];
								}
							}
							String ps5[] = params[5].split("=");//aa=1
							if(ps5.length >= 2){
								if(ps5[1].equals("") || ps5[1].equals("null")){

								}else{
									server_Name = URLDecoder.decode(ps5[1] , "UTF-8");
								}
							}
							if(!server_id.equals("") && !server_ip.equals("") && !port.equals("") && !server_Name.equals(""))
								dvdUrlCache.store(server_id+"#"+server_ip+"#"+port+"#"+server_Name,"a_server.txt");
						}

					}else{
						// The first part of the non-parameter branch: an empty file name and the
						// three excluded hosts all return null, so those requests are never
						// cached.
						String res_file_name = Utils.getResourcesFileName(url);
						if (TextUtils.isEmpty(res_file_name)) {//参数不正常
							return null;
						}
						if(url.indexOf("admin.example") != -1){
							Log.e(TAG, "===========no cache admin.example=========="+url);
							return null;
						}else if(url.indexOf("203.0.113.10") != -1){
							Log.e(TAG, "===========no cache 203.0.113.10=========="+url);
							return null;
						}else if(url.indexOf("pay.example") != -1){//充值页面，登录后获取账号密码等信息
							Log.e(TAG, "===========no cache pay.example=========="+url);
							return null;
						}
						// Each check looks for the text anywhere in the URL, not only at the
						// extension, and the last match wins. For example, "a.json" matches "js"
						// and then "json", giving application/json. "x.jpg?v=css" matches css and
						// then jpg, giving image/jpg.
						String file_type = "";
						if( url.lastIndexOf("png") != -1)
							file_type = "image/png";
						if(url.lastIndexOf("js") != -1)
							file_type = "text/javascript";
						if( url.lastIndexOf("css") != -1)
							file_type = "text/css";
						if( url.lastIndexOf("ico") != -1)
							file_type = "image/ico";
						if( url.lastIndexOf("jpg") != -1)
							file_type = "image/jpg";
						if( url.lastIndexOf("json") != -1)
							file_type = "application/json";
						if(url.lastIndexOf("mp3") != -1)
							file_type = "audio/mpeg";
						if(url.lastIndexOf("zips") != -1)
							file_type = "application/x-zip-compressed";
						if(url.lastIndexOf("exml") != -1)//自定义文件
							file_type = "text/html";

						// Returning null here sends unknown types to the network without
						// registering them.
						if (file_type.equals("")) {
							//未识别的文件类型不缓存,直接从网页加载
							Log.e(TAG, "===========no cache url=========="+url);
							return null;
						}
						//注册起作用时间为2个月
						dvdUrlCache.register(url,res_file_name,file_type,"UTF-8",DVDUrlCache.TWO_MONTH);
						//判断手机网络并获取缓存资源或者从网络获取
						if (Utils.isNetworkConnected(MainActivity.this)) {
							// Both branches call load in the same way; network state only changes
							// the log line. Any exception leaves resp null, so the WebView fetches
							// the URL itself.
							resp = dvdUrlCache.load(url);
						} else {
							Log.e(TAG, "=======no network======="+url);
							resp = dvdUrlCache.load(url);
						}
					}
				}catch (Exception ex){
					Log.i(TAG, "=======load resource error======="+url);
				}
				return resp;

			}
		});
		viewloadUrl();
	}

	/**
	 * JSONObject.quote escapes quotes and backslashes, so a password containing a quote stays a
	 * single string literal. Both paths are asynchronous and their results are ignored.
	 */
	public void writeData(Map<String,String> maps){
		// 因为该方法在 Android 4.4 版本才可使用，所以使用时需进行版本判断
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (Map.Entry<String,String> en:maps.entrySet())
			{
				String key = en.getKey();
				String val = en.getValue();
				// 键值作为转义后的字符串字面量写入脚本
				mX5WebView.evaluateJavascript("window.localStorage.setItem("+JSONObject.quote(key)+","+JSONObject.quote(val)+");", null);
			}
		} else {
			for (Map.Entry<String,String> en:maps.entrySet())
			{
				String key = en.getKey();
				String val = en.getValue();
				mX5WebView.loadUrl("javascript:localStorage.setItem("+JSONObject.quote(key)+","+JSONObject.quote(val)+");");
			}
		}
	}

	/**
	 * Loads the start URL built in toGame; initWebview calls this last, after the client is
	 * installed, so the first load already goes through it.
	 */
	private void viewloadUrl() {
		Log.e("========makeHomeUrl=========",makeHomeUrl);
		mX5WebView.loadUrl(makeHomeUrl);
	}

	/**
	 * 拼接参数
	 */
	private String getAPPurlStr(){
		String versionname = "1.0.0";
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "ptmode=android&appmode="+appmode+"&appid="+gameAppID+"&version="+versionname+"&urlChannel=zjty&PTadid="+appadid+"&PTadkey="+appadkey+"&rds="+System.currentTimeMillis();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mX5WebView!=null && mX5WebView.canGoBack()) {
				WebBackForwardList backForwardList = mX5WebView.copyBackForwardList();
				int currentIndex = backForwardList.getCurrentIndex();
				if(currentIndex > 1){
					mX5WebView.goBackOrForward(1-currentIndex);
				}else{
					AlertDialog.Builder builder  = new AlertDialog.Builder(this) ;
					builder.setTitle("提示") ;
					builder.setMessage("是否返回游戏列表页面？") ;
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							mX5WebView.goBack() ;
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show() ;


				}
				return true;
			}else{
				AlertDialog.Builder builder  = new AlertDialog.Builder(this) ;
				builder.setTitle("提示") ;
				builder.setMessage("是否退出游戏") ;
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						MainActivity.this.finish();
						System.exit(0);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show() ;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mX5WebView!=null){
			mX5WebView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * 获取渠道号
	 */
	private String getChannel(Context context) {
		ApplicationInfo appinfo = context.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String ret = null;
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith("META-INF/channel")) {
					ret = entryName;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		String channel = "";
		if (ret != null) {
			String[] split = ret.split("_");
			if (split != null && split.length >= 2) {
				channel = ret.substring(split[0].length() + 1);
				Log.e("渠道号",channel);
			}
		}
		return channel;
	}


}
