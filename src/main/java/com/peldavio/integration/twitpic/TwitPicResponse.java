/*
 * Parses TwitPic's XML answer into an error code and message that stay null on success, so isOk
 * tests errorCode alone.
 */
package com.peldavio.integration.twitpic;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TwitPic's XML answer: &lt;rsp status="ok"&gt; or
 * &lt;rsp stat="fail"&gt;&lt;err code=".." msg=".."/&gt;&lt;/rsp&gt;.
 */
public class TwitPicResponse {
	/** null when the answer is ok */
	public String errorCode;
	public String errorMessage;

	public boolean isOk() {
		return errorCode == null;
	}

	public static TwitPicResponse parse(InputStream xml) throws Exception {
		Element rsp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getDocumentElement();
		TwitPicResponse response = new TwitPicResponse();
		// getAttribute gives an empty string for a missing attribute, so a root with neither
		// status nor stat counts as failed.
		String status = rsp.hasAttribute("status") ? rsp.getAttribute("status") : rsp.getAttribute("stat");
		if (!"ok".equals(status)) {
			NodeList errors = rsp.getElementsByTagName("err");
			Element err = errors.getLength() > 0 ? (Element) errors.item(0) : null;
			// A failure without an err element still gets a non-null, empty code, which keeps isOk
			// false.
			response.errorCode = err != null ? err.getAttribute("code") : "";
			response.errorMessage = err != null ? err.getAttribute("msg") : "no error given";
		}
		return response;
	}
}
