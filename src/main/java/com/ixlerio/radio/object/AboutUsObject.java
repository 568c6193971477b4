/*
 * Value holder for one about-list row: all four fields are set once in the constructor and are
 * only read back through getters, with no setters.
 */
package com.ixlerio.radio.object;

/**
 * One row of the about list: an icon, the link opened on tap, a title and a line of content.
 */
public class AboutUsObject {
	private int iconRes;
	private String link;
	private String title;
	private String content;

	public AboutUsObject(int iconRes, String link, String title, String content) {
		this.iconRes = iconRes;
		this.link = link;
		this.title = title;
		this.content = content;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
