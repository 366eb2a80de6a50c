package com.valbetor.zwsdproWxTipTip_3.cache;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	/**
	 * SD卡根目录，以分隔符结尾
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}
}
