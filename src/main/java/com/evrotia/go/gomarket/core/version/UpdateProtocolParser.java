/*
 * Splits a version server reply on triple pipes into an UpdateProtocol; any shape other than
 * exactly three fields, or an action that is not a number, leaves the action at -1.
 */
package com.evrotia.go.gomarket.core.version;

/**
 * 解析版本服务器的回复，格式为：action|||tip|||url
 */
public class UpdateProtocolParser {
	/**
	 * The pipes are escaped because split takes a regex, where a bare | means alternation.
	 */
	private static final String SEPARATOR = "\\|\\|\\|";

	/**
	 * @return content为null时返回null；无法解析时mUpdateAction为-1
	 */
	public static UpdateProtocol parseResult(String content) {
		if (content == null) {
			return null;
		}
		UpdateProtocol protocol = new UpdateProtocol();
		// A limit of -1 keeps trailing empty fields, so "3|||latest|||" gives three fields with an
		// empty URL rather than two fields.
		String[] fields = content.trim().split(SEPARATOR, -1);
		if (fields.length == 3) {
			try {
				protocol.mUpdateAction = Integer.parseInt(fields[0].trim());
				protocol.mUpdateTip = fields[1].trim();
				protocol.mUpdateUrl = fields[2].trim();
			} catch (NumberFormatException e) {
				protocol.mUpdateAction = -1;
			}
		}
		return protocol;
	}
}
