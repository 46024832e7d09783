package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Part of the ML Kit stand-in (ML Kit is not served here): a barcode scanner that turns the
 * image upright, reads every PDF417 code in its pixels with ZXing, and makes each a
 * {@link Barcode}, of the driver licence type when its text is AAMVA licence data. The work
 * runs on the scanner's own thread.
 */
final class ZxingBarcodeScanner implements BarcodeScanner {
    private final BarcodeScannerOptions options;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BarcodeScannerStandIn");
        thread.setDaemon(true);
        return thread;
    });
    ZxingBarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    @Override
    public Task<List<Barcode>> process(final InputImage image) {
        final TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        try {
            executor.execute(() -> {
                try {
                    result.setResult(scan(image));
                } catch (RuntimeException e) {
                    result.setException(e);
                }
            });
        } catch (RejectedExecutionException e) {
            return Tasks.forException(
                    new MlKitException("The barcode scanner is closed", MlKitException.UNAVAILABLE));
        }
        return result.getTask();
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private List<Barcode> scan(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        if (!options.wants(Barcode.FORMAT_PDF417)) {
            return barcodes;
        }
        Bitmap bitmap = image.getBitmap();
        if (image.getRotationDegrees() != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    rotation, false);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new PDF417Reader().decodeMultiple(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            Barcode.DriverLicense licence = AamvaParser.parse(result.getText());
            barcodes.add(new Barcode(
                    licence != null ? Barcode.TYPE_DRIVER_LICENSE : Barcode.TYPE_UNKNOWN, licence));
        }
        return barcodes;
    }
}
