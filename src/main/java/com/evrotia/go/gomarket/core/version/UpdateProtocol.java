/*
 * Holds a parsed update reply: an action code, the tip text and the download URL; tip and URL stay
 * null when the reply cannot be parsed.
 */
package com.evrotia.go.gomarket.core.version;

/**
 * 版本服务器的回复
 */
public class UpdateProtocol {
	/** VerisonManager.NEED_TO_UPDATE、NOT_NEED_TO_UPDATE、STRONGER_UPDATE，无法解析时为-1 **/
	public int mUpdateAction = -1;
	public String mUpdateTip;
	public String mUpdateUrl;
}
