/*
 * Holds the content URI through which muc_user rows are addressed.
 */
package com.obnovia.srv.im.db;

import android.net.Uri;

public class MucUserContract
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.obnovia.srv.im.qqcg.provider.IM/muc_user");

	static {
		String[] columns = new String[] { "jid","alias","room_jid" };
	}
}
