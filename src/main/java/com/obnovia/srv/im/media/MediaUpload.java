/*
 * Computes the media upload URL once at class load by appending "/upload.php" to the configured
 * media server, and lists the media kinds.
 */
package com.obnovia.srv.im.media;

import app.config.ServerConfig;
import app.util.DeviceUtils;

public class MediaUpload {
	public static String uploadUrl;
	static {
		DeviceUtils.getPicturesPath();
		uploadUrl = ServerConfig.getMediaServer() + "/upload.php";
	}
	
	public static enum MediaType {voice, vedio, pic} 
}
