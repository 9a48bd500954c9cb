/*
 * Drives the download service under Robolectric and judges it by the file it writes, the requests
 * UpdateServer logs and the notification it posts. Each test builds the service from an intent
 * that carries the file name and URL, and calls onStartCommand itself. It then waits, either by
 * thread name or by polling the notification text, before asserting. One test runs its own HTTP
 * server whose replies are held back by latches, so the notification can be read at each stage of
 * a transfer.
 */
package com.sytadex.util.unionprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evrotia.gobeauty.Device;
import com.evrotia.gobeauty.stubs.UpdateServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnionProtocolDownloadServiceTest {

	/**
	 * Creates the service but never starts it through the controller. onStartCommand is called
	 * directly with start ids 1 to starts, each time with the same intent, so starts of 2 models a
	 * repeated request for one download.
	 */
	private UnionProtocolDownloadService start(String fileName, String url, int starts) throws Exception {
		Intent intent = new Intent(Device.context(), UnionProtocolDownloadService.class)
				.putExtra("downloadFileName", fileName).putExtra("downloadUrl", url);
		UnionProtocolDownloadService service = Robolectric.buildService(UnionProtocolDownloadService.class, intent)
				.create().get();
		for (int i = 1; i <= starts; i++) {
			service.onStartCommand(intent, 0, i);
		}
		return service;
	}

	/** The download's notification, null before it shows. */
	private static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification posted, so it is the download's only while nothing else
		// posts one.
		return shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null);
	}

	private static String lastText() {
		Notification notification = lastNotification();
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void downloadsOnceIntoTheDownloadFolderAndTellsItsEnd() throws Exception {
		UpdateServer server = UpdateServer.start();
		server.requests.clear();
		// Two starts are made for one URL, yet the count below expects a single GET of the apk, so
		// the second start must not fetch again.
		UnionProtocolDownloadService service = start("GO Locker", "https://versions.example:8888/apk/locker.apk", 2);
		Device.join("UnionProtocolDownload");

		File file = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GO Locker");
		// apkBytes derives the same 200000 bytes from the file name on every call, so the saved
		// file can be compared byte for byte with what was served.
		assertArrayEquals(UpdateServer.apkBytes("locker.apk"), Files.readAllBytes(file.toPath()));
		assertEquals(1, server.requests.stream().filter(r -> r.equals("GET /apk/locker.apk")).count());
		assertEquals("GO Locker", lastNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Download finished", lastNotification().extras.getString(Notification.EXTRA_TEXT));
		// The finished notification must no longer carry the ongoing flag, so the user can dismiss
		// it.
		assertEquals(0, lastNotification().flags & Notification.FLAG_ONGOING_EVENT);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void anUnreachableUrlEndsInFail() throws Exception {
		// The test relies on nothing listening on port 8889, since UpdateServer binds 8888 only,
		// so the connection fails.
		UnionProtocolDownloadService service = start("GO Locker", "http://versions.example:8889/apk/locker.apk", 1);
		Device.join("UnionProtocolDownload");
		assertEquals("Download failed", lastNotification().extras.getString(Notification.EXTRA_TEXT));
		// A failed download must leave no partial file behind.
		assertFalse(new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GO Locker").exists());
	}

	@Test
	public void showsBeginThenProgressWhileTheBytesComeIn() throws Exception {
		CountDownLatch headers = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		// Plain HTTP on a port of its own, so it runs beside UpdateServer and needs no TLS.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8890), 0);
		slow.createContext("/", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				// Holding back the status line keeps the service waiting, so the begin text can be
				// read before any byte arrives.
				headers.await();
				// Content length 200 with 100 bytes sent first gives 100 of 200, the 50% the test
				// waits for next.
				exchange.sendResponseHeaders(200, 200);
				out.write(new byte[100]);
				out.flush();
				rest.await();
				out.write(new byte[100]);
			} catch (InterruptedException e) {
				// HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
				throw new IOException(e);
			}
		});
		slow.start();
		try {
			start("slow.apk", "http://localhost:8890/slow.apk", 1);
			Device.waitFor(() -> "Download started".equals(lastText()));
			// Released only after the begin text is seen, so a fast reply cannot replace that text
			// before it is checked.
			headers.countDown();
			Device.waitFor(() -> "Downloading 50%".equals(lastText()));
			rest.countDown();
			Device.join("UnionProtocolDownload");
			assertEquals("Download finished", lastText());
		} finally {
			// Stops at once so port 8890 is free again, even when an assertion failed.
			slow.stop(0);
		}
	}
}
