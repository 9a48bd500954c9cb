/*
 * Static helpers that gather device and app data, and that send the user to an app store, a
 * browser or a background download. Package lookups fill a CheckBean through scanAllUnionPackage,
 * while getVps, getLanguage and getVirtualIMEI build request fields. For updates, operateItem and
 * updateAllApp first check whether the com.android.vending package exists. They then try the
 * store, then a direct download through UnionProtocolDownloadService when the URL contains ".apk",
 * and finally a browser, moving on only when the earlier step fails or does not apply. The only
 * persistent state is the random device id kept in SharedPreferences by the nested Statistics
 * class.
 */
package com.sytadex.util.unionprotocol;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sytadex.util.unionprotocol.protocol.CheckBean;
import com.sytadex.util.unionprotocol.protocol.PublicDefine;
import com.sytadex.util.unionprotocol.protocol.ResultBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Util {

	/**
	 * 根据包名获取版本号
	 * 
	 * @param context
	 *            上下文
	 * @param packageName
	 *            包名
	 * @return 如果获取到了返回版本号，否则返回0
	 */
	public static int getVersionCodeByPkgName(Context context, String packageName) {
		// Stays 0 both for a null package name, where no lookup is made, and for a package that is
		// not installed, so callers cannot tell the two cases apart.
		int versionCode = 0;
		if (packageName != null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				// Flags 0 requests no extra data; only versionCode is read.
				PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
				versionCode = pi.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	/**
	 * 根据包名获取名称
	 * 
	 * @param context
	 *            上下文
	 * @param packageName
	 *            包名
	 * @return 如果获取到了就返回，否则返回null
	 */
	public static String getAppNameByPkgName(Context context, String packageName) {
		String name = null;
		PackageManager pm = context.getPackageManager();
		try {
			// A missing package throws NameNotFoundException, which is caught so the method
			// returns null instead of failing.
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			name = info.loadLabel(pm).toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 返回指定Action，Category下的所有应用包名以及版本号。
	 * 
	 * @param context
	 *            上下文
	 * @param action
	 *            Action
	 * @param category
	 *            Category
	 * @param checkBean
	 *            需要保存的数据
	 */
	public static void scanAllUnionPackage(Context context, String action, String category,
			CheckBean checkBean) {
		// With a null context or checkBean nothing is scanned and checkBean is left untouched.
		if (context != null && checkBean != null) {
			Intent intent = new Intent();
			if (action != null) {
				intent.setAction(action);
			}
			if (category != null) {
				intent.addCategory(category);
			}
			// Every activity that matches the built intent is returned, so a package with several
			// matching activities is passed to addChild once per activity.
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
			int size = list.size();
			for (int i = 0; i < size; i++) {
				final String packageName = list.get(i).activityInfo.packageName;
				// Each package triggers its own PackageManager lookup; a package that cannot be
				// resolved is added with version 0.
				checkBean.addChild(packageName, getVersionCodeByPkgName(context, packageName));
			}
		}
	}

	/**
	 * 获得VPS字段
	 * 
	 * @param context
	 * @param imsi
	 *            IMSI
	 * @return URL编码后的VPS字段
	 */
	public static String getVps(Context context, String imsi) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm); // 窗口尺寸，像素
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Fields are joined with '#' in a fixed order, for example
		// "1#Android#Pixel#460001234#166#720_1280#01.01.00". A null imsi is appended as the text
		// "null".
		StringBuilder sb = new StringBuilder(64);
		sb.append("1#") // 数据格式版本号
				.append("Android#") // 操作系统
				.append(Build.MODEL + "#")// 型号
				.append(imsi + "#") // imsi
				.append("166#") // 协议版本号
				.append(width + "_" + height + "#") // 窗口长宽
				.append("01.01.00");
		String vps = sb.toString();
		try {
			// Encoding turns '#' into %23 and spaces in the model name into '+', so the value can
			// sit in a query string. If UTF-8 were unsupported, the raw string would be returned.
			vps = URLEncoder.encode(vps, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return vps;
	}

	/**
	 * 获取语言和国家代码，如zh-CN
	 * 
	 * @return
	 */
	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		final String language = locale.getLanguage();
		final String country = locale.getCountry();
		// Joins language and country with a dash, e.g. "en" and "US" give "en-US". A locale with
		// no country yields "en-".
		return String.format("%s-%s", language, country);
	}

	/**
	 * 获取虚拟的设备识别码（保存在SharedPreferences中的随机数）
	 * 
	 * @param context
	 * @return
	 */
	public static String getVirtualIMEI(Context context) {
		// A new Statistics is created on each call, but the id lives in SharedPreferences, so
		// every call reads the same stored value.
		return new Statistics().getVirtualIMEI(context);
	}

	/**
	 * Keeps one random id under a private preferences file. The default returned when no id is
	 * stored marks that one must still be generated.
	 */
	private static class Statistics {

		private final String RANDOM_DEVICE_ID = "random_device_id";
		private final String DEFAULT_RANDOM_DEVICE_ID = "0000000000000000";
		private final String SHAREDPREFERENCES_RANDOM_DEVICE_ID = "randomdeviceid";

		public String getVirtualIMEI(Context context) {
			String DeviceId = getDeviceIdFromSharedpreference(context);
			// Only the default value causes a new id to be made. Any stored id, once saved, is
			// returned unchanged on later calls.
			if (DeviceId != null && DeviceId.equals(DEFAULT_RANDOM_DEVICE_ID)) {
				long newDeviceid = SystemClock.elapsedRealtime();
				try {
					// Adds a random magnitude to the uptime so that two devices booted at the same
					// moment still get different ids. If saving throws, the new id is still
					// returned, but it is not kept, so the next call generates a different one.
					newDeviceid += Math.abs(new Random().nextLong());
					saveDeviceIdToSharedpreference(context, newDeviceid);
				} catch (Exception e) {
					e.printStackTrace();
				}

				DeviceId = String.valueOf(newDeviceid);
			}
			return DeviceId;
		}

		private void saveDeviceIdToSharedpreference(Context context, long deviceId) {
			SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_RANDOM_DEVICE_ID,
					Context.MODE_PRIVATE);
			// commit writes synchronously, so the id is on disk before getVirtualIMEI returns.
			sp.edit().putString(RANDOM_DEVICE_ID, String.valueOf(deviceId)).commit();
		}

		private String getDeviceIdFromSharedpreference(Context context) {
			SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_RANDOM_DEVICE_ID,
					Context.MODE_PRIVATE);

			return sp.getString(RANDOM_DEVICE_ID, DEFAULT_RANDOM_DEVICE_ID);

		}
	}

	/**
	 * 跳转到market安装或者下载程序
	 * 
	 * @param context
	 *            上下文
	 * @param marketUrl
	 *            连接格式为market://details?id=%s
	 * @return 如果成功跳转到market，返回true；否则返回false，。
	 */
	public static boolean gotoMarket(Context context, String marketUrl) {
		boolean isSuccess = false;
		if (context != null && marketUrl != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
			// Restricting the intent to com.android.vending stops other apps that handle market
			// URLs from taking it. In that case startActivity fails and false is returned.
			intent.setPackage("com.android.vending");
			// NEW_TASK is required because the context may not be an Activity, as with a service
			// or an application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				isSuccess = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 跳转到MarketMyApp
	 * 
	 * @param context
	 * @return
	 */
	public static boolean gotoMarketMyApp(Context context) {
		boolean isSuccess = false;
		if (context != null) {
			// An uninstalled store reports 0, which sends it down the launch-intent branch below.
			final int version_code = getVersionCodeByPkgName(context, "com.android.vending");
			Intent intent;
			// Store versions at or above NEW_MARKET_VERSION_CODE are opened straight on their
			// downloads screen by explicit class name. Older ones are simply launched.
			if (version_code >= PublicDefine.NEW_MARKET_VERSION_CODE) {
				intent = new Intent("com.google.android.finsky.VIEW_MY_DOWNLOADS");
				intent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
			} else {
				intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
			}
			try {
				// Any failure to start, including an unresolvable intent, is caught and reported
				// as false. updateAllApp relies on this to fall back to per-app updates.
				context.startActivity(intent);
				isSuccess = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 启动浏览器
	 * 
	 * @param context
	 *            上下文
	 * @param url
	 * @return 如果打开成功，返回true；否则返回false
	 */
	public static boolean gotoBrowser(Context context, String url) {
		boolean isSuccess = false;
		if (context != null && url != null) {
			Uri uri = Uri.parse(url);
			// A null url is rejected above, so gotoBrowser returns false. operateItem and
			// updateAppWithoutMarket depend on this when no HTTP address is present.
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
					isSuccess = true;
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	/**
	 * 跳转到下载，安装界面，或者下载apk包到指定目录
	 * 
	 * 一般格式形如http://www.****.*****.apk，并且指向apk资源地址
	 * 
	 * @param context
	 *            上下文
	 * @param gauAdInfo
	 *            数据
	 * @return 0表示跳转到market，1表示打开浏览器，2表示通知栏下载保存文件，3表示均未成功
	 */
	public static int operateItem(Context context, HashMap<Integer, String> gauAdInfo,
			String fileName) {
		if (context != null && gauAdInfo != null && gauAdInfo.size() > 0) {
			// Ordering: the store link is tried first, then a direct ".apk" download, then the
			// browser. Without the store, only the last two are tried. A null or failed browser
			// launch ends in UPDATE_FAIL.
			if (Util.isExistGoogleMarket(context)) {
				// 判断是否存在google market，
				if (gotoMarket(context, gauAdInfo.get(PublicDefine.URL_TYPE_GOOGLE_MARKET))) {
					return PublicDefine.UPDATE_GOTO_MARKET;
				}
				// 判断是否是一个直接的apk文件地址，如果是，则通知栏直接下载
				String downloadUrl = gauAdInfo.get(PublicDefine.URL_TYPE_HTTP_SERVER);
				// The check is a plain substring test, so any URL containing ".apk" anywhere is
				// treated as a file to download. The service is started without waiting, so this
				// branch always reports UPDATE_DOWNLOAD_DIRECTLY.
				if (downloadUrl != null && downloadUrl.contains(".apk")) {
					downloadFileDirectly(context, fileName, downloadUrl);
					return PublicDefine.UPDATE_DOWNLOAD_DIRECTLY;
				}
				// 如果上面都没有，再跳转到url。
				if (gotoBrowser(context, downloadUrl)) {
					return PublicDefine.UPDATE_GOTO_BROWSER;
				}
			} else {
				String downloadUrl = gauAdInfo.get(PublicDefine.URL_TYPE_HTTP_SERVER);
				if (downloadUrl != null && downloadUrl.contains(".apk")) {
					// 提供直接的下载地址给我们
					downloadFileDirectly(context, fileName, downloadUrl);
					return PublicDefine.UPDATE_DOWNLOAD_DIRECTLY;
				}
				// 如果不是直接的apk文件地址，则打开浏览器下载
				if (gotoBrowser(context, downloadUrl)) {
					return PublicDefine.UPDATE_GOTO_BROWSER;
				}
			}
		}
		return PublicDefine.UPDATE_FAIL;
	}

	/**
	 * 判断是否有google market
	 * 
	 * @param context
	 *            上下文
	 * @return 如果存在，返回true；否则，返回false
	 */
	public static boolean isExistGoogleMarket(Context context) {
		boolean isExist = false;
		if (context != null) {
			try {
				// Creating a package context throws when the package is absent, so success here
				// means the store app is installed. Any exception counts as absent.
				context.createPackageContext("com.android.vending", 0);
				isExist = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isExist;
	}

	/**
	 * 获取当前sim卡对应的网络类型
	 * 
	 * @param context
	 *            需要非空
	 * @return 0为cmcc，1为cunicom，2为telcom, -1未知
	 */
	public static int getNetWorkType(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The prefix checks are made on the operator code of the SIM. A missing SIM or an
		// unmatched prefix ends at -1.
		String name = manager.getSimOperator();
		if (name != null) {
			if (name.startsWith("46000") || name.startsWith("46002")) {
				// 中国移动
				return PublicDefine.NETTYPE_MOBILE;
			} else if (name.startsWith("46001")) {
				// 中国联通
				return PublicDefine.NETTYPE_UNICOM;
			} else if (name.startsWith("46003")) {
				// 中国电信
				return PublicDefine.NETTYPE_TELECOM;
			}
		}
		return -1;
	}

	/**
	 * 判断是否通过代理的移动wap网络连接
	 * 
	 * @param context
	 *            上下文
	 * @return 如果是，返回true；否则，返回false
	 */
	public static boolean isCWWAPConnect(Context context) {
		boolean isCWWAP = false;
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info != null) {
			final int type = info.getType();
			// Only a mobile connection counts. Wi-Fi with a proxy set still returns false.
			if (type == ConnectivityManager.TYPE_MOBILE) {
				final String proxyHost = android.net.Proxy.getDefaultHost();
				// Either the system-wide default proxy host or the one resolved for this context
				// is enough to report a proxied connection.
				if (proxyHost != null || android.net.Proxy.getHost(context) != null)
					isCWWAP = true;
			}
		}
		return isCWWAP;
	}

	/**
	 * 获取代理host
	 * 
	 * @param context
	 *            上下文
	 */
	public static String getProxyHost(Context context) {
		return android.net.Proxy.getHost(context);
	}

	/**
	 * 获取代理端口
	 * 
	 * @param context
	 *            上下文
	 */
	public static int getProxyPort(Context context) {
		return android.net.Proxy.getPort(context);
	}

	/**
	 * 对齐移动端像素换算
	 * 
	 * @param context
	 *            需要非空
	 * @param pixel
	 *            像素点
	 * @return 适合映射到各个机型的像素
	 */
	public static int scalePxToMachine(Context context, int pixel) {
		if (context != null) {
			// The density ratio scales the given pixel count, and the product is cut to an int.
			// With no context, the pixel value is returned unscaled.
			return (int) ((context.getResources().getDisplayMetrics().densityDpi / PublicDefine.STANDARD_DENSITYDPI) * pixel);
		}
		return pixel;
	}

	/**
	 * 根据给定的文件名，文件下载地址下载，如果正在下载不做处理
	 * 
	 * @param context
	 *            上下文
	 * @param fileName
	 *            文件名，例如qq.apk
	 * @param downloadUrl
	 *            文件下载地址
	 */
	public static void downloadFileDirectly(Context context, String fileName, String downloadUrl) {
		// A null or blank file name or URL starts nothing. The values are trimmed before being
		// passed on, so surrounding spaces never reach the service.
		if (context != null && fileName != null && !"".equals(fileName.trim()) && downloadUrl != null
				&& !"".equals(downloadUrl.trim())) {
			fileName = fileName.trim();
			downloadUrl = downloadUrl.trim();
			Intent intent = new Intent();
			intent.setClass(context, UnionProtocolDownloadService.class);
			intent.putExtra("downloadFileName", fileName);
			intent.putExtra("downloadUrl", downloadUrl);
			// The service receives the file name and URL under the extra keys "downloadFileName"
			// and "downloadUrl". Handling of downloads already in progress is left to the service.
			context.startService(intent);
		}
	}

	/**
	 * 更新所有已经安装的应用程序
	 * 
	 * @param context
	 * @param allList
	 *            服务器返回的要更新的应用列表，请注意是已经安装的应用。
	 */
	public static void updateAllApp(Context context, ArrayList<ResultBean.ResultAction> allList) {
		if (context != null) {
			// The per-app fallback runs when the store is absent, or when it exists but its
			// downloads screen cannot be opened. Once that screen opens, no per-app action is
			// taken.
			if (isExistGoogleMarket(context)) {
				// 判断是否存在google market，
				if (!gotoMarketMyApp(context)) {
					// 如果google market存在，但是跳转到myapps失败了，那么采用逐个下载的方式
					updateAppWithoutMarket(context, allList);
				}
			} else {
				// 如果没有存在google market，则逐个下载
				updateAppWithoutMarket(context, allList);
			}
		}
	}

	/**
	 * 没有market的情况下更新所有程序
	 * 
	 * @param context
	 * @param allList
	 */
	private static void updateAppWithoutMarket(Context context, ArrayList<ResultBean.ResultAction> allList) {
		if (allList != null && allList.size() > 0 && context != null) {
			for (ResultBean.ResultAction resultAction : allList) {
				// mProductName is used as the download file name, so each item needs a non-blank
				// product name, or downloadFileDirectly starts nothing.
				final String downloadUrl = resultAction.mLatestVerDownloadAddress;
				// Blank or non-".apk" addresses go to the browser. A null address makes
				// gotoBrowser return false, so that item is skipped silently.
				if (downloadUrl != null && !"".equals(downloadUrl.trim())
						&& downloadUrl.contains(".apk")) {
					// 说明是一个apk，那么直接下载
					downloadFileDirectly(context, resultAction.mProductName, downloadUrl);
				} else {
					// 否则跳转到浏览器访问
					gotoBrowser(context, downloadUrl);
				}
			}
		}
	}

	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetWorkAvailable(Context context) {
		boolean isAvailable = false;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// Returns true only when an active network exists and reports itself connected. A
				// network that is still connecting counts as unavailable.
				if (info != null && info.isConnected()) {
					isAvailable = true;
				}
			}
		}
		return isAvailable;
	}
	
	/**
	 * 获取当前时间与指定时间之间的差值
	 * 
	 * @param time
	 *            指定时间，单位是：毫秒
	 * @return 当前时间减去指定时间的偏移量，单位是：毫秒。
	 */
	public static long getPeriodToCurTime(long time) {
		// A time 1500 ms in the past yields 1500. A time in the future yields a negative value.
		return System.currentTimeMillis() - time;
	}
}
