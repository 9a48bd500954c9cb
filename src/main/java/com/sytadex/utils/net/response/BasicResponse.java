/*
 * Pairs a caller-defined int type code with an untyped result object, both set once in the
 * constructor; this is the plain IResponse implementation.
 */
package com.sytadex.utils.net.response;

public class BasicResponse implements IResponse {
	private int mResponseType;
	private Object mResponse;

	public BasicResponse(int responseType, Object response) {
		mResponseType = responseType;
		mResponse = response;
	}

	@Override
	public int getResponseType() {
		return mResponseType;
	}

	@Override
	public Object getResponse() {
		return mResponse;
	}
}
