/*
 * Carries one POST: an ordered URL list, the body bytes, the listener and an optional response
 * operator, all read by HttpAdapter.
 */
package com.sytadex.utils.net.request;

import com.sytadex.utils.net.IConnectListener;
import com.sytadex.utils.net.operator.StreamHttpOperator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次POST请求：地址、包体、监听与结果解析器
 */
public class THttpRequest {
	/** 主地址在前，备用地址依次在后 **/
	private List<String> mUrls = new ArrayList<String>();
	private byte[] mPostData;
	private IConnectListener mListener;
	private StreamHttpOperator mOperator;

	public THttpRequest(String url, byte[] postData, IConnectListener listener)
			throws URISyntaxException, IllegalArgumentException {
		// Only the primary URL is checked: it must be non-null and absolute, so a path with no
		// scheme is rejected. Malformed text throws from the URI constructor itself.
		if (url == null || !new URI(url).isAbsolute()) {
			// String.valueOf passes the text "null" for a null URL, because the exception's
			// constructor rejects a null input.
			throw new URISyntaxException(String.valueOf(url), "not an absolute url");
		}
		mUrls.add(url);
		mPostData = postData;
		mListener = listener;
	}

	public void setOperator(StreamHttpOperator operator) {
		mOperator = operator;
	}

	public StreamHttpOperator getOperator() {
		return mOperator;
	}

	/**
	 * Backup URLs go after the primary without the absolute check, and a null list throws.
	 */
	public void addBackupUrls(List<String> urls) {
		mUrls.addAll(urls);
	}

	/**
	 * Returns the live list, so a caller's changes alter which URLs are tried.
	 */
	public List<String> getUrls() {
		return mUrls;
	}

	public byte[] getPostData() {
		return mPostData;
	}

	public IConnectListener getListener() {
		return mListener;
	}
}
