/*
 * Builds the gzip-compressed XML body of an update-check request from CheckBean lists and parses
 * the XML reply into ResultBean objects. writeRequestBody serializes device fields, the channel,
 * one product element per bean with its children, and the stat log. readResult walks the reply
 * with a pull parser: it starts a bean at each product tag, fills it from info and child texts,
 * and adds it to the caller's list when the product closes. Both methods print and swallow the
 * exceptions they catch.
 */
package com.sytadex.util.unionprotocol.protocol;

import android.content.Context;
import android.util.Xml;

import com.sytadex.util.unionprotocol.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * xml生成帮助类
 * 
 * 
 */
public class XmlUtil {

	/**
	 * Feature key that makes the xmlpull serializer indent its output.
	 */
	private static final String XML_FORMAT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	/**
	 * 生成请求数据的包体
	 * 
	 * @param context
	 * @param checklists
	 * @return
	 */
	public static byte[] writeRequestBody(Context context,
			List<CheckBean> checklists, String channelId, String statLog) {
		// Returns null, with nothing serialized, when there is no context or no bean to describe.
		if (null == context || null == checklists
				|| checklists.size() == 0) {
			return null;
		}

		byte[] result = null;
		String virtualImei = Util.getVirtualIMEI(context);

		XmlSerializer serializer = Xml.newSerializer();
		GZIPOutputStream out = null;
		ByteArrayOutputStream bos = null;
		boolean isWritten = false;
		try {
			bos = new ByteArrayOutputStream();
			// The serializer writes into the gzip stream, which compresses into the in-memory
			// buffer.
			out = new GZIPOutputStream(bos);
			serializer.setOutput(out, "UTF-8");
			serializer.setFeature(XML_FORMAT, true);
			serializer.startDocument(null, true);

			serializer.startTag(null, PublicDefine.ROOT);			
			serializer.startTag(null, PublicDefine.VPS);
			serializer.text(Util.getVps(context, virtualImei));
			serializer.endTag(null, PublicDefine.VPS);
			
			serializer.startTag(null, PublicDefine.LANGUAGE);
			serializer.text(Util.getLanguage());
			serializer.endTag(null, PublicDefine.LANGUAGE);
			
			serializer.startTag(null, PublicDefine.CHANNEL);
			serializer.text(channelId);
			serializer.endTag(null, PublicDefine.CHANNEL);	
			
			for (CheckBean checklist : checklists) {
				serializer.startTag(null, PublicDefine.PRODUCT);
				serializer.startTag(null, PublicDefine.PROID);
				// The proid element is always written with empty text; the bean's getProId value
				// is not sent.
				serializer.text("");
				serializer.endTag(null, PublicDefine.PROID);
				serializer.startTag(null, PublicDefine.PACKAGENAME);
				serializer.text(checklist.getPackageName());
				serializer.endTag(null, PublicDefine.PACKAGENAME);
				serializer.startTag(null, PublicDefine.VERSIONCODE);
				serializer.text((checklist.getVersionCode()) + "");
				serializer.endTag(null, PublicDefine.VERSIONCODE);
				serializer.startTag(null, PublicDefine.CHILDREN);
				ArrayList<CheckBean.Child> childs = checklist.getChildList();
				if (childs != null) {
					for (CheckBean.Child child : childs) {
						serializer.startTag(null, PublicDefine.CHILD);
						serializer.startTag(null, PublicDefine.PACKAGENAME);
						serializer.text((child.getPackageName()));
						serializer.endTag(null, PublicDefine.PACKAGENAME);
						serializer.startTag(null, PublicDefine.VERSIONCODE);
						serializer.text((child.getVersionCode()) + "");
						serializer.endTag(null, PublicDefine.VERSIONCODE);
						serializer.endTag(null, PublicDefine.CHILD);
					}
				}
				serializer.endTag(null, PublicDefine.CHILDREN);
				serializer.endTag(null, PublicDefine.PRODUCT);
			}
			serializer.startTag(null, PublicDefine.STATLOG);
			// String concatenation writes a null statLog as the text "null".
			serializer.text("" + statLog);
			serializer.endTag(null, PublicDefine.STATLOG);
			
			serializer.endTag(null, PublicDefine.ROOT);
			serializer.endDocument();
			serializer.flush();
			// Set only after the whole document is flushed, so an exception partway through leaves
			// it false and the method returns null instead of a partial body.
			isWritten = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the gzip stream writes its trailer into bos. This must happen before
				// toByteArray below, or the returned bytes would be incomplete gzip data.
				if (out != null) {
					out.flush();
					out.close();
				}
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		if (bos != null && isWritten) {
			result = bos.toByteArray();
		}
		return result;
	}

	/**
	 * 解析请求返回的数据
	 * 
	 * @param input
	 */
	public static void readResult(InputStream input, ArrayList<ResultBean> result) {
		// Holds the product being filled; it is set at a product start tag and handed to result at
		// the matching end tag.
		ResultBean resultBean = null;
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(input, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the parser could not be set up, parser stays null and the method returns leaving
		// result unchanged.
		if (parser != null) {
			try {
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String label = parser.getName();
						if (PublicDefine.ROOT.equals(label)) {
							eventType = parser.next();
							continue;
						} else if (PublicDefine.PRODUCT.equals(label)) {
							resultBean = new ResultBean();
							String name = parser.getAttributeValue(null,
									PublicDefine.PRODUCT_NAME);
							resultBean.getProductAction().mProductName = name;
						} else if (PublicDefine.INFO.equals(label)) {
							// nextText consumes the text and leaves the parser on the closing info
							// tag, so the next() at the loop end moves past it and the END_TAG
							// case never sees info.
							String info = parser.nextText();
							if (info != null) {
								// The -1 limit keeps trailing empty fields, so
								// "0|||t|||u|||d|||5|||v|||" still yields 7 fields, with an empty
								// package name. A text with fewer or more fields leaves the action
								// at its defaults.
								String[] infoStr = info.split(PublicDefine.SEPARATOR, -1);
								if (null != infoStr
										&& infoStr.length == PublicDefine.RESULT_ACTION_COUNT) {
									resultBean.getProductAction().mAction = Long.parseLong(infoStr[0].trim());
									resultBean.getProductAction().mTips = infoStr[1].trim();
									resultBean.getProductAction().mLatestVerDownloadAddress = infoStr[2].trim();
									resultBean.getProductAction().mLatestVerReleaseDate = infoStr[3].trim();
									resultBean.getProductAction().mVerCode = infoStr[4].trim();
									resultBean.getProductAction().mVerDescription = infoStr[5].trim();
									resultBean.getProductAction().mPackageName = infoStr[6].trim();
								} else {
									// This break leaves only the switch; parsing goes on with the
									// next event.
									break;
								}
							} else {
								break;
							}
						} else if (PublicDefine.CHILD.equals(label)) {
							// Created before the text is checked; it is added to the bean only
							// when the text has exactly seven fields.
							ResultBean.ResultAction child = resultBean.new ResultAction();
							String info = parser.nextText();
							if (info != null) {
								String[] infoStr = info.split(PublicDefine.SEPARATOR, -1);
								if (null != infoStr
										&& infoStr.length == PublicDefine.RESULT_ACTION_COUNT) {
									child.mAction = Long.parseLong(infoStr[0].trim());
									child.mTips = infoStr[1].trim();
									child.mLatestVerDownloadAddress = infoStr[2].trim();
									child.mLatestVerReleaseDate = infoStr[3].trim();
									child.mVerCode = infoStr[4].trim();
									child.mVerDescription = infoStr[5].trim();
									child.mPackageName = infoStr[6].trim();
									resultBean.addChild(child);
								} else {
									break;
								}
							} else {
								break;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// Compared ignoring case, unlike the start-tag checks; a product with no
						// closing tag is never added.
						if (parser.getName().equalsIgnoreCase(PublicDefine.PRODUCT)) {
							if (resultBean != null) {
								result.add(resultBean);
								resultBean = null;
							}
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
