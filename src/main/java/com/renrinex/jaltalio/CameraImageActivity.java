/*
 * Checks camera permission and launches the system camera so that it writes a photo into one fixed
 * file under the app's files/images directory. Permission checks, the permission request and
 * startActivityForResult all go through the host activity given to the constructor, so the host
 * receives their results. The photo's content Uri and absolute path are kept in static fields,
 * which QuestionWidget.showImage reads to load the bitmap. With permission already granted,
 * checkPermissionAndCapture launches the camera at once. Otherwise it requests permission with
 * code 1, and onRequestPermissionsResult launches the camera after a grant.
 */
package com.renrinex.jaltalio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.jaltalio.JaltalioLog;

import java.io.File;
import java.io.IOException;

public class CameraImageActivity extends Activity {

    /**
     * These are static so that the image location stays readable by QuestionWidget after this
     * object is gone; each capture overwrites them.
     */
    static Uri imageUri;
    static String imagePath;
    private Activity host;

    // Constructor that takes the activity instance
    public CameraImageActivity( Activity activity) {
        this.host = activity;
    }

    private File createImageFile() throws IOException {
        // Specify the directory where the image will be saved
        File storageDir = new File(host.getFilesDir(), "images");

        // Create the directory if it does not exist
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // Create the file
        File imageFile = new File(storageDir, "1QResponseImage" + ".jpg");
        // The file name is fixed, so every capture replaces the previous image at the same path.
        imagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    //******* Permissions
    public boolean hasCameraPermission() {
        boolean isPermitted = false;
        if(ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            isPermitted = true;
        }
        return isPermitted;
    }

    void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(host,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else {
            launchCamera();
        }
    }

    public void checkPermissionAndCapture() {
        requestCameraPermission();
    }

    //***** Camera

    public void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles ACTION_IMAGE_CAPTURE, the method only logs and starts nothing.
        if (takePictureIntent.resolveActivity(host.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The authority string must match a FileProvider declared by the app, which lets
                // the camera app write to this private file through a content Uri.
                imageUri = FileProvider.getUriForFile(host,
                        "com.renrinex.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 99 marks this capture in the host's onActivityResult.
                host.startActivityForResult(takePictureIntent, 99);
            }
        } else {
            JaltalioLog.log("CIActiveImageReplyQuestionBuilder", "NO CAMERA?");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        JaltalioLog.log("onActivityResult", String.valueOf(requestCode));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissionAndCapture();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                // Permission denied.
                JaltalioLog.log("CIActiveImageReplyQuestionBuilder", "camera permission NOT granted");
            }
        }
    }

}
