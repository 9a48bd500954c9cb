/*
 * The result passed to IConnectListener.onFinish: an int type code and an untyped payload.
 */
package com.sytadex.utils.net.response;

/**
 * 请求结果
 */
public interface IResponse {

	int getResponseType();

	Object getResponse();
}
