package com.draderen.library.sharing;

/**
 * An extra link of a Facebook post: shown as "name: value", pointing at link.
 */
public class FacebookLink {

	public String name;
	public String value;
	public String link;

}
