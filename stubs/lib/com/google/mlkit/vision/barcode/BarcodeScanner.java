package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Stand-in for ML Kit's BarcodeScanner (ML Kit is not served here): finds the barcodes in images.
 */
public interface BarcodeScanner {

    /**
     * Looks for barcodes in the image, off the calling thread. The task gives every barcode
     * found, an empty list if there is none.
     */
    Task<List<Barcode>> process(InputImage image);

    /** Frees the scanner; later images fail. */
    void close();
}
