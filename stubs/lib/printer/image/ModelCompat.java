// Stand-in for the vendor device SDK of the model "5501L" handheld (built-in label printer), which no
// registry serves. init() binds the device service and printBitmap() prints on the built-in printer; on
// other hardware there is no such service, so both only let the code run.
package lib.printer.image;

import android.content.Context;
import android.graphics.Bitmap;

public final class ModelCompat {

    private static Context appContext;

    private ModelCompat() {
    }

    /** Binds the device service (called once on the 5501L model). */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Prints the bitmap on the built-in printer; there is none outside the device. */
    public static void printBitmap(int align, Bitmap bitmap, boolean cut) {
    }
}
