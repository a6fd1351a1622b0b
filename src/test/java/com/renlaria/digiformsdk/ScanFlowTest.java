/*
 * End-to-end Robolectric tests of a scan. startScan goes from MainActivity's Create Scan through
 * PermissionCheckerActivity to a live ScanActivity. The photo the camera is to show is named in a
 * system property, and the host interface is wrapped so each callback is logged in calls and still
 * reaches MainActivity. Tests drive the main looper with idle and waitUntil while processing runs,
 * press capture or answer previews, and check saved pages, param results, toasts, dialogs and the
 * logged callback order. endScans closes any scan a test left open.
 */
package com.renlaria.digiformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;

import com.renlaria.digiformsdk.stubs.PhotoCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    /** The host callbacks in order, e.g. "ScanSaved[1, /.../temp_1.png]". */
    final List<String> calls = new ArrayList<>();
    MainActivity main;
    RenlariaParam param;
    /**
     * The scan from the latest startScan; tests that check ScanCompleted destroy it themselves.
     */
    ActivityController<ScanActivity> scan;
    /**
     * Every scan started, so endScans can close those still open.
     */
    final List<ActivityController<ScanActivity>> scans = new ArrayList<>();

    /** Ends the scans a test left open, as the system would: their camera is released with the surface. */
    @After
    public void endScans() {
        for (ActivityController<ScanActivity> controller : scans)
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** MainActivity's Create Scan with permissions granted, its param changed as a host would, up to the live view. */
    ScanActivity startScan(String photo, Consumer<RenlariaParam> host) {
        System.setProperty(PhotoCamera.PHOTO_PROPERTY, photo);
        // Granted before the click so the checker finds every permission already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnCreateScan).performClick();
        // The param MainActivity put in the session at the click. The host changes below apply to
        // it before the scan activity starts.
        param = SdkSession.getInstance().getParam();
        param.renlariaSDKInterface = (RenlariaSDKInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RenlariaSDKInterface.class}, (proxy, method, args) -> {
                    // PermissionsGranted is left out so calls holds only scan callbacks; every
                    // call, logged or not, is still invoked on main.
                    if (!method.getName().equals("PermissionsGranted")) calls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(main, args);
                });
        host.accept(param);
        // Built from MainActivity's start, after which the next recorded start is ScanActivity.
        Robolectric.buildActivity(PermissionCheckerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        scans.add(scan);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // Robolectric's list of all starts
        // Gives the camera time to open and the first frames time to arrive.
        idle(100);
        return scan.get();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs what falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Allows 30 seconds of wall clock. Each turn advances the looper by about one frame, 33
        // ms, and sleeps 5 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(33);
            Thread.sleep(5);
        }
    }

    static CameraView cameraView(ScanActivity activity) {
        ViewGroup preview = activity.findViewById(activity.getResId("previewLayout", "id"));
        // The CameraView is the first child of the first child of previewLayout.
        return (CameraView) ((ViewGroup) preview.getChildAt(0)).getChildAt(0);
    }

    String saved(int page) {
        // For example, page 2 with tofile "/t/temp" gives "ScanSaved[2, /t/temp_2.png]".
        return "ScanSaved[" + page + ", " + param.tofile + "_" + page + ".png]";
    }

    @Test
    public void autoCaptureScansEveryPageWithMainActivitySettings() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", "DF-2026-0001"), p -> { });
        // At this point the latest dialog shows the message 1.
        assertEquals("1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the default settings, page 1 is saved without any button press.
        waitUntil(() -> calls.contains(saved(1)));
        Mat page = Imgcodecs.imread(param.tofile + "_1.png");
        // The saved page is 1240 by 1754 pixels. The code drawn on the page is read back into
        // captureres and also shown as a toast.
        assertEquals(1240, page.cols());
        assertEquals(1754, page.rows());
        assertEquals("DF-2026-0001", param.captureres);
        assertEquals("DF-2026-0001", ShadowToast.getTextOfLatestToast());

        // The next page is laid down: for a moment the camera sees no page.
        String nextPage = System.getProperty(PhotoCamera.PHOTO_PROPERTY);
        // The photo has no page for 20 frames of about 33 ms each, so auto capture sees the page
        // leave before the same photo returns as page 2.
        System.setProperty(PhotoCamera.PHOTO_PROPERTY, TestImages.noPage("ground.jpg"));
        for (int frame = 0; frame < 20; frame++) {
            idle(33);
            Thread.sleep(10);
        }
        System.setProperty(PhotoCamera.PHOTO_PROPERTY, nextPage);
        // The scan then finishes by itself; destroying it sends ScanCompleted[0] after page 2.
        waitUntil(activity::isFinishing);
        scan.pause().stop().destroy();
        assertEquals(Arrays.asList("LiveViewInit[1]", saved(1), "LiveViewInit[2]", saved(2), "ScanCompleted[0]"), calls);
    }

    <T extends android.view.View> T view(ScanActivity activity, String name) {
        return activity.findViewById(activity.getResId(name, "id"));
    }

    /** Presses capture and waits until the page is processed and handed on. */
    void capture(ScanActivity activity, BooleanSupplier handedOn) throws InterruptedException {
        // Gives the live view time to run before the press.
        idle(200);
        view(activity, "buttonCapture").performClick();
        waitUntil(handedOn);
    }

    @Test
    public void liveViewDrawsTheFramesWithThePageOutline() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null), p -> p.autocapture = false);
        CameraView camera = cameraView(activity);
        // More than 200 opaque pure-green pixels mark the drawn page outline, so a processed frame
        // has reached the bitmap.
        waitUntil(() -> camera.frameBitmap != null && countColor(camera.frameBitmap, 0xff00ff00) > 200);
        // The bitmap keeps the camera frame's 640x480 size, not the view's.
        assertEquals(640, camera.frameBitmap.getWidth());
        assertEquals(480, camera.frameBitmap.getHeight());
        // The photo's content: the page is light, the ground around it dark.
        assertTrue(android.graphics.Color.red(camera.frameBitmap.getPixel(320, 240)) > 200);
        assertTrue(android.graphics.Color.red(camera.frameBitmap.getPixel(20, 20)) < 100);
    }

    static int countColor(android.graphics.Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) if (p == color) n++;
        return n;
    }

    @Test
    public void flashChoicesReachButtonLabelAndCamera() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null), p -> p.autocapture = false);
        // MainActivity's settings open the camera with flash on.
        assertEquals("on", cameraView(activity).camera.getParameters().getFlashMode());
        android.widget.ImageButton flash = view(activity, "buttonFlash");
        android.widget.Button off = view(activity, "buttonOff"), on = view(activity, "buttonOn"), auto = view(activity, "buttonAuto");
        // The flash choices stay hidden until the flash button is pressed.
        assertEquals(android.view.View.GONE, off.getVisibility());
        flash.performClick();
        assertEquals(android.view.View.VISIBLE, off.getVisibility());
        off.performClick();
        // Gives the change time to reach the camera's parameters.
        idle(100);
        assertEquals(0, param.flash);
        assertEquals("off", cameraView(activity).camera.getParameters().getFlashMode());
        // The chosen mode shows on the flash button's background and in yellow text on its own
        // button, with white on the others. The choices then hide again.
        assertEquals(activity.getResId("off", "drawable"), shadowOf(flash.getBackground()).getCreatedFromResId());
        assertEquals(0xffffff00, off.getCurrentTextColor());
        assertEquals(0xffffffff, on.getCurrentTextColor());
        assertEquals(android.view.View.GONE, off.getVisibility());
        flash.performClick();
        auto.performClick();
        idle(100);
        assertEquals("auto", cameraView(activity).camera.getParameters().getFlashMode());
        // The drawable names are used exactly as the code has them.
        assertEquals(activity.getResId("oto", "drawable"), shadowOf(flash.getBackground()).getCreatedFromResId());
        assertEquals(0xffffff00, auto.getCurrentTextColor());

        // A flash setting of -1 leaves the flash button without a click listener.
        ScanActivity noFlash = startScan(TestImages.file("page.jpg"), p -> p.flash = -1);
        assertEquals(false, view(noFlash, "buttonFlash").hasOnClickListeners());
    }

    @Test
    public void manualCaptureThenPreviewRotateAndNextSavesTheTurnedPage() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null),
                p -> {
                    // Manual capture with preview on, three pages and no capture definition. The
                    // same two regions serve both automatic checks.
                    p.autocapture = false; p.preview = 1; p.pagecount = 3; p.capturedef = "";
                    p.areaParam.autoDetection = p.signatureParam.autoDetection = true;
                    p.areaParam.areadef = p.signatureParam.signaturedef = "A(5,20,95,70,0)A(20,92,80,98,0)";
                });
        idle(200);
        view(activity, "buttonCapture").performClick();
        // The second press arrives while the first capture is still being processed; only one
        // preview request is recorded below.
        view(activity, "buttonCapture").performClick(); // while processing: nothing
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(activity.tempDir + "capture.jpg", ScanActivity.captureFile);
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("T-F", param.areaParam.areares); // the printed fields, the blank foot of the page
        assertEquals("T-F", param.signatureParam.signatureres);

        CaptureActivity preview = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // The preview's counter shows page 1 of pagecount 3, and its image is the 1240-pixel-wide
        // page.
        assertEquals("1/3", ((android.widget.TextView) preview.findViewById(preview.getResourceId("pageCounter", "id"))).getText().toString());
        assertEquals(1240, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) preview.findViewById(
                preview.getResourceId("imageView", "id"))).getDrawable()).getBitmap().getWidth());
        preview.findViewById(preview.getResourceId("buttonRotate", "id")).performClick();
        preview.findViewById(preview.getResourceId("buttonOk", "id")).performClick();
        assertEquals(CaptureActivity.RESULT_OK, shadowOf(preview).getResultCode());

        // Handing the OK back saves the page and starts page 2. The rotation done in the preview
        // leaves the page 1754 wide and 1240 high.
        shadowOf(activity).receiveResult(request, CaptureActivity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(Arrays.asList("LiveViewInit[1]", saved(1), "LiveViewInit[2]"), calls);
        Mat page = Imgcodecs.imread(param.tofile + "_1.png");
        assertEquals(1754, page.cols());
        assertEquals(1240, page.rows());
    }

    @Test
    public void retakeDeletesThePageAndTheThirdEndsTheScan() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null),
                p -> { p.autocapture = false; p.preview = 1; p.capturedef = ""; p.exitOnFailedScanLimit = true; });
        for (int retake = 1; retake <= 3; retake++) {
            retake(activity);
            // The first two retakes delete page 1 and keep the scan and camera running. The third
            // keeps the page, releases the camera and finishes, and destroying the scan gives
            // ScanCompleted[-1].
            assertEquals(retake == 3, activity.isFinishing());
            assertEquals(retake == 3, new File(param.tofile + "_1.png").exists());
            assertEquals(retake == 3, cameraView(activity).camera == null);
        }
        scan.pause().stop().destroy();
        assertEquals("ScanCompleted[-1]", calls.get(calls.size() - 1));
    }

    @Test
    public void backAfterTwoRetakesIsAPlainEnd() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null),
                p -> { p.autocapture = false; p.preview = 1; p.capturedef = ""; p.exitOnFailedScanLimit = true; });
        retake(activity);
        // The second photo holds no page: a -1 result, short of the fail limit.
        System.setProperty(PhotoCamera.PHOTO_PROPERTY, TestImages.noPage("nopage.jpg"));
        retake(activity);
        // Back after two retakes ends the scan below the fail limit, giving ScanCompleted[0].
        activity.onBackPressed();
        scan.pause().stop().destroy();
        assertEquals("ScanCompleted[0]", calls.get(calls.size() - 1));
    }

    /** Captures a page, and Retake in its preview hands it back. */
    void retake(ScanActivity activity) throws InterruptedException {
        capture(activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity preview = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // Back in the preview answers RESULT_RETAKE.
        preview.onBackPressed();
        assertEquals(CaptureActivity.RESULT_RETAKE, shadowOf(preview).getResultCode());
        // The result is fed back as the system would, so ScanActivity itself handles the retake.
        shadowOf(activity).receiveResult(request, CaptureActivity.RESULT_RETAKE, shadowOf(preview).getResultIntent());
    }

    @Test
    public void errorResultsShowTheirMessageInTheScanLanguage() throws Exception {
        ScanActivity activity = startScan(TestImages.blurred("blurred.jpg", TestImages.photo(TestImages.page(null))),
                p -> { p.autocapture = false; p.lang = "tur"; });
        // With lang tur, the button labels come in Turkish.
        assertEquals("Kapalı", ((android.widget.Button) view(activity, "buttonOff")).getText().toString());
        assertEquals("Tamam", ((android.widget.Button) view(activity, "buttonDone")).getText().toString());
        // The picture can't be written: the live view and the capture button come back.
        File blocked = new File(activity.tempDir + "capture.jpg/kept");
        // A directory with a child where capture.jpg should be keeps the picture from being
        // written.
        blocked.mkdirs();
        // Cleared so the wait below ends only once this capture sets the path again.
        ScanActivity.captureFile = null;
        capture(activity, () -> ScanActivity.captureFile != null);
        assertTrue(cameraView(activity).camera != null);
        // Removed so the next captures can write the picture.
        blocked.delete();
        blocked.getParentFile().delete();
        // The blurred photo gives the blur message in Turkish. After lang changes it comes in
        // English, so lang is read at each capture.
        capture(activity, () -> "Bulanıklık tespit edildi".equals(ShadowToast.getTextOfLatestToast()));
        param.lang = "eng";
        capture(activity, () -> "Document is not sharp enough".equals(ShadowToast.getTextOfLatestToast()));
        idle(100);
        assertTrue(cameraView(activity).camera != null);
        // No page was saved, so no callback follows the first LiveViewInit.
        assertEquals(Arrays.asList("LiveViewInit[1]"), calls);
    }

    @Test
    public void thirdPhotoWithoutAPageEndsTheScanAtTheFailLimit() throws Exception {
        ScanActivity activity = startScan(TestImages.noPage("nopage.jpg"),
                p -> { p.autocapture = false; p.capturedef = ""; p.pagecount = 0; p.exitOnFailedScanLimit = true; });
        // The first two captures are saved although their photo holds no page. The third reaches
        // the fail limit and ends the scan with ScanCompleted[-1].
        capture(activity, () -> calls.contains(saved(1)));
        capture(activity, () -> calls.contains(saved(2)));
        capture(activity, activity::isFinishing);
        scan.pause().stop().destroy();
        assertEquals("ScanCompleted[-1]", calls.get(calls.size() - 1));
    }

    @Test
    public void templateMatchAndReceiptSaveTheirPage() throws Exception {
        Mat template = TestImages.page("TEMPLATE-1");
        String templateFile = TestImages.write("template.png", template);
        Mat turned = new Mat();
        // The template is turned a quarter counterclockwise and laid on the ground at four uneven
        // corners, so the capture has to find and straighten it.
        org.opencv.core.Core.rotate(template, turned, org.opencv.core.Core.ROTATE_90_COUNTERCLOCKWISE);
        Mat photo = TestImages.onGround(turned, new Mat(480, 640, org.opencv.core.CvType.CV_8UC3, TestImages.GROUND),
                new org.opencv.core.Point(40, 50), new org.opencv.core.Point(610, 30),
                new org.opencv.core.Point(620, 450), new org.opencv.core.Point(25, 440));
        ScanActivity activity = startScan(TestImages.write("scene.jpg", photo),
                p -> { p.autocapture = false; p.processType = 2; p.templatefile = templateFile; });
        capture(activity, () -> calls.contains(saved(1)));
        Mat page = Imgcodecs.imread(param.tofile + "_1.png");
        assertEquals(620, page.cols());
        assertEquals(877, page.rows());

        // Cleared so the second scan's calls are checked on their own.
        calls.clear();
        // processType 3; the test only checks that the saved page is taller than 300 rows.
        ScanActivity receipt = startScan(TestImages.receipt("receipt.jpg"), p -> { p.autocapture = false; p.processType = 3; });
        capture(receipt, () -> calls.contains(saved(1)));
        assertTrue(Imgcodecs.imread(param.tofile + "_1.png").rows() > 300);
    }

    @Test
    public void scanAlertReportsTheChoiceAndDoneEndsTheScan() throws Exception {
        ScanActivity activity = startScan(TestImages.pagePhoto("page.jpg", null), p -> {
            p.autocapture = false; p.capturedef = ""; p.pagecount = 0; p.showSuccessMessage = true; p.showDoneButton = true;
            p.rotateCWOnSuccess = true;
            // Success message, Done button, a clockwise turn on success, and an active scan alert
            // titled Check with negative label No.
            p.scanAlert.active = true; p.scanAlert.title = "Check"; p.scanAlert.negativeLabel = "No";
        });
        capture(activity, () -> calls.contains(saved(1)));
        assertEquals("Image succesfully saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1754, Imgcodecs.imread(param.tofile + "_1.png").cols()); // turned clockwise
        // The alert comes up on the looper after the page is saved.
        idle(100);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check", shadowOf(alert).getTitle().toString());
        // The negative answer is reported as ScanAlertCompleted[1, false], and page 2 starts.
        alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(Arrays.asList("LiveViewInit[1]", saved(1), "ScanAlertCompleted[1, false]", "LiveViewInit[2]"), calls);

        // Done ends the scan with one page, reported as ScanCompleted[1] once the activity is
        // destroyed.
        view(activity, "buttonDone").performClick();
        scan.pause().stop().destroy();
        assertEquals("ScanCompleted[1]", calls.get(calls.size() - 1));
    }
}
