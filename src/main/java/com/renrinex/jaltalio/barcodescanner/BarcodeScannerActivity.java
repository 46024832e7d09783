/*
 * Runs a full-screen back-camera screen that scans a driver-license barcode and returns the parsed
 * fields to the caller. Once the view model supplies a camera provider, it binds a preview and an
 * analysis use case if camera permission is held; otherwise it shows a one-time explanation or
 * asks for the permission. Each analysis frame goes to a BarcodeProcessor, whose callback stops
 * processing, plays the result animation where possible and finishes with RESULT_OK. Permission
 * results arrive through EasyPermissions callbacks or the settings screen's activity result,
 * binding on grant and finishing on denial. Processing stops on pause, and resume rebinds.
 */
package com.renrinex.jaltalio.barcodescanner;

import camera.CameraSizes;
import camera.ScannerViewModel;
import camera.VisionProcessor;

import app.jaltalio.AppPreferences;

import com.renrinex.jaltalio.R;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.mlkit.common.MlKitException;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BarcodeScannerActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        BarcodeProcessor.ResultListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Code sent with the camera permission request, by EasyPermissions and directly alike.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    // Request code of the settings screen opened through AppSettingsDialog
    private static final int RC_APP_SETTING_PERMISSION = 16061;

    private GraphicOverlay graphicOverlay;
    private ImageView resultAnimation;
    private Preview previewUseCase;
    private ImageAnalysis imageAnalysis;
    private PreviewView previewView;

    private VisionProcessor imageProcessor;
    /**
     * Set true on every analysis bind, so the first frame after it sizes the overlay, then
     * cleared.
     */
    private boolean needsTransformUpdate;

    private CameraSelector cameraSelector;
    // Use the back camera
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private ProcessCameraProvider cameraProvider;

    /**
     * A no-op until the provider arrives. unbindAll clears every use case bound to this lifecycle,
     * so repeated calls from onResume replace them rather than adding more.
     */
    private void bindAllUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    /**
     * Replaces any earlier analysis use case and processor. The old processor is stopped because
     * BarcodeProcessor.stop closes its scanner.
     */
    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        String TAG = "BarcodeScannerActivity";
        try {
            Log.i(TAG, "Using Barcode Detector Processor");
            // The activity serves as both the Context and the ResultListener that receives decoded
            // licenses.
            imageProcessor = new BarcodeProcessor(this, this);
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + "Barcode Scanning", e);
            Toast.makeText(
                    getApplicationContext(),
                    "Can not create image processor: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
            // Returning here leaves only the preview bound, so frames are shown but never
            // analyzed.
            return;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        // When resolveSize returns null, no target is set and CameraX picks the resolution.
        Size targetAnalysisSize = CameraSizes.resolveSize(this, lensFacing);
        if (targetAnalysisSize != null) {
            builder.setTargetResolution(targetAnalysisSize);
        }
        imageAnalysis = builder.build();

        needsTransformUpdate = true;
        // The main executor runs analyzeFrame on the UI thread, so its overlay calls and toasts
        // happen there.
        imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                this::analyzeFrame);

        // Bound separately from the preview, but with the same selector and lifecycle owner, so
        // both use the same back camera.
        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                imageAnalysis);
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        Size targetPreviewSize = CameraSizes.resolveSize(this, lensFacing);
        if (targetPreviewSize != null) {
            builder.setTargetResolution(targetPreviewSize);
        }
        previewUseCase = builder.build();

        // Frames from the preview use case are drawn into the previewView found in onCreate.
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                previewUseCase);
    }

    /**
     * Both paths use CAMERA_PERMISSION_REQUEST_CODE, so the result reaches
     * onRequestPermissionsResult and from there EasyPermissions.
     */
    private void requestCameraPermission() {
        // Below Q the platform request is used directly. From Q on, the request goes through
        // EasyPermissions.requestPermissions with the rationale text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestCameraPermissionDirect();
        } else {
            String[] CAMERA_PERMISSION = new String[] { Manifest.permission.CAMERA };
            EasyPermissions.requestPermissions(
                    this,
                    getResources().getString(R.string.rationale_cameraPermissionMessage),
                    CAMERA_PERMISSION_REQUEST_CODE,
                    CAMERA_PERMISSION);
        }
    }

    private boolean hasCameraPermission() {
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.CAMERA)) {
            return true;
        }
        return false;
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        if (needsTransformUpdate) {
            // The front camera's image is mirrored
            boolean isImageFlipped = this.lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            // At 90 or 270 degrees the upright image is the frame turned sideways, so width and
            // height are swapped; a 640x480 frame at 90 degrees sizes the overlay as 480x640.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                this.graphicOverlay.setImageSourceInfo(
                        imageProxy.getWidth(),
                        imageProxy.getHeight(),
                        isImageFlipped);
            } else {
                this.graphicOverlay.setImageSourceInfo(
                        imageProxy.getHeight(),
                        imageProxy.getWidth(),
                        isImageFlipped);
            }
            needsTransformUpdate = false;
        }
        // Only MlKitException becomes a short toast. Any other exception propagates from the analyzer.
        try {
            // imageProcessor is non-null here, because the analyzer is only set after the
            // processor was created.
            imageProcessor.process(imageProxy, this.graphicOverlay);
        } catch (MlKitException mlKitException) {
            Toast.makeText(
                    getApplicationContext(),
                    mlKitException.getLocalizedMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on every emission of the provider LiveData, and each time checks the permission again.
     */
    private void onCameraProviderReady(final ProcessCameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;
        if (hasCameraPermission()) {
            bindAllUseCases();
        } else {
            // The first time without permission, the explanation dialog is shown, and it sets this
            // flag. After that, the permission is requested directly.
            if (AppPreferences.of(getApplicationContext())
                    .hasShownCameraExplanation()) {
                requestCameraPermission();
            } else {
                showPermissionRationale();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermissionDirect() {
        // Below M nothing is requested, and a request is made only when the permission isn't
        // already granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE); //Invoke public void onRequestPermissionsResult()
        }
    }

    private void finishWithResult(HashMap driverInfo) {
        final Intent intent = new Intent();
        // HashMap is Serializable, so the map travels as a Serializable extra under "DRIVER_INFO".
        intent.putExtra("DRIVER_INFO", driverInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * If the drawable is neither animated type, no callback is registered and the activity stays
     * open.
     */
    private void playAnimationThenFinish(HashMap driverInfo) {
        resultAnimation.setVisibility(View.VISIBLE);
        Drawable d = resultAnimation.getDrawable();
        // The compat type is checked first; each branch finishes only when its animation ends.
        if (d instanceof AnimatedVectorDrawableCompat) {
            AnimatedVectorDrawableCompat ad =
                    (AnimatedVectorDrawableCompat) d;
            ad.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    finishWithResult(driverInfo);
                }
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }
            });
            ad.start();
        } else if (d instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) d;
            animatedVectorDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    finishWithResult(driverInfo);
                }
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }
            });
            animatedVectorDrawable.start();
        }
    }

    private void showPermissionRationale() {
        // The flag is set before the dialog appears, so the explanation is shown at most once even
        // if the dialog is dismissed.
        AppPreferences.of(getApplicationContext())
                .setHasShownCameraExplanation(
                        true);
        new MessageDialogFragment.Builder()
                .setCommitNow(true)
                .setMode(DialogMode.WARNING)
                .setTitle("Warning")
                .setMessage("Acme will need permission to use the camera for the barcode scanner to work.")
                .addButton(
                        "OK",
                        new View.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(View view) {
                                requestCameraPermission();
                            }
                        })
                .show(this);
    }

    private void stopImageProcessor() {
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onRationaleAccepted(
            int requestCode) {
    }

    /**
     * Declining the rationale closes the scanner without a result.
     */
    @Override
    public void onRationaleDenied(
            int requestCode) {
        finish();
    }

    @Override
    public void onPermissionsGranted(
            int requestCode,
            List<String> perms) {
        //Camera permission granted
        bindAllUseCases();
    }

    @Override
    public void onPermissionsDenied(
            int requestCode,
            List<String> perms) {
        // When the user has chosen never to be asked again, the settings dialog is shown, and its
        // outcome returns through onActivityResult under RC_APP_SETTING_PERMISSION. Any other
        // denial closes the scanner.
        if (EasyPermissions.permissionPermanentlyDenied(
                this,
                Manifest.permission.CAMERA)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("Warning")
                    .setNegativeButton("Deny")
                    .setRationale(getResources().getString(R.string.rationale_cameraPermissionMessage))
                    .build()
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        // Forwarding lets EasyPermissions dispatch to onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
                this);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data);

        // Other request codes are ignored.
        if (RC_APP_SETTING_PERMISSION == requestCode) {
            //When returning from the granting camera permission screen
            if (hasCameraPermission()) {
                bindAllUseCases();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBarcodesDetected(HashMap driverInfo) {
        // The processor and its scanner are shut down before the result is handed back.
        stopImageProcessor();
        // Animatable2 callbacks need API 23, so older devices finish at once without the
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playAnimationThenFinish(driverInfo);
        } else {
            finishWithResult(driverInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Built before the provider exists, because both bind methods use it.
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();


        String TAG = "BarcodeScannerActivity";

        setContentView(R.layout.activity_barcode_scanner);

        previewView = findViewById(R.id.previewView);
        //Close button
        ImageView closeButton = findViewById(R.id.closeButton);
        //Animation view
        this.resultAnimation = findViewById(R.id.resultAnimation);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish();
                    }
                });
        if (previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphicOverlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }
        // The ViewModel outlives configuration changes, and observing with this activity as owner
        // ties the callback to its lifecycle.
        ScannerViewModel model = new ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(ScannerViewModel.class);
        model.getCameraProvider().observe(
                this, provider -> onCameraProviderReady(
                        provider));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopImageProcessor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here closes the scanner; onResume builds a new processor because every analysis
        // bind creates one.
        stopImageProcessor();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the provider is usually still null, so binding then happens in
        // onCameraProviderReady instead.
        if (hasCameraPermission()) {
            bindAllUseCases();
        }
    }
}
