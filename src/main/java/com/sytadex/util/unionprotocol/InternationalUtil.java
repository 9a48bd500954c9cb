/*
 * Loads a key-to-text table for the device's default locale from a properties resource on the
 * class path, and answers lookups from it. One instance is created lazily. It builds the file name
 * from the locale and loads that file in the constructor. It also keeps the loaded path, so
 * reloadLanguageResource does nothing when the locale is unchanged. If neither the locale file nor
 * the default file exists, the table stays null and every lookup returns null.
 */
package com.sytadex.util.unionprotocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * 国际化语言资源加载工具类
 */
public class InternationalUtil {

	/** 当前实例 **/
	private static InternationalUtil internationalUtil = null;
	/** 存放语言资源的Hash表 **/
	private HashMap<String, String> languageResourceHashMap;
	private String LANGUAGE_RESOURCE_ROOTPATH = "assets" + File.separator;
	/** 语言资源文件后置名 **/
	private final String SUFFIX = ".properties";
	/**
	 * Fallback resource, used when the locale is null or when the locale's own file is absent.
	 */
	private String DEFAULT_LANGUAGE_RESOURCE_PATH = LANGUAGE_RESOURCE_ROOTPATH + "language-en-GB" + SUFFIX;

	/**
	 * Path last requested; reloadLanguageResource compares it with the current locale's path to
	 * decide whether to reload.
	 */
	private String mlanguageFilePath;

	private InternationalUtil() {
		mlanguageFilePath = getLanguageResourceFilePathByLocale(Locale.getDefault());
		loadLanguageResource(mlanguageFilePath);
	}

	/**
	 * 获得InternationalUtil实例对象
	 * 
	 * @return 返回InternationalUtil实例对象
	 */
	public static synchronized InternationalUtil getInstance() {

		if (internationalUtil == null) {
			internationalUtil = new InternationalUtil();
		}

		return internationalUtil;
	}

	/**
	 * 通过Locale拼装得到语言资源文件路径
	 * 
	 * @param sLocale 语言、国家区域参数
	 * @return 返回语言资源文件路径
	 */
	private String getLanguageResourceFilePathByLocale(Locale sLocale) {
		StringBuffer sBuffer = new StringBuffer();
		if (sLocale == null) {
			sBuffer.append(DEFAULT_LANGUAGE_RESOURCE_PATH);
		} else {
			sBuffer.append(LANGUAGE_RESOURCE_ROOTPATH).append("language-");
			// A locale with language zh and country CN gives assets/language-zh-CN.properties; an
			// empty country still leaves the dash before the suffix.
			sBuffer.append(String.format("%s-%s", sLocale.getLanguage(), sLocale.getCountry()));
			sBuffer.append(SUFFIX);
		}

		return sBuffer.toString();
	}

	/**
	 * 加载国际化资源
	 * 
	 * @param sFilePath 资源文件路径
	 */
	private void loadLanguageResource(String sFilePath) {
		ClassLoader sClassLoader = InternationalUtil.class.getClassLoader();
		InputStream resourceAsStream = sClassLoader.getResourceAsStream(sFilePath);
		if (resourceAsStream == null) {
			resourceAsStream = sClassLoader.getResourceAsStream(DEFAULT_LANGUAGE_RESOURCE_PATH);
			if (resourceAsStream == null) {
				return;
			}
		}
		try {
			Properties props = new Properties();
			props.load(resourceAsStream);
			// The table is replaced only after load succeeds, so a failed read keeps the
			// previously loaded table.
			languageResourceHashMap = new HashMap<String, String>();
			Iterator<Object> it = props.keySet().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				languageResourceHashMap.put((String) obj, props.getProperty((String) obj));
			}
		} catch (IOException e) {
			System.out.println("装载资源文件出错~！");
		} catch (Exception e) {
			System.out.println("装载资源异常出错~！");
		} finally {
			if (resourceAsStream != null) {
				try {
					resourceAsStream.close();
					resourceAsStream = null;
				} catch (IOException e) {
					System.out.println("装载国际化资源，关闭输入流时出错~！");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 根据键查询资源文件的值
	 * 
	 * @param sKey 键
	 * @return String 根据键返回资源文件的值
	 */
	public String getValue(String sKey) {

		if (languageResourceHashMap == null) {
			return null;
		}

		return languageResourceHashMap.get(sKey);

	}

	/**
	 * 根据当前语言资源重新加载资源文件
	 */
	public void reloadLanguageResource() {
		String nlanguageFilePath = getLanguageResourceFilePathByLocale(Locale.getDefault());
		if (mlanguageFilePath == null || !mlanguageFilePath.equals(nlanguageFilePath)) {
			// The new path is recorded even if loading it fails, so a later call with the same
			// locale does not retry.
			mlanguageFilePath = nlanguageFilePath;
			loadLanguageResource(nlanguageFilePath);
		}
	}

}
