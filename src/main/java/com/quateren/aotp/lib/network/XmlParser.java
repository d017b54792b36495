/*
 * String-scanning helpers for text that mixes tag-style markup with ::KEY=value:: fields; no XML
 * tree is built. Lookups use indexOf and substring. They signal a missing or malformed item with
 * 0, -1, null or an empty string instead of throwing. normalizeUrl separately completes a partial
 * service address into a full URL.
 */
package com.quateren.aotp.lib.network;

import java.util.Hashtable;

final class XmlParser {
	/**
	 * parseMpl returns this only when its scanning throws.
	 */
	private static int defaultMpl = 4;

	/**
	 * Reads the integer between "::PTYP=" and the next "::", so "x::PTYP=3::y" gives 3. A missing
	 * token, a non-numeric value or null xml gives 0.
	 */
	public static int parsePtyp(String xml) {

		if (xml == null) {
			CommunicationProvider.log("Null xml");
			return 0;
		}

		String value = null;
		try {
			String startToken = "::PTYP=";
			String endToken = "::";

			int startIndex = xml.indexOf(startToken);
			int endIndex = xml.indexOf(endToken, startIndex + startToken.length());

			if (startIndex < 0 || endIndex < 0) {
				CommunicationProvider.log("No PTYP found in card string, reverting to default");
				throw new Exception("No PTYP found in card string");
			}

			value = xml.substring(startIndex + startToken.length(), endIndex);
		} catch (Exception e) {
			return 0;
		}

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Tags are matched on a lowercased copy, but the value is cut from the original, so
	 * "<Name>Ab</NAME>" with node "name" gives "Ab". A missing start or end tag gives "", and null
	 * arguments give null.
	 */
	public static String getNodeValue(String xml, String node) {
		if (xml == null) {
			CommunicationProvider.log("Null xml");
			return null;
		}

		if (node == null) {
			CommunicationProvider.log("Null node");
			return null;
		}

		String xmlLC = xml.toLowerCase();

		node = node.toLowerCase();

		String startToken = "<" + node + ">";
		String endToken = "</" + node + ">";

		try {
			int startIndex = xmlLC.indexOf(startToken);

			if (startIndex >= 0) {
				// The end tag is searched from the beginning of the text, not from after the start
				// tag.
				int endIndex = xmlLC.indexOf(endToken);
				return xml.substring(startIndex + startToken.length(), endIndex);
			}

		} catch (Exception e) {}

		return "";
	}

	/**
	 * Takes the first tag beginning with "<" plus node, finds the first occurrence of attr inside
	 * it, skips two more characters for =" and reads up to the next quote. For <card id="7"> with
	 * node card and attr id this returns 7. A missing attribute or any index failure gives null.
	 */
	public static String getAttributeValue(String xml, String node, String attr) {
		if (xml == null) {
			CommunicationProvider.log("Null data");
			return null;
		}

		try {
			int index0 = xml.indexOf("<" + node);
			int index1 = xml.indexOf(">", index0);
			String string = xml.substring(index0 + node.length() + 1, index1);
			index0 = string.indexOf(attr);
			if (index0 == -1) {
				return null;
			} else {
				string = string.substring(index0 + attr.length() + 2);
				index1 = string.indexOf("\"");
				string = string.substring(0, index1);

				return string;
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Returns 0 when the roam node reads true and -1 when there is no "::MPL_=" field. Otherwise
	 * it returns the number, so "::MPL_=5::" gives 5, or 0 if the value is not numeric.
	 */
	public static int parseMpl(String xml) {
		if (xml == null) {
			CommunicationProvider.log("Null xml");
			return 0;
		}
		String value = null;

		try {
			if (getNodeValue(xml, "roam").equalsIgnoreCase("true")) {
				return 0;
			}

			String startToken = "::MPL_=";
			String endToken = "::";

			int startIndex = xml.indexOf(startToken);
			int endIndex = xml.indexOf(endToken, startIndex + startToken.length());

			if (startIndex < 0 || endIndex < 0) {
				return -1;
			} else {
				value = xml.substring(startIndex + startToken.length(), endIndex);
			}
		} catch (Exception e) {
			return defaultMpl;
		}

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Appends in the format <element>value</element> before the closing response tag
	 */
	public static String appendResponseElement(String xml, String element,
			String value) {
		// Inserts before the first "</response>" and drops any text after that tag. Without a
		// closing tag, indexOf gives -1 and substring throws, so null is returned, as it is for
		// null xml.
		try {
			String endToken = "</response>";
			int endIdx = xml.indexOf(endToken);
			return xml.substring(0, endIdx) + "<" + element + ">" + value + "</" + element + ">" + endToken;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String normalizeUrl(String url) {
		String c[] = { "biz", "com", "edu", "gov", "info", "mil", "mobi", "net",
				"org" };
		Hashtable tlds = new Hashtable();
		Integer one = new Integer(1);
		for (int i = 0; i < c.length; i++) {
			tlds.put(c[i], one);
		}

		String prefix = "https";
		String suffix = "/otp/cprov";
		String server = null;
		String port = "";
		boolean checkPort = false;
		/* Split off the scheme, if one is given */
		int prefixIndex = url.indexOf("://");
		String protocolDomSeg = null;

		// A scheme counts only when "://" is not at index 0. It is kept verbatim, and a port after
		// it never changes the scheme.
		if (prefixIndex > 0) {
			prefix = url.substring(0, prefixIndex);
			url = url.substring(prefixIndex + 3);
			checkPort = true;
		}

		/* Check if there is a "/" following the domain name */
		int suffixIndex = url.indexOf('/');

		// A slash at index 0 is not taken as a path start, so the whole string becomes the host
		// part.
		if (suffixIndex > 0) {
			protocolDomSeg = url.substring(0, suffixIndex);
			protocolDomSeg = protocolDomSeg.toLowerCase();
			String tempUrl = url.substring(suffixIndex);
			if (!tempUrl.equals("/"))
				suffix = tempUrl;
		} else {
			protocolDomSeg = url.toLowerCase();
		}

		if (protocolDomSeg.length() == 0)
			protocolDomSeg = "otp.service.example";

		/* protocolDomSeg holds the host and optional port */
		if (checkPort == true) {
			int colonIndex = protocolDomSeg.indexOf(':');
			if (colonIndex > 0) {
				port = protocolDomSeg.substring(colonIndex);
				server = protocolDomSeg.substring(0, colonIndex);
			} else {
				server = protocolDomSeg;
				port = "";
			}
		} else {
			int colonIndex = protocolDomSeg.indexOf(':');
			if (colonIndex > 0) {
				port = protocolDomSeg.substring(colonIndex);
				server = protocolDomSeg.substring(0, colonIndex);
				/* without a scheme, a port ending in 80 means plain http */
				if (port.endsWith("80")) {
					prefix = "http";
				}
			} else {
				server = protocolDomSeg;
				port = "";
			}
		}

		int dotIndex = server.lastIndexOf('.');
		if (dotIndex > 0) {
			String dom = server.substring(dotIndex + 1);
			/* scans the last label for digits; the result is not used */
			for (int i = 0; i < dom.length(); i++) {
				char ch = dom.charAt(i);
				if (ch < '0' || ch > '9') {
					break;
				}
			}
		}
		return prefix + "://" + server + port + suffix;
	}
}
