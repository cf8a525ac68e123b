// Stands in for the Gprinter SDK's com.gprinter.command.EscCommand (not served by any registry):
// builds the real ESC/POS command bytes of the calls the app makes.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EscCommand {

    public enum ENABLE {
        OFF(0), ON(1);
        private final int value;
        ENABLE(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum FONT {
        FONTA(0), FONTB(1);
        private final int value;
        FONT(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);
        private final int value;
        JUSTIFICATION(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    private final Vector<Byte> command = new Vector<Byte>(4096, 1024);

    private void add(int... bytes) {
        for (int b : bytes) command.add((byte) b);
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** ESC d n: print and feed n lines. */
    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** ESC ! n: font B (bit 0), emphasized (3), double height (4), double width (5), underline (7). */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int mode = 0;
        if (font == FONT.FONTB) mode |= 0x01;
        if (emphasized == ENABLE.ON) mode |= 0x08;
        if (doubleHeight == ENABLE.ON) mode |= 0x10;
        if (doubleWidth == ENABLE.ON) mode |= 0x20;
        if (underline == ENABLE.ON) mode |= 0x80;
        add(0x1B, 0x21, mode);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.getValue());
    }

    /** The text in GB18030 (the printers' Chinese code page, a superset of GBK). */
    public void addText(String text) {
        if (text == null) return;
        try {
            for (byte b : text.getBytes("GB18030")) command.add(b);
        } catch (UnsupportedEncodingException e) {
            for (byte b : text.getBytes()) command.add(b);
        }
    }

    /** GS P x y */
    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1D, 0x50, x, y);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short n) {
        add(0x1B, 0x24, n & 0xFF, (n >> 8) & 0xFF);
    }

    /**
     * GS v 0: the bitmap as a raster image nWidth dots wide (scaled to it), black where a pixel is
     * darker than mid grey. nMode 0 is normal size.
     */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int nMode) {
        if (bitmap == null) return;
        int width = (nWidth + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int bytesPerRow = width / 8;
        add(0x1D, 0x76, 0x30, nMode & 0x03, bytesPerRow & 0xFF, (bytesPerRow >> 8) & 0xFF,
                height & 0xFF, (height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = scaled.getPixel(xb * 8 + bit, y);
                    int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, bl = pixel & 0xFF;
                    int alpha = (pixel >>> 24);
                    int grey = (r * 30 + g * 59 + bl * 11) / 100;
                    if (alpha > 127 && grey < 128) b |= 0x80 >> bit;
                }
                command.add((byte) b);
            }
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
