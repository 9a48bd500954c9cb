/*
 * Callbacks for one THttpRequest: onStart before the first attempt, then either onFinish with the
 * operator's result or onException with one of HttpAdapter's REASON_ codes.
 */
package com.sytadex.utils.net;

import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.IResponse;

/**
 * 网络请求的回调
 */
public interface IConnectListener {

	void onStart(THttpRequest httpRequest);

	void onFinish(THttpRequest httpRequest, IResponse httpResponse);

	void onException(THttpRequest httpRequest, int errorReason);
}
