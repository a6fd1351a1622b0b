/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which ships only inside
 * OpenCV's Android AAR. Here the OpenCV Java API is Debian's, and its JNI library is loaded under
 * the name the SDK uses.
 */
package org.opencv.android;

public class OpenCVLoader {
    /** Loads the OpenCV JNI library; true when it is loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
