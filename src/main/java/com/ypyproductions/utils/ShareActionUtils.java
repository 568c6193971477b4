/*
 * Builds an ACTION_SENDTO intent with a mailto: URI, so that only mail apps answer it, and puts
 * the subject and body in the standard extras; with no such app, startActivity throws
 * ActivityNotFoundException.
 */
package com.ypyproductions.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareActionUtils {

	/**
	 * Opens the mail composer to the given address with the subject and body filled in.
	 */
	public static void shareViaEmail(Context mContext, String email, String subject, String body) {
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mIntent.putExtra(Intent.EXTRA_TEXT, body);
		mContext.startActivity(mIntent);
	}
}
