/*
 * Feeds the barcode scanner a still picture and follows its result into registration. camera draws
 * a ZXing BitMatrix into a PNG temp file and points the camera.stub.frame system property at it;
 * the @After method clears that property after each test. The first test builds a PDF417 licence
 * payload, scans it, then checks the filled form and the server's stored scan. The other tests
 * cover a frame with no barcode, the camera rationale, and a denial that opens the settings
 * prompt. openScanner grants the camera first, while askForTheCamera leaves it ungranted.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.jaltalio.FormFieldKeys;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.renrinex.jaltalio.barcodescanner.BarcodeScannerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 13: a driver's licence scanned from the registration screen fills the form and goes with the registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceScanTest extends ServerTest {
    /** The DL subfile of the AAMVA licence data: family, first and middle name, birth date, sex, address, country. */
    private static final String ELEMENTS = "DLDCSREED\nDACJORDAN\nDADLEE\nDBB07041990\nDBC2\nDAG12 MAIN ST\n"
            + "DAISPRINGFIELD\nDAJIL\nDAK627010000\nDCGUSA\r";

    @After
    public void noCamera() {
        System.clearProperty("camera.stub.frame");
    }

    @Test
    public void scannedLicenceFillsTheFormAndIsSentAsScan() throws Exception {
        String header = "@\n\u001e\rANSI 636014090001";
        // The DL entry gives the subfile's offset and length, four digits each. The offset is the
        // header's length plus 10, the entry's own size ("DL" plus 4 plus 4). The header is 21
        // characters and ELEMENTS is 99, so this gives "DL00310099".
        String data = header + String.format("DL%04d%04d", header.length() + 10, ELEMENTS.length()) + ELEMENTS;
        // Encodes the payload as a 900 by 300 picture with a margin of 30, which leaves white
        // space around the symbol.
        camera(new PDF417Writer().encode(data, BarcodeFormat.PDF_417, 900, 300, Map.of(EncodeHintType.MARGIN, 30)));
        Activity home = LaunchTest.launch();
        Activity selector = Screens.next(home);
        selector.findViewById(R.id.btn_join_now).performClick();
        Activity register = Screens.next(selector);
        Activity scanner = openScanner(register);
        View check = scanner.findViewById(R.id.resultAnimation);
        // Loops until the scanner finishes itself, with a 20-second wall-clock limit. Each pass
        // moves the main looper on by a second so posted work runs, and sleeps so other threads
        // get time.
        for (long end = System.currentTimeMillis() + 20000; !scanner.isFinishing(); Thread.sleep(50)) {
            if (check.isShown()) {
                // The host draws no frames: one drawn in software runs the animation on the main thread.
                check.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no licence read");
            }
        }
        // Delivers the scanner's result to the registration screen, which fills the form from it.
        Screens.returnResult(register, scanner);
        assertEquals("JORDAN", text(register, R.id.regFirstName));
        assertEquals("REED", text(register, R.id.regLastName));
        // The form shows the birth date as month/day/year without leading zeros, while the scan
        // object below keeps 07041990 as it was read.
        assertEquals("7/4/1990", text(register, R.id.regBirthDate));
        assertEquals("USA", text(register, R.id.regCountry));
        AccountTest.fillForm(register, "JORDAN", "REED", "jordan.reed@example.com", "Secret123");
        // Submitting shows a dialog, and its Accept button completes the registration.
        AccountTest.click(AccountTest.submit(register).getWindow().getDecorView(), "Accept");
        Screens.returnResult(selector, register);
        JSONObject member = api.server().user("jordan.reed@example.com");
        // The server stores the country in lower case, although the form shows USA.
        assertEquals("usa", member.getJSONObject("contact").getString("country"));
        // The scan object holds fields the form does not show, such as the middle name and street,
        // plus the document type DL.
        JSONObject scan = member.getJSONObject("scan");
        assertEquals("LEE", scan.getString(FormFieldKeys.middleName));
        assertEquals("07041990", scan.getString(FormFieldKeys.birthDate));
        assertEquals("12 MAIN ST", scan.getString(FormFieldKeys.addressStreet));
        assertEquals("DL", scan.getString(FormFieldKeys.documentType));
    }

    @Test
    public void frameWithoutABarcodeLeavesTheScannerWaiting() throws Exception {
        // A new BitMatrix has no set modules, so this frame is all white and holds no barcode.
        camera(new BitMatrix(600, 400));
        Activity scanner = openScanner(AccountTest.openFromSelector(R.id.btn_join_now));
        View overlay = scanner.findViewById(R.id.graphicOverlay);
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the flag after startup, so only later redraws of the overlay count as evidence
        // that frames were read.
        shadowOf(overlay).clearWasInvalidated();
        // Twenty rounds of 500 ms of looper time, with real sleeps, give the scanner ten seconds
        // of looper time to process frames.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue("no frame was read", shadowOf(overlay).wasInvalidated());
        assertFalse(scanner.isFinishing());
        // The result animation stays hidden because nothing was decoded.
        assertEquals(View.GONE, scanner.findViewById(R.id.resultAnimation).getVisibility());
    }

    @Test
    public void withoutTheCameraTheRationaleComesOnceThenThePermissionIsAsked() throws Exception {
        Activity register = AccountTest.openFromSelector(R.id.btn_join_now);
        Activity scanner = askForTheCamera(register);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the first scanner's start off the queue, so the next one read comes from the
        // second click.
        shadowOf(register).getNextStartedActivityForResult();
        register.findViewById(R.id.scanButton).performClick();
        Activity again = Screens.next(register);
        Await.until(() -> shadowOf(again).getLastRequestedPermission());
        // On the second opening the permission is asked again without any rationale text.
        assertEquals("", AccountTest.dialogText(again));
    }

    @Test
    public void cameraDeniedForGoodOpensTheSettingsPrompt() throws Exception {
        Activity register = AccountTest.openFromSelector(R.id.btn_join_now);
        Activity scanner = askForTheCamera(register);
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // From here on, as on a device, an Activity that the manifest does not declare cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Reports a denial for the scanner's own request, using the request code and permissions
        // it asked with. The test then expects a new screen and a dialog carrying the rationale
        // message.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Screens.next(scanner);
        Dialog prompt = Await.until(ShadowDialog::getLatestDialog);
        assertTrue(prompt.isShowing());
        assertNotNull(Questions.find(prompt.getWindow().getDecorView(),
                scanner.getString(R.string.rationale_cameraPermissionMessage)));
    }

    /** Opens the scanner from the registration screen without the camera, and accepts the rationale it shows first. */
    private static Activity askForTheCamera(Activity register) throws Exception {
        // The camera is not granted here, so the scanner shows its rationale before asking.
        register.findViewById(R.id.scanButton).performClick();
        Activity scanner = Screens.next(register);
        Await.until(() -> AccountTest.dialogText(scanner).contains("permission to use the camera"));
        AccountTest.clickDialog(scanner, "OK");
        return scanner;
    }

    /** Points the camera stand-in at a picture of the matrix (black modules on white). */
    private static void camera(BitMatrix matrix) throws Exception {
        // Set bits become black pixels and clear bits white, in an RGB image of the matrix's size.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File png = File.createTempFile("frame", ".png");
        // The temp file is removed when the JVM exits.
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        System.setProperty("camera.stub.frame", png.getPath());
    }

    /** Grants the camera and opens the scanner from the registration screen's scan button. */
    private static Activity openScanner(Activity register) throws Exception {
        // Granting before the click lets the scanner go straight to the camera, with no rationale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        register.findViewById(R.id.scanButton).performClick();
        Activity scanner = Screens.next(register);
        assertEquals(BarcodeScannerActivity.class, scanner.getClass());
        return scanner;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
