/*
 * Holds the content URI through which muc_group rows are addressed.
 */
package com.obnovia.srv.im.db;

import android.net.Uri;

public class MucGroupContract
{
    public static final Uri CONTENT_URI = Uri.parse("content://com.obnovia.srv.im.qqcg.provider.IM/muc_group");
}
