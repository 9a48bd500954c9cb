/*
 * Converts a successful HTTP response into an IResponse. HttpAdapter calls it only for status 200
 * and catches an IOException it throws like a network failure, then moves on to the next URL.
 */
package com.sytadex.utils.net.operator;

import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.IResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * 把服务器返回的数据流转换成请求结果
 */
public abstract class StreamHttpOperator {

	public abstract IResponse operateHttpResponse(THttpRequest httpRequest, HttpResponse httpResponse)
			throws IllegalStateException, IOException;
}
