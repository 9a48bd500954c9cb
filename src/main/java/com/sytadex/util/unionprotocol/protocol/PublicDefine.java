/*
 * Gathers the shared constants of the update-check protocol. XmlUtil uses the XML element and
 * attribute names both to write request bodies and to read replies, along with the separator and
 * field count of a reply's info text. The remaining codes and keys are plain values.
 */
package com.sytadex.util.unionprotocol.protocol;

public class PublicDefine {
	/**
	 * XmlUtil writes these tags: PRODUCT, PROID, PACKAGENAME, VERSIONCODE, CHILDREN, CHILD,
	 * STATLOG, CHANNEL, ROOT, VPS and LANGUAGE. readResult matches ROOT, PRODUCT, INFO and CHILD,
	 * and reads PRODUCT_NAME as an attribute of product.
	 */
	public static final String PRODUCT = "product";
	public static final String PRODUCT_NAME = "name";
	public static final String PROID = "proid";
	public static final String PACKAGENAME = "packagename";
	public static final String VERSIONCODE = "versioncode";
	public static final String CHILDREN = "children";
	public static final String CHILD = "child";
	public static final String STATLOG = "statlog";
	public static final String CHANNEL = "channel";
	public static final String ROOT = "root";
	public static final String VPS = "vps";
	public static final String LANGUAGE = "lang";
	public static final String CLICK_TIME = "clickTime";
	public static final String LATER = "later";
	public static final String FILE_NAME = "time_data";
	public static final String APP_DETAIL = "market://details?id=";
	public static final String TITLE = "title";
	public static final String INFO = "info";
	/**
	 * Four distinct codes from 0 to 3; callers should compare against these names rather than the
	 * raw numbers.
	 */
	public static final int UPDATE_FAIL = 3;
	public static final int UPDATE_DOWNLOAD_DIRECTLY = 2;
	public static final int UPDATE_GOTO_BROWSER = 1;
	public static final int UPDATE_GOTO_MARKET = 0;
	public static final String NETWORK_UNAVAILABLE = "network_unavailable";
	public static final String ADDRESS_INVALID = "address_invalid";
	public static final String ALL = "all";
	public static final String UPDATE = "update";
	public static final String DOWNLOAD_BEGIN_STRING_KEY = "download_begin";
	public static final String DOWNLOAD_DOING_STRING_KEY = "downloading";
	public static final String DOWNLOAD_FAIL_STRING_KEY = "download_fail";
	public static final String DOWNLOAD_FINISH_STRING_KEY = "download_finish";
	public static final String DOWNLOAD_FILENAME_KEY = "downloadFileName";
	public static final String DOWNLOAD_URL_KEY = "downloadUrl";
	public static final String GOWIDGET_CATEGORY = "android.intent.category.DEFAULT";
	public static final String GOWIDGET_ACTION = "com.sytadex.go.launcherex.gowidget";
	public static final String GOPLUGIN_ACTION = "com.sytadex.go.launcherex.goplugin";
	public static final String GOLAUNCHER_PKGNAME = "com.sytadex.go.launcherex";
	/**
	 * This is a regular expression because String.split takes one; the escaped pipes match the
	 * literal three-character sequence "|||" rather than acting as alternation.
	 */
	public static final String SEPARATOR = "\\|\\|\\|"; // separator
	
	/**
	 * The product is computed in int arithmetic before widening to long: 1000*60*60*24*5 =
	 * 432,000,000 ms, five days. That is still below the int limit of 2,147,483,647, so no
	 * overflow occurs.
	 */
	public static final long DELAY_DAY=1000*60*60*24*5;
	public static final long NORMAL_VERSION=3;
	public static final String DEFAULT_CHANNEL_ID="200";//默认渠道号
    
	/**
	 * 这个代表网络类型，移动联通电信
	 */
	public static final int NETTYPE_MOBILE = 0;
	public static final int NETTYPE_UNICOM = 1;
	public static final int NETTYPE_TELECOM = 2;
	
	public static final float STANDARD_DENSITYDPI = 240;
	
	public static final String DEFAULT_CHECK_URL = "https://update.example:8888/versions/check3";
	
	public static final int NEW_MARKET_VERSION_CODE =8006027;//新版market号
	
	/**
	 * 初始地址，服务器类型，gole马克类型
	 */
	public static final int URL_TYPE_HTTP_SERVER=1;
	public static final int URL_TYPE_GOOGLE_MARKET=2;
	
	/**
	 * readResult accepts an info or child text only when splitting it on SEPARATOR yields exactly
	 * this many fields.
	 */
	public static final int RESULT_ACTION_COUNT = 7;
}
