/*
 * Looks up an installed package's info with no extra flags and turns the not-installed case into a
 * null return, so callers can test installation with a null check.
 */
package com.evrotia.go.gomarket.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppUtils {

	/**
	 * 获取已安装程序的包信息
	 * 
	 * @return 未安装时返回null
	 */
	public static PackageInfo getAppPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
