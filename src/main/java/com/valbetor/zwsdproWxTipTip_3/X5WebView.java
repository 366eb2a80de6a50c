package com.valbetor.zwsdproWxTipTip_3;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 游戏页面使用的X5 WebView，由布局activity_webview_test加载
 */
public class X5WebView extends WebView {
	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
