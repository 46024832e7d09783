package com.renrinex.jaltalio.barcodescanner;

import app.jaltalio.FormFieldKeys;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Runs the barcode scanner on each frame and reports every driver licence barcode's fields to the
 * listener as a map keyed by FormFieldKeys.
 */
public class BarcodeProcessor extends FrameProcessorBase {
    private final l4.a_2 scanner;
    private ResultListener listener = null;

    public interface ResultListener {
        void onBarcodesDetected(HashMap barcodes);
    }

    public BarcodeProcessor(
            Context context,
            ResultListener listener) {
        super(context);
        this.listener = listener;
        l4.b_2 options =
                new l4.b_2.a_2()
                        // PDF417 format
                        .b(
                                2048)
                        .a();
        this.scanner = l4.c_2.a(options);
    }

    /**
     * Also closes the scanner, so an instance is not restarted. The activity creates a new
     * processor on every analysis bind.
     */
    @Override
    public void stop() {
        super.stop();
        this.scanner.close();
    }

    @Override
    protected y2.l_2 detectInImage(
            n4.a_2 image) {
        return this.scanner.i0(image);
    }

    @Override
    protected void onSuccess(
            Object results,
            GraphicOverlay graphicOverlay) {
        // Results are cast unchecked to a list of barcodes.
        detectBarcodes((List) results, graphicOverlay);
    }

    protected void detectBarcodes(
            List<com.google.mlkit.vision.barcode.a_2> barcodes,
            GraphicOverlay graphicOverlay) {

        // Each matching barcode is published separately, so two licences in one frame mean two
        // listener calls.
        for (int index = 0; index < barcodes.size(); index++) {
            com.google.mlkit.vision.barcode.a_2 barcode = barcodes.get(index);
            // Value type 12: driver licence data
            if (barcode.c() == 12) {
                publishBarcode(barcode);
            }
        }
    }

    private void publishBarcode(
            com.google.mlkit.vision.barcode.a_2 barcode) {

        // A null barcode or missing driver data publishes nothing.
        if (null != barcode) {
            HashMap barcodes = new HashMap<>();

            com.google.mlkit.vision.barcode.a_2.a_3 driver = barcode.a();
            if (null == driver) {
                return;
            }

            barcodes.put(FormFieldKeys.birthDate, driver.e());
            barcodes.put(FormFieldKeys.gender, driver.h());
            barcodes.put(FormFieldKeys.firstName, driver.g());
            barcodes.put(FormFieldKeys.lastName, driver.j());
            barcodes.put(FormFieldKeys.addressStreet, driver.c());
            barcodes.put(FormFieldKeys.addressZip, driver.d());
            barcodes.put(FormFieldKeys.issuingCountry, driver.i());
            barcodes.put(FormFieldKeys.middleName, driver.k());
            barcodes.put(FormFieldKeys.documentType, driver.f());
            barcodes.put(FormFieldKeys.addressCity, driver.a());
            barcodes.put(FormFieldKeys.addressState, driver.b());
            this.listener.onBarcodesDetected(barcodes);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        String TAG = "BarcodeProcessor";
        // Failures are only logged, and the listener is not called.
        Log.e(TAG, "Barcode detection failed " + e);
    }
}
