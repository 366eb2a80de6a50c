package com.valbetor.zwsdproWxTipTip_3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valbetor.zwsdproWxTipTip_3.cache.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptLog.class)
public class MainActivityTest {
	/** Keeps every script the page is given, where ShadowWebView keeps the last. */
	@Implements(WebView.class)
	public static class ScriptLog extends ShadowWebView {
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
		}
	}

	private static void agree() {
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_privacy", 0).edit().putBoolean("privacy_agree", true).commit();
	}

	private static WebView web(MainActivity activity) {
		return (WebView) ((X5WebView) activity.findViewById(R.id.x5_webview)).getView();
	}

	private static WebView launch() {
		agree();
		return web(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File sd(String path) {
		return new File(FileUtils.getSDCardPath() + path);
	}

	@Test
	public void consentDialogAgreeStoresAndOpensGame() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.privacy_text), ((TextView) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.getSharedPreferences("sp_privacy", 0).getBoolean("privacy_agree", false));
		assertNotNull(activity.findViewById(R.id.x5_webview));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void consentDialogRefuseEndsProcess() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void gameStartLoadsHomeAndDestroysWebView() {
		agree();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView view = web(controller.get());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getSettings().getDomStorageEnabled());
		assertNotEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(shadowOf(view).getLastLoadedUrl().matches("http://game\\.example\\?urlChannel=zwsd&gameId=zjty2&dummy=1\\?rds=\\d+"));
		controller.destroy();
		assertTrue(shadowOf(view).wasDestroyCalled());
	}

	@Test
	public void channelEntrySetsPartnerPayParameters() throws Exception {
		WebView view = launch();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay?appwd=1");
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("&version=1.0.0&urlChannel=zjty&PTadid=YOUR_AD_ID&PTadkey=YOUR_AD_KEY&"));

		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("META-INF/channel_ad7_key9"));
		}
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
		view = launch();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay?appwd=1");
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("&PTadid=ad7&PTadkey=key9&"));

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("META-INF/channel_ad8"));
		}
		view = launch();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay?appwd=1");
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("&PTadid=ad8&"));
	}

	@Test
	public void linkRouting() {
		WebView view = launch();
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(view, "http://pay.example/order?id=3"));
		assertEquals("http://pay.example/order?id=3", shadowOf(view).getLastLoadedUrl());
		assertEquals("http://pay.example", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
		client.shouldOverrideUrlLoading(view, "http://pay.example/pay?appwd=1");
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("http://pay.example/pay?appwd=1&ptmode=android&appmode=none&appid=10000000&"));
		client.shouldOverrideUrlLoading(view, "http://pay.example/pay?appwd=1&appmode=x");
		assertEquals("http://pay.example/pay?appwd=1&appmode=x", shadowOf(view).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepay=1"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("weixin://wap/pay?prepay=1", started.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));

		assertFalse(client.shouldOverrideUrlLoading(view, "ftp://files.example/a"));
		assertEquals("http://pay.example/pay?appwd=1&appmode=x", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void accountAndServerMemory() throws Exception {
		WebView view = launch();
		WebViewClient client = shadowOf(view).getWebViewClient();
		File account = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a_propertise.txt");
		client.shouldInterceptRequest(view, "http://pay.example/user/param?name=null&pass=pw");
		assertFalse(account.exists());
		client.shouldInterceptRequest(view, "http://pay.example/user/param?name=bob&pass=pw&sid=7&ip=s1.example&port=&sname=x");
		assertFalse(sd("AAA/a_server.txt").exists());
		client.shouldInterceptRequest(view, "http://pay.example/user/param?name=bob&pass=pw&sid=7&ip=s1.example&port=8001&sname=%E4%B8%80%E5%8C%BA");
		assertEquals("bob#pw", new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8));
		assertFalse(sd("AAA/a_propertise.txt").exists());
		assertEquals("7#s1.example#8001#一区", new String(Files.readAllBytes(sd("AAA/a_server.txt").toPath()), StandardCharsets.UTF_8));

		ScriptLog.scripts.clear();
		client.onPageFinished(view, "http://game.example/");
		String[] stored = {"ZWSD_GAME_NAMEID", "bob", "ZWSD_GAME_SECRET", "pw", "ZWJH_serverSelectID", "7",
				"ZWJH_serverSelectIp", "s1.example", "ZWJH_serverSelectProt", "8001", "ZWJH_serverSelectName", "一区"};
		for (int i = 0; i < stored.length; i += 2) {
			assertTrue(ScriptLog.scripts.contains("window.localStorage.setItem(\"" + stored[i] + "\",\"" + stored[i + 1] + "\");"));
		}
	}

	@Test
	public void delCacheRemovesCacheFolder() throws Exception {
		WebView view = launch();
		File cached = sd("AAA/ccc/res/a.png");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://pay.example/user/del_cache");
		assertFalse(sd("AAA/ccc").exists());
	}

	@Test
	public void resourcesAreCachedTwoMonths() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		WebView view = launch();
		WebViewClient client = shadowOf(view).getWebViewClient();
		try {
			WebResourceResponse first = client.shouldInterceptRequest(view, base + "/res/ui/bg.png?v=2");
			assertEquals("image/png", first.getMimeType());
			assertArrayEquals("/res/ui/bg.png".getBytes(StandardCharsets.UTF_8), first.getData().readAllBytes());
			assertTrue(sd("AAA/ccc/res/ui/bg.png").isFile());
			client.shouldInterceptRequest(view, base + "/res/ui/bg.png?v=2");
			assertEquals(1, requests.get());

			assertNull(client.shouldInterceptRequest(view, "http://admin.example/a.png"));
			assertNull(client.shouldInterceptRequest(view, "http://pay.example/a.png"));
			assertNull(client.shouldInterceptRequest(view, base + "/"));
			assertNull(client.shouldInterceptRequest(view, base + "/a.txt"));
			assertEquals(1, requests.get());

			sd("AAA/ccc/res/ui/bg.png").setLastModified(System.currentTimeMillis() - 61L * 24 * 3600 * 1000);
			client.shouldInterceptRequest(view, base + "/res/ui/bg.png?v=2");
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertArrayEquals("/res/ui/bg.png".getBytes(StandardCharsets.UTF_8),
				client.shouldInterceptRequest(view, base + "/res/ui/bg.png?v=2").getData().readAllBytes());
		assertNull(client.shouldInterceptRequest(view, base + "/res/other.js"));
	}

	@Test
	public void backKeyWalksHistoryOrAsks() {
		WebView view = launch();
		MainActivity activity = (MainActivity) view.getContext();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("是否退出游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(view).pushEntryToHistory("http://game.example/list");
		shadowOf(view).pushEntryToHistory("http://game.example/server");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("是否返回游戏列表页面？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(view).pushEntryToHistory("http://game.example/play");
		shadowOf(view).pushEntryToHistory("http://game.example/room");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, view.copyBackForwardList().getCurrentIndex());
	}

	@Test
	public void brandingViewIsHiddenOnLayout() {
		WebView view = launch();
		MainActivity activity = (MainActivity) view.getContext();
		TextView brand = new TextView(activity);
		brand.setText("QQ浏览器");
		activity.addContentView(brand, new android.view.ViewGroup.LayoutParams(100, 50));
		idle();
		assertEquals(View.GONE, brand.getVisibility());
	}

	@Test
	public void refusedPermissionShowsNotice() {
		WebView view = launch();
		MainActivity activity = (MainActivity) view.getContext();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		int[] granted = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		granted[1] = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		idle();
		assertEquals("应用没有获取权限，请到设置页面添加权限以后再从新打开", ShadowToast.getTextOfLatestToast());
	}
}
