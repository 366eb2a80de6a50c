package com.valbetor.zwsdproWxTipTip_3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Launcher, not a test: `mvn -q test -Dtest=Start`. Robolectric plays the phone: it starts the
 * manifest's launcher activity, shows the dialog on screen, presses 同意并继续 and prints what the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		System.out.println(((TextView) shadowOf(dialog).getView()).getText());
		System.out.println("Pressing " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		X5WebView webView = activity.findViewById(R.id.x5_webview);
		System.out.println("Loaded: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
	}
}
