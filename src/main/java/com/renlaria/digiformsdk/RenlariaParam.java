/*
 * Settings for one scan session, carried as public fields plus nested parameter objects. The SDK
 * stores the object in SdkSession and the screens read it from there: CaptureActivity reads color,
 * allowRotate and lang, PermissionCheckerActivity calls renlariaSDKInterface, and showToast uses
 * context. Callers build one, overwrite fields, then pass it to createPermissionCheckerActivity or
 * createScanActivity.
 */
package com.renlaria.digiformsdk;

import android.content.Context;

public class RenlariaParam {
    /**
     * Values for processType; the constructor picks ptFixDocQRCode.
     */
    public static final int ptFixDocQRCode = 1;
    public static final int ptMatchDocObj = 2;
    public static final int ptReadReceipt = 3;

    public int papersize;
    /**
     * 1 makes CaptureActivity write a PNG preview; other values give JPEG.
     */
    public int color;
    public int width;
    public int height;
    public int bwp1;
    public int bwp2;
    public int flash;
    public int preview;
    public int jquality;
    public int pagecount;
    public String tofile;
    public String capturedef;
    public String captureres;
    public String templatefile;
    public boolean liveViewActiveOnSave;

    public int processType;
    public boolean fixmode;
    public boolean hostDelphi;

    public int matchsize;
    public double preolcek;
    public char splitSign;
    public String headerText;

    public boolean scanOnlyBarcode;
    public boolean exitOnFailedScanLimit;
    public boolean exitOnFailedBCScan;
    public boolean autocapture;
    /**
     * false hides CaptureActivity's rotate button.
     */
    public boolean allowRotate;
    public boolean showDoneButton;
    public boolean rotateCWOnSuccess;
    public boolean showSuccessMessage;
    /**
     * Must be non-null; "eng" gives English button labels and any other value the alternate set.
     */
    public String lang;

    public RenlariaSDKInterface renlariaSDKInterface;
    /**
     * Used to start the SDK activities and show toasts; without it createScanActivity does nothing
     * and createPermissionCheckerActivity only tries a toast on API 23 and up.
     */
    public Context context;
    public RenlariaRMParam robustMatcherParam;
    public RenlariaORBParam featureDetectorParam;
    public RenlariaORBParam descriptorExtractorParam;
    public RenlariaSignatureParam signatureParam;
    public RenlariaAreaParam areaParam;
    public RenlariaScanAlert scanAlert;


    /**
     * Nested parameter objects are new for each instance, so editing one RenlariaParam never
     * changes another. Context and renlariaSDKInterface stay null. createScanActivity ignores a
     * param without context, and the permission flow calls the interface without checking it, so
     * both must be set first.
     */
    public RenlariaParam() {
        robustMatcherParam = new RenlariaRMParam();
        featureDetectorParam = new RenlariaORBParam();
        descriptorExtractorParam = new RenlariaORBParam();
        descriptorExtractorParam.nfeatures = 1000;
        signatureParam = new RenlariaSignatureParam();
        areaParam = new RenlariaAreaParam();
        scanAlert = new RenlariaScanAlert();

        papersize = 0;
        width = 0;
        height = 0;
        color = 1;
        bwp1 = 55;
        bwp2 = 17;
        tofile = "";
        templatefile = "";
        jquality = 30;
        capturedef = "";
        captureres = "";
        pagecount = 0;
        flash = 99;
        preview = 1;
        liveViewActiveOnSave = true;
        processType = ptFixDocQRCode;
        fixmode = true;
        hostDelphi = false;
        preolcek = 0.25;
        matchsize = 10;
        exitOnFailedScanLimit = false;
        exitOnFailedBCScan = false;
        scanOnlyBarcode = false;
        autocapture = false;
        splitSign = '-';
        allowRotate = true;
        showDoneButton = false;
        lang = "eng";
        rotateCWOnSuccess = false;
        headerText = "";
        showSuccessMessage = true;
    }
}
