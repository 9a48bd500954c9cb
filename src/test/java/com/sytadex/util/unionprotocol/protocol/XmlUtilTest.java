/*
 * Feeds XmlUtil.readResult a reply of products, each with one info line and child lines of seven
 * |||-separated fields. It checks that a bad line is dropped on its own while its product and its
 * sibling lines are kept.
 */
package com.sytadex.util.unionprotocol.protocol;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

	@Test
	public void aLineWithoutSevenFieldsIsSkippedAlone() {
		// A's info line has two fields and the child bad has one, so both are skipped, leaving A
		// with the default action 0 and one child. C ends in two empty fields, which still makes
		// seven, so it counts, with an empty package.
		String xml = "<root><product name=\"A\"><info>2|||tip</info><children>"
				+ "<child>bad</child><child>2|||t|||http://x/c.apk|||d|||5|||desc|||c.pkg</child></children></product>"
				+ "<product name=\"B\"><info>3|||t|||u|||d|||1|||desc|||b.pkg</info><children/></product>"
				+ "<product name=\"C\"><info>3|||t|||u|||d|||1||||||</info><children/></product></root>";
		ArrayList<ResultBean> result = new ArrayList<ResultBean>();
		XmlUtil.readResult(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), result);

		assertEquals(3, result.size());
		assertEquals("A", result.get(0).getProductAction().mProductName);
		assertEquals(0, result.get(0).getProductAction().mAction);
		assertEquals(1, result.get(0).getChildList().size());
		assertEquals("c.pkg", result.get(0).getChildList().get(0).mPackageName);
		assertEquals("http://x/c.apk", result.get(0).getChildList().get(0).mLatestVerDownloadAddress);
		assertEquals(3, result.get(1).getProductAction().mAction);
		assertEquals("b.pkg", result.get(1).getProductAction().mPackageName);
		assertEquals(3, result.get(2).getProductAction().mAction);
		assertEquals("", result.get(2).getProductAction().mPackageName);
	}
}
