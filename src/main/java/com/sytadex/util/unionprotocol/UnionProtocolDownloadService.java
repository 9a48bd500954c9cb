/*
 * Downloads files on one background thread per request and reports each download in the
 * notification shade. onStartCommand reads a file name and URL from the intent and claims the URL
 * in a shared set, so a second request for a URL still in progress is dropped. It then starts a
 * thread that streams the body to app storage and updates a progress notification. When a download
 * ends its URL is released, and the service stops itself once the set is empty; every access to
 * the set is synchronized on the set itself.
 */
package com.sytadex.util.unionprotocol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.sytadex.util.unionprotocol.protocol.PublicDefine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * 通知栏下载文件，同一地址正在下载时不重复下载
 */
public class UnionProtocolDownloadService extends Service {
	private static final String CHANNEL_ID = "union_protocol_download";
	/** 正在下载的地址 **/
	private final Set<String> mDownloadingUrls = new HashSet<String>();
	private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need a channel before any notification can post; it uses low
		// importance and the localized "downloading" text as its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					InternationalUtil.getInstance().getValue(PublicDefine.DOWNLOAD_DOING_STRING_KEY),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent == null ? null : intent.getStringExtra(PublicDefine.DOWNLOAD_FILENAME_KEY);
		final String url = intent == null ? null : intent.getStringExtra(PublicDefine.DOWNLOAD_URL_KEY);
		synchronized (mDownloadingUrls) {
			// add returns false when the URL is already in the set, so a duplicate request, like
			// one missing an extra, starts nothing; stopIfIdle still runs so a service started
			// only for a rejected request does not linger.
			if (fileName == null || url == null || !mDownloadingUrls.add(url)) {
				stopIfIdle();
				return START_NOT_STICKY;
			}
		}
		new Thread("UnionProtocolDownload") {
			public void run() {
				download(fileName, url);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void download(String fileName, String url) {
		// The URL's hash serves as the notification id, so every update for one download replaces
		// the same notification.
		int id = url.hashCode();
		showNotification(id, fileName, PublicDefine.DOWNLOAD_BEGIN_STRING_KEY, -1, android.R.drawable.stat_sys_download);
		// getExternalFilesDir returns null when external storage is unavailable, and internal
		// storage is then used; an existing file of the same name is overwritten.
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir != null ? dir : getFilesDir(), fileName);
		boolean success = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength is -1 when the server sends no length.
				int total = connection.getContentLength();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int read;
					int done = 0;
					int lastPercent = -1;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						done += read;
						// Multiplying as long keeps done*100 from overflowing int for files over
						// about 21 MB; for example 5,000,000 of 20,000,000 bytes gives 25. With no
						// known length the bar stays at 0.
						int percent = total > 0 ? (int) (done * 100L / total) : 0;
						// Notifying only when the whole percent changes caps updates at about 101
						// per download, however many buffers are read.
						if (percent != lastPercent) {
							lastPercent = percent;
							showNotification(id, fileName, PublicDefine.DOWNLOAD_DOING_STRING_KEY, percent,
									android.R.drawable.stat_sys_download);
						}
					}
				}
				// Reached only after both streams closed without error; a status other than 200
				// leaves success false.
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (success) {
			showNotification(id, fileName, PublicDefine.DOWNLOAD_FINISH_STRING_KEY, -1, android.R.drawable.stat_sys_download_done);
		} else {
			// On any failure the partial file is removed, and an error notification replaces the
			// progress one under the same id.
			file.delete();
			showNotification(id, fileName, PublicDefine.DOWNLOAD_FAIL_STRING_KEY, -1, android.R.drawable.stat_notify_error);
		}
		// Release and the idle check run under the same lock as the add in onStartCommand, so the
		// set is never changed from two threads at once.
		synchronized (mDownloadingUrls) {
			mDownloadingUrls.remove(url);
			stopIfIdle();
		}
	}

	/**
	 * @param percent 下载进度，-1表示不显示进度条
	 */
	private void showNotification(int id, String fileName, String textKey, int percent, int icon) {
		String text = InternationalUtil.getInstance().getValue(textKey);
		// A percent of -1 leaves off the percent suffix and the progress bar.
		if (percent >= 0) {
			text = text + " " + percent + "%";
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(icon).setContentTitle(fileName).setContentText(text)
				.setOngoing(percent >= 0 || PublicDefine.DOWNLOAD_BEGIN_STRING_KEY.equals(textKey));
		if (percent >= 0) {
			builder.setProgress(100, percent, false);
		}
		mNotificationManager.notify(id, builder.build());
	}

	private void stopIfIdle() {
		if (mDownloadingUrls.isEmpty()) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}
}
