/*
 * Follows a photo answer from the camera permission prompt through the upload to the recorded
 * answer. The test registers a camera activity so the capture intent resolves, grants the
 * permission by hand, writes a 1600x1200 JPEG at the file path the screen reads, and then feeds
 * RESULT_OK back to the screen. A first upload is refused by the server to show the button
 * returning to its submit state. The second upload is fetched back and decoded to check its size.
 * NATIVE graphics mode gives real JPEG encoding and decoding.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** J10: a photo answer, from the camera permission through the upload to the recorded answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAnswerTest extends ServerTest {
    @Test
    public void capturedPhotoIsUploadedScaledDownAndAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature, the activity and an intent filter with CATEGORY_DEFAULT are all needed for
        // an implicit ACTION_IMAGE_CAPTURE intent to resolve.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        Activity screen = Questions.open("64a000000000000000000107");
        Button button = screen.findViewById(R.id.next_btn);
        assertEquals("Take Picture", button.getText().toString());
        button.performClick();
        // The request code is kept so the grant can be replayed through
        // onRequestPermissionsResult.
        int asked = shadowOf(screen).getLastRequestedPermission().requestCode;
        // Clears whatever was started before the grant, so the next call returns the capture
        // intent.
        shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "images/1QResponseImage.jpg"))) {
            // Writes a 1600x1200 image at JPEG quality 90 before the result arrives, because the
            // screen reads this file on RESULT_OK.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("Submit Image", button.getText().toString());
        // With uploads refused, the first submit fails and shows a warning dialog.
        api.server().refuseUploads(true);
        button.performClick();
        Questions.tap(screen, "Ok");   // the warning that the photo did not go
        assertEquals("SUBMIT IMAGE", button.getText().toString());
        api.server().refuseUploads(false);
        button.performClick();
        // Waits for one recorded answer from pat to this item, then fetches the stored upload
        // through its imageUrl.
        JSONObject recorded = Questions.answers(api, "64a000000000000000000107", 1).get(0);
        byte[] jpeg = api.server().upload(recorded.getString("imageUrl"));
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 1600x1200 halved on each side gives 800x600, keeping the 4:3 shape.
        assertEquals("800x600", sent.getWidth() + "x" + sent.getHeight());
    }
}
