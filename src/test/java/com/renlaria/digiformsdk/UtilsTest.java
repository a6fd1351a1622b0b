/*
 * Robolectric tests for the SDK's Utils helpers: trimming and timestamps, file copying and
 * deletion, copying of a tessdata language file, gallery insertion and MIME types through
 * registered content providers, barcode reading driven by the session's capture definition, and
 * bitmap scaling by screen density. Images come from TestImages, whose static block loads OpenCV
 * before any Mat is used.
 */
package com.renlaria.digiformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trimsAndNow() {
        // Ltrim must drop only leading spaces and tabs, and Rtrimt only trailing ones.
        assertEquals("a b \t", Utils.Ltrim(" \t a b \t"));
        assertEquals(" \t a b", Utils.Rtrimt(" \t a b \t"));
        assertTrue(Utils.now().matches("\\d{8}_\\d{6}"));
    }

    @Test
    public void fileHelpers() throws Exception {
        File dir = new File(app.getCacheDir(), "helpers");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        // A file inside a subfolder, so the deletion check below can show that folders are kept.
        Files.write(new File(sub, "kept.txt").toPath(), new byte[]{1});
        byte[] data = new byte[3000];
        // 3000 seeded random bytes, compared byte for byte after the copy.
        new java.util.Random(1).nextBytes(data);
        File in = new File(dir, "in.bin"), out = new File(dir, "out.bin");
        Files.write(in.toPath(), data);
        Utils.copyFile(in, out);
        assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(out.toPath())));

        // The directory is passed with a trailing slash; this first call must create
        // eng.traineddata with the text asserted next.
        Utils.copyLangFile(app, dir.getPath() + "/", "eng");
        assertEquals("tessdata for the copyLangFile test\n", new String(Files.readAllBytes(new File(dir, "eng.traineddata").toPath()), StandardCharsets.UTF_8));
        // The file is overwritten by hand, and the second call must leave it as it is, so an
        // existing language file is never replaced.
        Files.write(new File(dir, "eng.traineddata").toPath(), "own".getBytes(StandardCharsets.UTF_8));
        Utils.copyLangFile(app, dir.getPath() + "/", "eng");
        assertEquals("own", new String(Files.readAllBytes(new File(dir, "eng.traineddata").toPath()), StandardCharsets.UTF_8));

        // deleteFiles must remove the files directly in dir but keep the subfolder sub.
        Utils.deleteFiles(dir.getPath());
        assertFalse(in.exists());
        assertFalse(out.exists());
        assertTrue(sub.exists());
    }

    /** Providers of the host: the gallery (MediaStore) and one that serves a document. */
    @Test
    public void galleryRowAndMimeTypes() {
        // A one-element array lets the anonymous provider record the inserted values, since an
        // inner class can only capture effectively final locals.
        ContentValues[] inserted = new ContentValues[1];
        ContentProvider provider = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            // Only a URI whose last segment is 7 gets a type; any other gives null.
            public String getType(Uri uri) { return uri.getLastPathSegment().equals("7") ? "application/pdf" : null; }
            public Uri insert(Uri uri, ContentValues values) { inserted[0] = values; return uri; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        };
        // One provider serves both the MediaStore authority and host.files, so its insert record
        // and getType answer both checks.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        ShadowContentResolver.registerProviderInternal("host.files", provider);
        Utils.addImageToGallery("/sdcard/scan_1.jpg", app);
        assertEquals("/sdcard/scan_1.jpg", inserted[0].getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/jpeg", inserted[0].getAsString(MediaStore.Images.Media.MIME_TYPE));

        assertEquals("application/pdf", new Utils().getMimeType(app.getContentResolver(), Uri.parse("content://host.files/doc/7")));
        // A file URI with an upper-case .PNG extension must still give image/png.
        assertEquals("image/png", new Utils().getMimeType(app.getContentResolver(), Uri.parse("file:///sdcard/scan_1.PNG")));
    }

    @Test
    public void barcodesAreReadFromTheirRegions() throws Exception {
        String page = TestImages.write("form.jpg", TestImages.page("QR-7"));
        RenlariaParam param = new RenlariaParam();
        // setParam must come before readBarcode, which reads the capture definition through the
        // session; with these three regions the QR text must be found once, as both all and
        // primary values, and the result still flagged for review.
        param.capturedef = "BC(0,0,50,30,1)bc(0,0,500,300,2)BC(0,50,100,100,0)";
        SdkSession.getInstance().setParam(param);
        Utils.BarcodeResult result = Utils.readBarcode(page);
        assertEquals("QR-7", result.allValues);
        assertEquals("QR-7", result.primaryValues);
        assertTrue(result.needsReview);

        // No second setParam: the next reads see the changed capturedef through the same param
        // object.
        param.capturedef = "BC(0,50,100,100,3)";
        result = Utils.readBarcode(page);
        assertEquals("", result.allValues);
        assertTrue(result.needsReview); // a primary region that reads nothing
        param.capturedef = "BC(0,50,100,100,2)";
        // Only the last number differs from the region above, and that alone turns needsReview
        // off.
        assertFalse(Utils.readBarcode(page).needsReview);
        String blank = TestImages.file("blank.png");
        Imgcodecs.imwrite(blank, new Mat(200, 200, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        // An all-white image holds no symbol, so the result is an empty string, not null.
        assertEquals("", Utils.scanBarcode(blank));
    }

    @Test
    public void scaleDownBitmapKeepsTheAspect() {
        // The target 100 counts in dp: the height must be 100 times the density in pixels and the
        // width half that, keeping the 300 x 600 source's 1:2 aspect; at density 1 that is 100 x
        // 50.
        float density = app.getResources().getDisplayMetrics().density;
        Bitmap scaled = Utils.scaleDownBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), 100, app);
        assertEquals((int) (100 * density), scaled.getHeight());
        assertEquals((int) (100 * density) / 2, scaled.getWidth());
    }
}
