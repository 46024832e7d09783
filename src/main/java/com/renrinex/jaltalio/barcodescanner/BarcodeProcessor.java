/*
 * Scans camera frames for PDF417 barcodes with an ML Kit client and turns each driver-license
 * result into a map for a listener. detectInImage hands each image to the scanner's process task,
 * and onSuccess receives the resulting list and keeps only barcodes whose value type is driver
 * license. For each one, publishBarcode copies the parsed license fields into a new map keyed by
 * FormFieldKeys and passes it to the listener given to the constructor. Failures are only logged.
 * stop closes the scanner after the base stop.
 */
package com.renrinex.jaltalio.barcodescanner;

import app.jaltalio.FormFieldKeys;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.HashMap;
import java.util.List;

public class BarcodeProcessor extends FrameProcessorBase {
    private final BarcodeScanner scanner;
    /**
     * publishBarcode calls this without a null check, so the constructor needs a non-null
     * listener.
     */
    private ResultListener listener = null;

    public interface ResultListener {
        void onBarcodesDetected(HashMap driverInfo);
    }

    public BarcodeProcessor(
            Context context,
            ResultListener listener) {
        super(context);
        this.listener = listener;
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        // PDF417 format
                        .setBarcodeFormats(
                                Barcode.FORMAT_PDF417)
                        .build();
        this.scanner = BarcodeScanning.getClient(options);
    }

    @Override
    public void stop() {
        super.stop();
        // The scanner field is final and is closed here, so a stopped processor cannot scan again;
        // the activity builds a new one each time it rebinds.
        this.scanner.close();
    }

    @Override
    protected Task detectInImage(
            InputImage image) {
        return this.scanner.process(image);
    }

    @Override
    protected void onSuccess(
            Object results,
            GraphicOverlay graphicOverlay) {
        // ML Kit's barcode task yields a List of Barcode, so this unchecked cast matches what
        // detectInImage returns.
        detectBarcodes((List) results, graphicOverlay);
    }

    protected void detectBarcodes(
            List<Barcode> barcodes,
            GraphicOverlay graphicOverlay) {

        // Each driver-license barcode in the frame is published separately, so a frame holding two
        // of them calls the listener twice.
        for (int index = 0; index < barcodes.size(); index++) {
            Barcode barcode = barcodes.get(index);
            if (barcode.getValueType() == Barcode.TYPE_DRIVER_LICENSE) {
                publishBarcode(barcode);
            }
        }
    }

    private void publishBarcode(
            Barcode barcode) {

        if (null != barcode) {
            HashMap driverInfo = new HashMap<>();

            Barcode.DriverLicense driver = barcode.getDriverLicense();
            // A barcode can report the driver-license type yet have no parsed license; nothing is
            // published then.
            if (null == driver) {
                return;
            }

            // HashMap allows null values, so any getter that returns null is stored as a null
            // entry rather than skipped.
            driverInfo.put(FormFieldKeys.birthDate, driver.getBirthDate());
            driverInfo.put(FormFieldKeys.gender, driver.getGender());
            driverInfo.put(FormFieldKeys.firstName, driver.getFirstName());
            driverInfo.put(FormFieldKeys.lastName, driver.getLastName());
            driverInfo.put(FormFieldKeys.addressStreet, driver.getAddressStreet());
            driverInfo.put(FormFieldKeys.addressZip, driver.getAddressZip());
            driverInfo.put(FormFieldKeys.issuingCountry, driver.getIssuingCountry());
            driverInfo.put(FormFieldKeys.middleName, driver.getMiddleName());
            driverInfo.put(FormFieldKeys.documentType, driver.getDocumentType());
            driverInfo.put(FormFieldKeys.addressCity, driver.getAddressCity());
            driverInfo.put(FormFieldKeys.addressState, driver.getAddressState());
            this.listener.onBarcodesDetected(driverInfo);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        // On failure the listener is not called; the error only goes to the log.
        String TAG = "BarcodeProcessor";
        Log.e(TAG, "Barcode detection failed " + e);
    }
}
