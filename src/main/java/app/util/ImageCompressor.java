package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Shrinks photos before upload, makes video covers, removes temporary files; also the map distance. */
public class ImageCompressor {

    /** Photos are shrunk until their JPEG is at most this many bytes. */
    private static final int MAX_BYTES = 200 * 1024;
    /** ... and their longer side at most this many pixels. */
    private static final int MAX_SIDE = 1280;
    private static final double EARTH_RADIUS_M = 6378137.0;

    private static File cacheDir() {
        File dir = new File(DeviceUtils.getPicturesPath(), "qqcg" + File.separator + "compressimage");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes a copy of the image at path, scaled to at most 1280 px and re-encoded as JPEG until it
     * is at most 200 KB, and returns the copy's path. Returns path itself when it can't be read.
     */
    public static String compressToFileSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (side <= 0) {
            return path;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (side / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return path;
        }
        int decodedSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (decodedSide > MAX_SIDE) {
            int w = Math.max(1, (int) ((long) bitmap.getWidth() * MAX_SIDE / decodedSide));
            int h = Math.max(1, (int) ((long) bitmap.getHeight() * MAX_SIDE / decodedSide));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > MAX_BYTES && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        bitmap.recycle();
        File out = new File(cacheDir(), "c_" + System.currentTimeMillis() + "_" + new File(path).getName());
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bytes.writeTo(fos);
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }

    /** Deletes a local file; null, empty and remote ("http...") paths are left alone. */
    public static void deleteFile(String path) {
        if (path == null || path.isEmpty() || path.toLowerCase().startsWith("http")) {
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }

    /** deleteFile for each path of the list (a null list does nothing). */
    public static void deleteFiles(List<?> paths) {
        if (paths == null) {
            return;
        }
        for (Object path : paths) {
            if (path != null) {
                deleteFile(path.toString());
            }
        }
    }

    /** Saves a JPEG frame of the video as its cover and returns the cover's path, or null. */
    public static String getVideoThumbnail(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        File out = new File(cacheDir(), "v_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /** Great-circle distance in metres between two points given as longitude, latitude. */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS_M;
    }
}
