/*
 * Entry points of the SDK. The static block loads the native libraries when the class is first
 * used, and static helpers wrap native resize, rotate, crop and detection calls. The detect
 * helpers crop areas into a temp folder, test each crop and join the answers. The instance methods
 * store a RenlariaParam in SdkSession and start the permission check, then the scan once
 * PermissionsGranted reports true.
 */
package com.renlaria.digiformsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.jaredrummler.android.device.DeviceName;

import java.io.File;

import org.opencv.android.OpenCVLoader;

public class RenlariaSDK {

    public RenlariaSDK(){
    }

    static {
        System.loadLibrary("opencv_java3"); //load opencv_java lib
        System.loadLibrary("native");
        System.loadLibrary("iconv");

        // the initialization result is not acted upon
        if (!OpenCVLoader.initDebug()) {
        }
    }

    /**
     * nativeCropDocument's return is used as the number of crops written.
     */
    protected static native int nativeResizeImage(String inputFile, String outputFile, int width, int height);
    protected static native int nativeRotateImage(String inputFile, String outputFile, double angle);
    protected static native int nativeCropDocument(String outDir, String inputFile, String areaDef, String areaName);
    protected static native int nativeDetectAreaFilled(String inputFile);
    protected static native int nativeDetectSignature(String inputFile);

    public static String RenlariaSDKVersion() {
        return "1.1-2";
    }

    public static int resizeImage(String inputFile, String outputFile, int width, int height) {
        return nativeResizeImage(inputFile, outputFile, width, height);
    }

    public static int rotateImage(String inputFile, String outputFile, double angle) {
        return nativeRotateImage(inputFile, outputFile, angle);
    }

    /**
     * Returns "" at once while the session's ready flag is set. Crop i is read from outDir + "AF"
     * + i + ".jpg" and deleted after its check; native 0 gives T, anything else F, joined with
     * dashes: answers 0, 1, 0 give "T-F-T", and a count of 0 or less gives "".
     */
    public static String detectAreaFilled(String areaDef, String inputFile) {
        String res = "";
        if(SdkSession.getInstance().ready) return res;

        String outDir = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/temp/";
        new File(outDir).mkdirs();

        String areaName = "AF";
        int areaCount = nativeCropDocument(outDir, inputFile, areaDef, areaName);
        for(int i = 0; i < areaCount; i++) {
            String filledAreaFile = outDir + areaName + i + ".jpg";
            if(nativeDetectAreaFilled(filledAreaFile) == 0)
                res += "T";
            else
                res += "F";
            if(i < areaCount - 1)
                res += "-";
            new File(filledAreaFile).delete();
        }

        return res;
    }

    /**
     * Same flow as detectAreaFilled with SG crops and the signature check; answers 1, 0 give
     * "F-T".
     */
    public static String detectSignature(String areaDef, String inputFile) {
        String res = "";
        if(SdkSession.getInstance().ready) return res;

        String outDir = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/temp/";
        new File(outDir).mkdirs();

        String areaName = "SG";
        int areaCount = nativeCropDocument(outDir, inputFile, areaDef, areaName);
        for(int i = 0; i < areaCount; i++) {
            String signatureFile = outDir + areaName + i + ".jpg";
            if(nativeDetectSignature(signatureFile) == 0)
                res += "T";
            else
                res += "F";
            if(i < areaCount - 1)
                res += "-";
            new File(signatureFile).delete();
        }

        return res;
    }

    /**
     * Strips spaces and parentheses, so "Model X (A1)" becomes "ModelXA1".
     */
    public static String deviceName() {
        return DeviceName.getDeviceName().replace(" ", "").replace("(", "").replace(")", "");
    }

    /**
     * Returns silently without a session activity; the dialog is built on the calling thread but
     * shown through runOnUiThread, so worker threads may call this. Its button only closes it.
     */
    public static void showMessage(String title, String message, String buttonCaption) {
        final Activity activity = SdkSession.getInstance().getActivity();
        if(activity == null) return;

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(buttonCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    /**
     * Does nothing unless a session param with a context was stored earlier.
     */
    public static void showToast(String message) {
        if (SdkSession.getInstance().getParam() != null && SdkSession.getInstance().getParam().context != null) {
            Toast.makeText(SdkSession.getInstance().getParam().context, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * On API 23 and up the param is stored and the checker started; a null param or context only
     * tries a toast, which needs an earlier stored param. Below 23 the callback gets true at once,
     * so renlariaSDKInterface must be non-null.
     */
    public void createPermissionCheckerActivity(RenlariaParam param) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (param != null && param.context != null) {
                SdkSession.getInstance().setParam(param);
                Intent intent = new Intent(param.context, PermissionCheckerActivity.class);
                param.context.startActivity(intent);
            } else {
                showToast("param or context is null");
            }
        }else if(param != null) {
                param.renlariaSDKInterface.PermissionsGranted(true);
        }
    }

    /**
     * Clearing ready lets the detect helpers run; a null param or context starts nothing and
     * reports nothing.
     */
    public void createScanActivity(RenlariaParam param) {
        if (param != null && param.context != null) {

            SdkSession.getInstance().setParam(param);
            SdkSession.getInstance().ready = false;

            Intent intent = new Intent(param.context, ScanActivity.class);
            param.context.startActivity(intent);
        }
    }
}
