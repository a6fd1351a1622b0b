/*
 * Tests RenlariaSDK's static helpers on images written to files through TestImages. They cover
 * resizing and rotating, the filled-area and signature checks over region lists, the device name,
 * and the dialog and toast helpers. The dialog and toast helpers need an activity or a param in
 * SdkSession. SdkSession is one shared instance, so each test puts back what it changes that other
 * tests depend on.
 */
package com.renlaria.digiformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenlariaSDKTest {
    @Test
    public void resizeAndRotateWriteTheFile() {
        String in = TestImages.file("in.png"), out = TestImages.file("out.png");
        // 200 wide and 100 high, red in OpenCV's BGR order, with its top 10 rows blue.
        Mat img = new Mat(100, 200, CvType.CV_8UC3, new Scalar(0, 0, 255));
        img.rowRange(0, 10).setTo(new Scalar(255, 0, 0));
        Imgcodecs.imwrite(in, img);

        // 0 means success; the arguments are width 120, then height 170.
        assertEquals(0, RenlariaSDK.resizeImage(in, out, 120, 170));
        Mat resized = Imgcodecs.imread(out);
        assertEquals(120, resized.cols());
        assertEquals(170, resized.rows());

        // An angle of 0.0 still turns the 200x100 image into a 100x200 one.
        assertEquals(0, RenlariaSDK.rotateImage(in, out, 0.0));
        Mat turned = Imgcodecs.imread(out);
        assertEquals(100, turned.cols());
        assertEquals(200, turned.rows());
        // A quarter turn clockwise brings the blue top edge to the right.
        assertEquals(255.0, turned.get(100, 95)[0], 1);
        // Column 95 lies inside the 10-pixel strip at the right edge and column 5 outside it;
        // channel 0 is blue.
        assertEquals(0.0, turned.get(100, 5)[0], 1);
        // A missing input file gives -1 instead of writing anything.
        assertEquals(-1, RenlariaSDK.rotateImage(TestImages.file("missing.png"), out, 0.0));
    }

    @Test
    public void areaAndSignatureChecksMarkEachCroppedRegion() {
        String file = TestImages.file("form.jpg");
        Mat form = new Mat(400, 800, CvType.CV_8UC3, new Scalar(250, 250, 250));
        Imgproc.putText(form, "X", new Point(60, 150), Imgproc.FONT_HERSHEY_SIMPLEX, 3, TestImages.BLACK, 8);
        Imgproc.line(form, new Point(40, 320), new Point(120, 280), TestImages.BLACK, 3);
        Imgproc.line(form, new Point(120, 280), new Point(200, 330), TestImages.BLACK, 3);
        Imgproc.line(form, new Point(200, 330), new Point(330, 290), TestImages.BLACK, 3);
        Imgcodecs.imwrite(file, form);
        // The X lies in the first area and the three joined strokes in the first signature region.
        // Both second regions cover blank paper, so each check answers T and F joined by a dash,
        // in list order.
        String areas = "A(0,0,25,50,0)A(500,0,1000,500,2)";
        String signatures = "S(0,50,50,100,1)S(50,50,100,100,1)";

        assertEquals("T-F", RenlariaSDK.detectAreaFilled(areas, file));
        assertEquals("T-F", RenlariaSDK.detectSignature(signatures, file));
        // A lone dot is a mark but no signature.
        Mat dot = new Mat(200, 400, CvType.CV_8UC3, new Scalar(250, 250, 250));
        Imgproc.circle(dot, new Point(200, 100), 12, TestImages.BLACK, -1);
        String dotFile = TestImages.write("dot.jpg", dot);
        assertEquals("T", RenlariaSDK.detectAreaFilled("A(0,0,100,100,0)", dotFile));
        assertEquals("F", RenlariaSDK.detectSignature("S(0,0,100,100,0)", dotFile));
        // An unreadable file gives an empty string, not F for each region.
        assertEquals("", RenlariaSDK.detectAreaFilled(areas, TestImages.file("missing.jpg")));

        // With the session flag ready set, detectAreaFilled also gives an empty string. finally
        // clears the flag, since the session is shared by every test.
        SdkSession.getInstance().ready = true;
        try {
            assertEquals("", RenlariaSDK.detectAreaFilled(areas, file));
        } finally {
            SdkSession.getInstance().ready = false;
        }
    }

    @Test
    public void deviceNameAndMessagesForTheHost() {
        ShadowBuild.setDevice("acer_asgardlte");
        ShadowBuild.setModel("B3-A42");
        // The expected name is the table entry with its spaces and brackets removed.
        assertEquals("IconiaTab10AsgardLTE", RenlariaSDK.deviceName()); // "Iconia Tab 10 (AsgardLTE)" in its table

        // Without an activity in the session, showMessage shows no dialog.
        SdkSession.getInstance().setActivity(null);
        RenlariaSDK.showMessage("Title", "Message", "OK");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Activity activity = Robolectric.setupActivity(Activity.class);
        SdkSession.getInstance().setActivity(activity);
        RenlariaSDK.showMessage("Title", "Message", "OK");
        // The dialog appears only after the main looper runs, so showMessage posts it there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // showToast likewise shows nothing until the session holds a param with a context.
        SdkSession.getInstance().setParam(null);
        RenlariaSDK.showToast("Hello");
        assertNull(ShadowToast.getLatestToast());
        RenlariaParam param = new RenlariaParam();
        param.context = activity;
        SdkSession.getInstance().setParam(param);
        RenlariaSDK.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
