/*
 * Sends a THttpRequest's body as an HTTP POST on a new thread per task and tries its URLs in order
 * until one answers 200. The listener's onStart, onFinish and onException all run on that
 * background thread. Each request gets exactly one onFinish or onException after onStart. The
 * request's operator, when set, turns the successful response into the result.
 */
package com.sytadex.utils.net;

import android.content.Context;

import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.IResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 网络连接适配器：在后台线程POST请求包体，依次尝试主地址与备用地址
 */
public class HttpAdapter {
	/** 地址无法连接 **/
	public static final int REASON_UNREACHABLE = 1;
	/** 服务器返回码不是200 **/
	public static final int REASON_BAD_STATUS = 2;
	/**
	 * Thirty seconds, used for both the connect timeout and the socket read timeout of each URL
	 * attempt.
	 */
	private static final int HTTP_REQUEST_TIMEOUT = 30000;

	public HttpAdapter(Context context) {
	}

	public void addTask(final THttpRequest request) {
		new Thread("HttpAdapter") {
			public void run() {
				connect(request);
			}
		}.start();
	}

	private void connect(THttpRequest request) {
		IConnectListener listener = request.getListener();
		listener.onStart(request);
		int reason = REASON_UNREACHABLE;
		for (String url : request.getUrls()) {
			// A fresh client for each URL, shut down in finally so its connections are released
			// whether the attempt succeeded, failed or returned early.
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", HTTP_REQUEST_TIMEOUT);
			client.getParams().setParameter("http.socket.timeout", HTTP_REQUEST_TIMEOUT);
			try {
				HttpPost post = new HttpPost(url);
				post.setEntity(new ByteArrayEntity(request.getPostData()));
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// With no operator, onFinish receives a null result.
					IResponse result = request.getOperator() == null ? null
							: request.getOperator().operateHttpResponse(request, response);
					listener.onFinish(request, result);
					return;
				}
				// Only the last attempt's outcome is reported: a backup that is unreachable after
				// a primary non-200 gives REASON_UNREACHABLE.
				reason = REASON_BAD_STATUS;
			} catch (IOException e) {
				reason = REASON_UNREACHABLE;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		listener.onException(request, reason);
	}
}
