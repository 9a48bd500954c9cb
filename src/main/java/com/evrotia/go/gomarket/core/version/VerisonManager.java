/*
 * Asks a remote server whether a newer version of this app exists, either on a daily alarm or when
 * the user asks, and offers the update in a dialog. The singleton registers a receiver for its own
 * check action and for connectivity changes, and alarms lead to doAutoUpdate. doAutoUpdate runs
 * checkVersionUpdate on a background thread, parses the body with UpdateProtocolParser, and stores
 * the raw response and the check time in the "preference_gogame_apk" preferences. If the device is
 * offline when the alarm fires, a stored flag makes the next connectivity-up broadcast run the
 * check instead. Manual checks go through CheckUpdateTask, and onDestroy must be called to
 * unregister the receiver, cancel the alarm and drop the singleton.
 */
package com.evrotia.go.gomarket.core.version;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evrotia.go.gomarket.core.appgame.base.utils.GoMarketPublicUtil;
import com.evrotia.go.gomarket.core.utils.AppUtils;
import com.evrotia.go.gomarket.core.utils.PreferencesManager;
import com.evrotia.gobeauty.R;
import com.sytadex.util.unionprotocol.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VerisonManager {
	private static final String GET_SERVICE_URL = "https://imupdate.3g.cn:8888/versions/check?";
	public static final int GOMARKET_PID = 89;
	public static final int GOMARKET_ID = 269;
	public static final int REQUSET_COUNT = 1;
	public static final int REQUSET_CLICK_TYPE = 2;
	public static final int REQUEST_AUTO_TYPE = 1;
	private static final int HTTP_REQUEST_TIMEOUT = 30000;
	public static final String PRE_UPDATE_CHECK_KEY = "pre_update_check_key";
	/**
	 * Codes compared against UpdateProtocol.mUpdateAction after parsing a server response.
	 */
	public static final int NEED_TO_UPDATE = 2;
	public static final int NOT_NEED_TO_UPDATE = 3;
	public static final int STRONGER_UPDATE = 1;
	private static final String KEY_LAST_TIME_CHECK_UPDATE = "key_last_time_check_update";
	private final static String KEY_IS_NEED_CHECK_UPDATE_WHEN_NETWORK = "key_is_need_check_update_when_network";
	private Context mContext;
	private AlarmManager mAutoCheckAlarmManager;
	private PendingIntent mAmPendingIntent;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the minimum gap between automatic checks.
	 */
	private final static long CHECK_UPDATE_INNEVAL = 86400000L; //check update per day

	private static VerisonManager sInstance;
	/**
	 * Handles the alarm broadcast and connectivity changes, and shares the stored "check when
	 * network returns" flag between the two branches.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.evrotia.gobeauty.ACTION_CHECK_NEW_VERSION")) {
				if (Util.isNetWorkAvailable(mContext)) {
					doAutoUpdate();
				} else {
					// While offline, the pending alarm is cancelled and nothing is rescheduled, so
					// the check resumes only through the connectivity branch below.
					mAutoCheckAlarmManager.cancel(mAmPendingIntent);
					setNeedToUpdateWhenNetworkOK(true);
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The extra is true only when there is no connectivity; a missing extra defaults
				// to false and counts as network up.
				boolean isNetworkUp = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (isNetworkUp && isNeedToUpdateWhenNetworkOK()) {
					doAutoUpdate();
					// The flag is cleared so later connectivity changes do not start more checks;
					// doAutoUpdate still applies its own 24-hour gate.
					setNeedToUpdateWhenNetworkOK(false);
				}
			}
		}
	};

	/**
	 * 单例获取对象实例
	 */
	public static VerisonManager getInstance(Context context) {
		// Not synchronized, and the first Context passed is kept for the singleton's whole
		// lifetime; contexts passed by later calls are ignored.
		if (sInstance == null) {
			sInstance = new VerisonManager(context);
		}
		return sInstance;
	}

	private VerisonManager(Context context) {
		mContext = context;
		mAutoCheckAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Uses the same action and request code 0 as the intent built in scheduleNextUpdate, so
		// cancelling this PendingIntent cancels the scheduled alarm.
		mAmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				"com.evrotia.gobeauty.ACTION_CHECK_NEW_VERSION"), PendingIntent.FLAG_UPDATE_CURRENT);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evrotia.gobeauty.ACTION_CHECK_NEW_VERSION");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Builds the query from the locale, version name, version code, uid and request type, then
	 * makes up to requetCount GET attempts; returns the UTF-8 body of the first 200 response, or
	 * null.
	 */
	public static String checkVersionUpdate(int requetCount, int request_type, Context context) {
		String lang = getLang(context);
		if (lang != null) {
			// Turns a locale string like "en_US" into "en-US"; a value without exactly one
			// underscore, such as "en", is sent unchanged.
			String[] langTokens = lang.split("_");
			if (langTokens != null && langTokens.length == 2) {
				lang = langTokens[0] + "-" + langTokens[1];
			}
		}

		String version_name = getAppVersionName(context);
		int vc = getAppVersionCode(context);
		String url = null;
		if (lang == null) {
			url = GET_SERVICE_URL + "P=" + GOMARKET_PID + "&bn=" + GOMARKET_ID + "&v=" + version_name;
		} else {
			url = GET_SERVICE_URL + "P=" + GOMARKET_PID + "&bn=" + GOMARKET_ID + "&v=" + version_name + "&lang="
					+ lang;
		}
		url += "&channel=" + GoMarketPublicUtil.getUid(context);
		url += "&type=" + request_type;
		url += "&vc=" + vc;

		String remodeConfigStr = null;
		boolean isNeedRetry = true;
		int count = 0;
		// The loop only repeats while no 200 response has arrived; with REQUSET_COUNT = 1 there is
		// a single attempt.
		while (count < requetCount && isNeedRetry) {
			count++;
			HttpGet get = null;
			HttpClient client = null;
			try {
				get = new HttpGet(url);
				client = new DefaultHttpClient();
				client.getParams().setParameter("http.connection.timeout", HTTP_REQUEST_TIMEOUT);
				client.getParams().setParameter("http.socket.timeout", HTTP_REQUEST_TIMEOUT);
				HttpResponse httpResponse = client.execute(get);
				// A non-200 status leaves isNeedRetry true, so the next attempt runs if the count
				// allows it.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					remodeConfigStr = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					httpResponse.getEntity().consumeContent();
					isNeedRetry = false;
				}
			} catch (SocketTimeoutException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike timeouts and I/O errors, any other exception ends all attempts at once.
				break;
			} finally {
				if (client != null) {
					// A new client is created for each attempt, so each one is shut down here,
					// including after failures.
					client.getConnectionManager().shutdown();
				}
			}
		}

		return remodeConfigStr;
	}

	public static void saveCheckUpdateInfo(Context context, String content) {
		PreferencesManager sharePreference = new PreferencesManager(context, "preference_gogame_apk",
				Context.MODE_PRIVATE);
		// A null response is not stored, which keeps the previously saved response in place.
		if (sharePreference != null && content != null) {
			sharePreference.putString(PRE_UPDATE_CHECK_KEY, content);
			sharePreference.commit();
		}
	}

	public static UpdateProtocol parserString(String content) {
		return UpdateProtocolParser.parseResult(content);
	}

	public static String getAppVersionName(Context context) {
		PackageInfo packageInfo = AppUtils.getAppPackageInfo(context, context.getPackageName());
		// Relies on AppUtils returning non-null package info for the app's own package.
		return packageInfo.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo packageInfo = AppUtils.getAppPackageInfo(context, context.getPackageName());
		return packageInfo.versionCode;
	}

	private static String getLang(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		return configuration.locale.toString();
	}

	public static void goGoogleMarket(Context context, String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// Limits the view intent to that store package; if it is not installed,
				// startActivity throws ActivityNotFoundException and a toast is shown instead.
				intent.setPackage("com.android.vending"); //限定在Google Play中打开网址
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.no_rate_activity, Toast.LENGTH_SHORT).show(); //没有android.vending
			}
		}
	}

	public static void gotoFtp(Context context, String url) {
		if (url == null || url.equals("")) {
			return;
		}
		String appName = context.getResources().getString(R.string.app_name);
		// The file is named after the app_name string plus ".apk", for example "App.apk".
		Util.downloadFileDirectly(context, (appName + ".apk").trim(), url);
	}

	public static void showUpdateDialog(final Context context, String tips, final String mUpdateUrl) {
		final GoWeatherEXDialog dialog = new GoWeatherEXDialog.Builder(context).setTitle(R.string.check_update)
				.setTips(tips).setPositiveButton(context.getString(R.string.update_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A uid of "200" sends the user to the store; every other uid downloads
						// the file directly from the URL.
						if ("200".equals(GoMarketPublicUtil.getUid(context))) {
							goGoogleMarket(context, mUpdateUrl);
						} else {
							gotoFtp(context, mUpdateUrl);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(context.getString(R.string.update_version_next), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// Touching outside does not close the dialog; only the two buttons dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Checks at most once per interval and always schedules the next alarm. Example: a last check
	 * 10 h ago gives a delay of 36,000,000 ms, so no request is made and the alarm is set
	 * 86,400,000 − 36,000,000 = 50,400,000 ms (14 h) ahead.
	 */
	public void doAutoUpdate() {
		long interval = CHECK_UPDATE_INNEVAL;
		long curTime = System.currentTimeMillis();
		long lastCheckTime = getLastCheckUpdateTime();
		long delayTime = curTime - lastCheckTime;

		// A value of 0 or a gap of 24 h or more starts a check; the next alarm is then a full
		// interval ahead.
		if (lastCheckTime == 0 || delayTime >= CHECK_UPDATE_INNEVAL) {
			new Thread("checkUpdateThread") {
				public void run() {
					super.run();
					String result = checkVersionUpdate(REQUSET_COUNT, REQUEST_AUTO_TYPE, mContext);
					UpdateProtocol parseResult = parserString(result);
					if (parseResult != null) {
						// Only a response that parses non-null moves the stored check time
						// forward, so failed checks do not delay the next one.
						saveCurCheckUpdateTime();
						int mUpdateAction = parseResult.mUpdateAction;
						if (mUpdateAction == NEED_TO_UPDATE) {
							saveCheckUpdateInfo(mContext, result);
						} else if (mUpdateAction == NOT_NEED_TO_UPDATE) {
							saveCheckUpdateInfo(mContext, result);
						} else if (mUpdateAction == STRONGER_UPDATE) {
							saveCheckUpdateInfo(mContext, result);
						}
					}
				};
			}.start();
		} else {
			interval = CHECK_UPDATE_INNEVAL - delayTime;
		}

		// Runs on the calling thread right after the check thread is started, without waiting for
		// the check to finish.
		scheduleNextUpdate(interval);
	}

	private void scheduleNextUpdate(long interval) {
		long nextUpdate = System.currentTimeMillis() + interval;
		Intent intent = new Intent("com.evrotia.gobeauty.ACTION_CHECK_NEW_VERSION");
		// Matches mAmPendingIntent (same action, request code 0), so AlarmManager.set replaces any
		// earlier alarm instead of adding another; RTC_WAKEUP wakes the device when it fires.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		mAutoCheckAlarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);
	}

	private long getLastCheckUpdateTime() {
		long lastCheckTime = -1;
		PreferencesManager sharePreference = new PreferencesManager(mContext, "preference_gogame_apk",
				Context.MODE_PRIVATE);
		if (sharePreference != null) {
			// Returns -1 when no check time has been stored yet.
			lastCheckTime = sharePreference.getLong(KEY_LAST_TIME_CHECK_UPDATE, -1);
		}
		return lastCheckTime;
	}

	private void saveCurCheckUpdateTime() {
		PreferencesManager sharePreference = new PreferencesManager(mContext, "preference_gogame_apk",
				Context.MODE_PRIVATE);
		if (sharePreference != null) {
			sharePreference.putLong(KEY_LAST_TIME_CHECK_UPDATE, System.currentTimeMillis());
			sharePreference.commit();
		}
	}

	private void setNeedToUpdateWhenNetworkOK(boolean need) {
		PreferencesManager sharePreference = new PreferencesManager(mContext, "preference_gogame_apk",
				Context.MODE_PRIVATE);
		if (sharePreference != null) {
			sharePreference.putBoolean(KEY_IS_NEED_CHECK_UPDATE_WHEN_NETWORK, need);
			sharePreference.commit();
		}
	}

	private boolean isNeedToUpdateWhenNetworkOK() {
		boolean isNeedToUpdate = false;
		PreferencesManager sharePreference = new PreferencesManager(mContext, "preference_gogame_apk",
				Context.MODE_PRIVATE);
		if (sharePreference != null) {
			// Defaults to true, so before the flag is ever written the first network-up broadcast
			// triggers doAutoUpdate.
			isNeedToUpdate = sharePreference.getBoolean(KEY_IS_NEED_CHECK_UPDATE_WHEN_NETWORK, true);
		}
		return isNeedToUpdate;
	}

	/**
	 * Must pair with getInstance; after this, the next getInstance call registers a fresh
	 * receiver.
	 */
	public void onDestroy() {
		mContext.unregisterReceiver(mReceiver);
		mAutoCheckAlarmManager.cancel(mAmPendingIntent);
		sInstance = null;
	}

	/**
	 * Manual check: sends request type REQUSET_CLICK_TYPE off the main thread, then parses the
	 * result and shows the dialog on the main thread.
	 */
	static class CheckUpdateTask extends AsyncTask<String, Integer, String> {
		private Context mContext;

		public CheckUpdateTask(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			return checkVersionUpdate(REQUSET_COUNT, REQUSET_CLICK_TYPE, mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				UpdateProtocol parseResult = parserString(result);
				// Only NEED_TO_UPDATE shows the dialog and stores the response; every other action
				// is dropped without storing anything.
				if (parseResult.mUpdateAction != -1 && parseResult.mUpdateAction == NEED_TO_UPDATE) {
					showUpdateDialog(mContext, parseResult.mUpdateTip, parseResult.mUpdateUrl);
					saveCheckUpdateInfo(mContext, result);
				}
			}
		}
	}

	/**
	 * AsyncTask.execute must be called from the main thread, so this entry point is meant for UI
	 * callers.
	 */
	public static void checkVersionUpdate(Context context) {
		CheckUpdateTask checkUpdateTask = new CheckUpdateTask(context);
		checkUpdateTask.execute();
	}
}
