/*
 * Shows the back camera's preview and hands each preview frame to ZXing's QR reader until one
 * decodes. The camera opens in onResume, or after the permission answer, and is released in
 * onPause, so startCamera must cope with both a missing permission and an already open camera. The
 * decoded text is wrapped in a Play services Barcode object as its displayValue.
 */
package lt.lanlelin.protegus_gator.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.utils.ActivityUtils;
import lt.lanlelin.protegus_gator.utils.AppLogger;

// camera preview; the first QR code found in a frame is the result (code 0, extra "Barcode")
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "BarcodeCapture";
    private static final String CAMERA = "android.permission.CAMERA";
    private SurfaceView preview;
    private Camera camera;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityUtils.setup(this);
        setContentView(R.layout.barcode_capture);
        this.preview = (SurfaceView) findViewById(R.id.preview);
        // Without the permission, onResume's startCamera returns early, and the camera opens from
        // onRequestPermissionsResult instead.
        if (checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{CAMERA}, 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.camera != null) {
            // The callback is removed before release so no frame is delivered for a released
            // camera, and the field is nulled so the next startCamera opens it again.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was interrupted; it is treated as a
        // refusal and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        if (this.camera != null || checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            this.camera = Camera.open();
            this.camera.setPreviewDisplay(this.preview.getHolder());
            this.camera.setPreviewCallback(this);
            this.camera.startPreview();
        } catch (Exception e) {
            // A failure to open or start the camera, including a null camera, ends here and closes
            // the screen.
            AppLogger.log(true, TAG, "Camera failed: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The default preview format is NV21, whose first width times height bytes are the
        // luminance plane this source reads; the crop covers the whole frame, unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable QR code in this frame, so the reader waits for the next one.
            return;
        }
        Barcode barcode = new Barcode();
        barcode.displayValue = result.getText();
        setResult(0, new Intent().putExtra("Barcode", barcode));
        finish();
    }
}
