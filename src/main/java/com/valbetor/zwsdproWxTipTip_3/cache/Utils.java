package com.valbetor.zwsdproWxTipTip_3.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class Utils {
	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 资源的缓存文件名：url的路径，去掉开头的斜杠、参数和锚点；url不指向文件时为空
	 */
	public static String getResourcesFileName(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null || path.endsWith("/")) {
			return "";
		}
		return path.replaceFirst("^/+", "");
	}
}
