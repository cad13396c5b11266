/*
 * Tests the QR scan path. showQr on the page bridge starts BarcodeCaptureActivity for a result,
 * and Robolectric builds the scanner from that same intent. The test feeds a made-up camera frame
 * to the preview callback and hands the scanner's result back to the main activity by hand, which
 * toasts the text and passes it to window.qrJsi. A frame without a code keeps the preview running,
 * and a denied camera permission ends the scan with no data and the toast "No QR data".
 */
package lt.lanlelin.protegus_gator.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import lt.lanlelin.protegus_gator.AppTest;

public class QrScanTest extends AppTest {
    // an NV21 camera frame of the preview size: the code in the luminance plane, grey chroma
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size luminance plane followed by chroma at a quarter of that
        // size, for example 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 is neutral chroma. The next fill turns the luminance plane white, so the
        // frame is white wherever no code is drawn.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            // The 300 by 300 code is drawn at offset 40, so the preview must be at least 340
            // pixels wide and high, or the index runs past a row or past the array.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Dark modules of the code become black luminance, and light modules stay
                    // white.
                    frame[(y + 40) * size.width + x + 40] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    private Intent showQr() {
        launch();
        jsi().showQr();
        idle();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        Intent scan = showQr();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // The scanner's camera is in a private field, which is read by reflection so the shadow
        // can drive its preview callback.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "ALARM-0042"));
        assertTrue(scanner.isFinishing());

        // The result is passed back by hand. The scanner's result code and data go to the main
        // activity under the intent that started the scan.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("ALARM-0042", toastText());
        assertTrue(scripts.contains("window.qrJsi.onQrCodeScanned('ALARM-0042')"));
    }

    @Test
    public void frameWithoutACodeKeepsScanning() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, showQr()).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(scanner.isFinishing());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void deniedCameraCancelsTheScan() {
        Intent scan = showQr();
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of -1 means the camera permission was denied. The scanner then finishes
        // without setting any result data.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());

        // Null data stands for the scan ending without a code.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), null);
        assertEquals("No QR data", toastText());
    }
}
