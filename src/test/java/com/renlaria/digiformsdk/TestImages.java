/*
 * Builds the synthetic images the SDK tests scan: a white form page with an optional QR code and
 * printed fields, a perspective photo of it on a dark ground, blurred copies, a scene with no
 * page, and a narrow receipt. Each image is drawn with OpenCV, and the builders that write it
 * under the Robolectric application's cache directory return the file path for the code under
 * test. The static block must run before any Mat is made, because OpenCV's native library is
 * loaded by that SDK call.
 */
package com.renlaria.digiformsdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Random;

/** Images the tests make: pages, camera photos of them, receipts. */
final class TestImages {
    static final Scalar BLACK = new Scalar(0, 0, 0);
    /**
     * Darker than the white page on every channel, so the page's edges show against it.
     */
    static final Scalar GROUND = new Scalar(70, 60, 50);

    static {
        RenlariaSDK.RenlariaSDKVersion(); // the SDK loads OpenCV and its own library, as in the app
    }

    static String file(String name) {
        // Only builds the path; no file is created here.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
    }

    static String write(String name, Mat img) {
        String path = file(name);
        // OpenCV picks the encoding from the name's extension, so .jpg names give JPEG and .png
        // names give lossless PNG; the result of the write is not checked.
        Imgcodecs.imwrite(path, img);
        return path;
    }

    /** A white form page, 620 x 877: a QR code of qr at the top left (none for null) and printed lines. */
    static Mat page(String qr) throws Exception {
        Mat page = new Mat(877, 620, CvType.CV_8UC3, new Scalar(255, 255, 255));
        if (qr != null) {
            // The 230 x 230 code is copied pixel for pixel at offset 15, so it covers rows and
            // columns 15 to 244, well inside the 620 x 877 page.
            BitMatrix bits = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 230, 230);
            for (int y = 0; y < bits.getHeight(); y++)
                for (int x = 0; x < bits.getWidth(); x++)
                    if (bits.get(x, y)) page.put(15 + y, 15 + x, 0, 0, 0);
        }
        // A fixed seed makes the field text and box positions the same in every run, so the images
        // and the tests' results repeat.
        Random random = new Random(7);
        for (int i = 0; i < 14; i++) {
            Imgproc.putText(page, "Field " + i + ": " + Long.toHexString(random.nextLong()), new Point(40, 300 + i * 38),
                    Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, BLACK, 2);
            // Each box starts at a column from 440 to 499 and is 40 wide, so it ends before column
            // 540 of the 620-wide page.
            Imgproc.rectangle(page, new Rect(440 + random.nextInt(60), 280 + i * 38, 40, 26), BLACK, 2);
        }
        return page;
    }

    /** A 640 x 480 camera photo: the page in perspective on a darker ground. */
    static Mat photo(Mat page) {
        Mat photo = new Mat(480, 640, CvType.CV_8UC3, GROUND);
        // The page's corners land at these points, clockwise from top left: a quadrilateral about
        // 285 to 310 wide and 425 high that leaves ground on every side.
        return onGround(page, photo, new Point(180, 20), new Point(465, 38), new Point(478, 462), new Point(168, 448));
    }

    static Mat onGround(Mat image, Mat ground, Point tl, Point tr, Point br, Point bl) {
        MatOfPoint2f src = new MatOfPoint2f(new Point(0, 0), new Point(image.cols() - 1, 0),
                new Point(image.cols() - 1, image.rows() - 1), new Point(0, image.rows() - 1));
        // The source corners are listed in the same clockwise order as tl, tr, br, bl, so swapping
        // arguments would mirror or twist the page.
        Mat h = Imgproc.getPerspectiveTransform(src, new MatOfPoint2f(tl, tr, br, bl));
        // BORDER_TRANSPARENT leaves every ground pixel outside the warped image as it was; ground
        // itself is drawn on and returned.
        Imgproc.warpPerspective(image, ground, h, ground.size(), Imgproc.INTER_LINEAR, Core.BORDER_TRANSPARENT);
        return ground;
    }

    /** The photo of a page with a QR code, as the camera gives it (JPEG). */
    static String pagePhoto(String name, String qr) throws Exception {
        return write(name, photo(page(qr)));
    }

    static String blurred(String name, Mat photo) {
        Mat out = new Mat();
        // With a zero kernel size OpenCV derives the kernel from sigma 5.
        Imgproc.GaussianBlur(photo, out, new Size(0, 0), 5);
        return write(name, out);
    }

    /** A scene with no page in it: printed marks on the dark ground. */
    static String noPage(String name) {
        Mat photo = new Mat(480, 640, CvType.CV_8UC3, GROUND);
        for (int i = 0; i < 8; i++)
            Imgproc.putText(photo, "no page here " + i, new Point(30, 50 + i * 55), Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, new Scalar(200, 200, 200), 2);
        return write(name, photo);
    }

    /** A narrow receipt strip, slightly turned, on the dark ground. */
    static String receipt(String name) {
        Mat strip = new Mat(600, 200, CvType.CV_8UC3, new Scalar(245, 245, 245));
        for (int i = 0; i < 14; i++)
            Imgproc.putText(strip, "ITEM " + i + "  " + (i * 3 + 1) + ".50", new Point(12, 40 + i * 40), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, BLACK, 1);
        Mat photo = new Mat(480, 640, CvType.CV_8UC3, GROUND);
        return write(name, onGround(strip, photo, new Point(260, 30), new Point(380, 40), new Point(370, 455), new Point(245, 445)));
    }
}
