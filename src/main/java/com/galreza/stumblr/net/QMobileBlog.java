/*
 * A named pseudo-blog whose title, long-name and avatar getters all return the two values passed
 * to the constructor.
 */
package com.galreza.stumblr.net;

public class QMobileBlog extends MobileBlog {

	/**
	 * This field hides the inherited name, which stays "CloudSearch".
	 */
	private String name;
	private String avatarUrl;

	public QMobileBlog(String name, String avatarUrl) {
		super("CloudSearch");
		this.name = name;
		this.avatarUrl = avatarUrl;
	}

	public String getTitle() {
		return this.name;
	}

	public String getLongName() {
		return this.name;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public String getSmallAvatarUrl() {
		return avatarUrl;
	}
	public String getTinyAvatarUrl() {
		return avatarUrl;
	}

}
