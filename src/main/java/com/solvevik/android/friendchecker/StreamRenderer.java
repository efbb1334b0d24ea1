/*
 * Collects HTML in one StringBuilder: renderFriend adds an escaped profile link and a line break,
 * and append adds text unescaped. getResult returns everything added so far without clearing it,
 * so a renderer reused for a second page also returns the first.
 */
package com.solvevik.android.friendchecker;

import android.text.TextUtils;

/**
 * Builds the HTML that the web views show: one link to the Facebook profile a friend,
 * and messages as they are.
 */
public class StreamRenderer {

	private StringBuilder result = new StringBuilder();

	public void renderFriend(String id, String name) {
		result.append("<a href=\"https://www.facebook.com/profile.php?id=")
			.append(TextUtils.htmlEncode(id)).append("\">")
			.append(TextUtils.htmlEncode(name)).append("</a><br/>");
	}

	public void append(String text) {
		result.append(text);
	}

	public String getResult() {
		return result.toString();
	}
}
