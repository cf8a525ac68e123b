/*
 * Exposes the MediaStore images external content URI as a public constant.
 */
package app.util;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * 多媒体资源Uri集合
 * 安卓媒体Uri集合
 */
public class MediaUris {

    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    static {
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

}
