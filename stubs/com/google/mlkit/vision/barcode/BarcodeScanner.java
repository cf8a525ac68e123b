// Stand-in for ML Kit's BarcodeScanner (not served). It hands the picture to zxing (served) and answers
// with every code found, as ML Kit does: an empty list when the picture holds none.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeScanner implements Closeable {
    private static final int[] ML_FORMATS = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC};
    private static final BarcodeFormat[] ZX_FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        int wanted = options.getBarcodeFormats();
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < ML_FORMATS.length; i++) {
            if (wanted == Barcode.FORMAT_ALL_FORMATS || (wanted & ML_FORMATS[i]) != 0) {
                formats.add(ZX_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Decodes on the calling thread and hands back a task that is already finished, whereas ML Kit
     * detects in the background and completes its task later.
     */
    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> found = new ArrayList<>();
        try {
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()));
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                results = new Result[0];
            }
            Set<String> seen = new LinkedHashSet<>();
            for (Result r : results) {
                if (r.getText() != null && seen.add(r.getText())) {
                    found.add(new Barcode(r.getText(), toMlFormat(r.getBarcodeFormat())));
                }
            }
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
        return Task.forResult(found);
    }

    private static int toMlFormat(BarcodeFormat format) {
        for (int i = 0; i < ZX_FORMATS.length; i++) {
            if (ZX_FORMATS[i] == format) {
                return ML_FORMATS[i];
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }

    /**
     * Frees nothing here, unlike ML Kit's close, which releases the detector's resources.
     */
    @Override
    public void close() {
    }
}
