/*
 * Holds the app's fixed settings: the stream address, format and source type, the contact links,
 * the intent extra keys, and the parallel arrays that build the about list.
 */
package com.ixlerio.radio.constanst;

import com.ixlerio.radio.R;

public interface IMyRadiosConstants {
	String ADMOB_ID_BANNER = "ADMOB_ID_BANNER";

	String ADMOB_ID_INTERTESTIAL = "ADMOB_ID_INTERTESTIAL";

	boolean SHOW_ADVERTISEMENT = false;

	boolean AUTO_PLAY = true;
	/**
	 * Your audio stream url
	 */
	String URL_STREAM = "http://stream.radio.example";
	String URL_ROOT_STREAM = "http://stream.radio.example";
	/**
	 * Your audio stream type
	 */
	String TYPE_AUDIO_STREAM = "AAC";

	/**
	 * Your audio source stream
	 */
	String TYPE_SOURCE_STREAM = "Icecast";

	String URL_YOUR_FACE_BOOK = "https://www.facebook.com/exampleradio/";
	String URL_YOUR_GOOGLE_PLUS = "https://www.radio.example/?wp_eStore_donation=61";
	String URL_YOUR_WEBSITE = "https://www.radio.example/prayer-request/";
	String YOUR_EMAIL_CONTACT = "contact@radio.example";
	String URL_YOUR_TWITTER = "https://twitter.com/exampleradio/";
	/**
	 * Intent extra keys under which the about screen passes a page address and its title to the
	 * web page screen.
	 */
	String KEY_URL = "url";
	String KEY_HEADER = "header";
	/**
	 * When true, list rows get a transparent background instead of white
	 */
	final boolean USE_BACKGROUND = false;

	/**
	 * The four arrays are index-aligned: entry i of each forms one about row, so an entry added to
	 * one array needs matching entries in the others.
	 */
	int[] LIST_ICON_ABOUTS = { R.drawable.icon_email, R.drawable.icon_website,
			R.drawable.icon_facebook, R.drawable.icon_twitter,
			R.drawable.icon_gplus };
	
	int[] LIST_TITLE_ABOUTS = { R.string.title_contact_us,R.string.title_website,R.string.title_facebook,R.string.title_twitter,R.string.title_google_plus};
	
	int[] LIST_CONTENT_ABOUTS = { R.string.info_contact_us,R.string.info_website,R.string.info_facebook,R.string.info_twitter,R.string.info_google_plus};
	
	/**
	 * "Email" is a marker, not an address: tapping that row opens an email to YOUR_EMAIL_CONTACT
	 * instead of a page.
	 */
	String[] LIST_LINK_ABOUTS = { "Email",URL_YOUR_WEBSITE,URL_YOUR_FACE_BOOK,URL_YOUR_TWITTER,URL_YOUR_GOOGLE_PLUS};
	
}
