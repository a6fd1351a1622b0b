/*
 * Sample host activity for the SDK. onCreate fills a RenlariaParam with this activity as context
 * and callback target; the create-scan handler starts the permission check, and PermissionsGranted
 * starts the scan only on true. LiveViewInit shows a message with the page number, and the close
 * handler ends the whole process.
 */
package com.renlaria.digiformsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class MainActivity extends Activity  implements  RenlariaSDKInterface{

    private RenlariaParam scanParam = new RenlariaParam();

    private RenlariaSDK sdk = new RenlariaSDK();

    private Button createScanButton;
    private Button closeButton;

    private int scanCount = 0;

    @Override
    public int ScanSaved(int pageNo, String result) {
        return 0;
    }

    @Override
    public void ScanCompleted(int exitCode) {
    }

    /**
     * A false result ends the flow here with nothing started.
     */
    @Override
    public void PermissionsGranted(boolean granted) {
        if(granted) {

                sdk.createScanActivity(scanParam);

        }
    }

    @Override
    public void ScanAlertCompleted(int index, boolean positive) {
    }

    @Override
    public void LiveViewInit(int pageNo) {
        //Test
        RenlariaSDK.showMessage("title", String.valueOf(pageNo), "Tamam");

    }

    public void onClickCreateScan(View v) {
        sdk.createPermissionCheckerActivity(scanParam);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        closeButton = this.findViewById(R.id.btncls);
        closeButton.setVisibility(View.VISIBLE);

        createScanButton = this.findViewById(R.id.btnCreateScan);
        createScanButton.setVisibility(View.VISIBLE);

        // Creates the base folder that tofile below points into; the temp subfolder itself is not
        // created here.
        String dirName = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/";
        new File(dirName).mkdirs();

        // Values that differ from RenlariaParam's defaults include preolcek 0.8 instead of 0.25,
        // ratio 0.8 instead of 1.0, descriptor nfeatures back up to 5000 from 1000, flash 1
        // instead of 99 and preview 0 instead of 1.
        scanParam.processType = RenlariaParam.ptFixDocQRCode;
        scanParam.context = this;
        scanParam.renlariaSDKInterface = this;
        scanParam.tofile = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/temp";
        scanParam.preolcek = 0.8000;

        scanParam.robustMatcherParam.ratio = 0.80f;
        scanParam.featureDetectorParam.nfeatures = 1000;
        scanParam.descriptorExtractorParam.nfeatures = 5000;


        scanParam.capturedef = "BC(0,0,1000,300,3)";


        scanParam.papersize = 1;
        scanParam.width = 0;
        scanParam.height = 0;
        scanParam.color = 1;
        scanParam.bwp1 = 55;
        scanParam.bwp2 = 17;
        scanParam.jquality = 30;
        scanParam.captureres = "";

        scanParam.pagecount = 2;


        scanParam.flash = 1;
        scanParam.preview = 0;
        scanParam.liveViewActiveOnSave = false;
        scanParam.showSuccessMessage = false;


        scanParam.autocapture = true;


    }

    /**
     * System.exit after finish ends the process, not just this screen.
     */
    public void onclickBTNCLS(View v) {
        finish();
        System.exit(0);
    }
}
