/*
 * Runs a document-scanning camera screen. Live frames go through native corner detection, and a
 * capture first waits for focus. The JPEG is then written to a temp file, and a background task
 * runs the native processing chosen by params.processType. The page is then either previewed in
 * CaptureActivity or saved directly through the session's RenlariaSDKInterface. Scan parameters
 * come from the SdkSession singleton, and the detecting, processing and autoCapturePending flags
 * keep a new capture from starting while one is being handled. Page, failure and retake counters
 * are read by onDestroy to report the final result as -1, 1 or 0.
 */
package com.renlaria.digiformsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/* Camera screen that captures document pages, runs the native processing
 * on them and reports the results through RenlariaSDKInterface.
 */
public class ScanActivity extends Activity
                            implements CameraViewBase.CameraViewListener
{
    // parameters of the current scan session
    public RenlariaParam params;
    // used for tracking the current page
    private int pageIndex = 1;
    // consecutive processing failures (result -1); with exitOnFailedScanLimit
    // the scan ends after 2 of them
    private int failCount = 0;
    // number of retakes requested from the preview screen; with exitOnFailedScanLimit
    // the scan ends with result -1 on the third retake
    private int retryCount = 0;
    /**
     * Created in setupCamera; it is disabled while a capture is written and processed, and
     * re-enabled wherever the flow returns to live view.
     */
    private CameraView cameraView;
    /**
     * Counts frames dropped after the view restarts; onCameraFrame returns null for the first two.
     * It is reset by flash changes, capture clicks and onResume.
     */
    int frameSkip = 0;
    List<Object> pendingItems = null;

    /**
     * tempDir holds the transient capture.jpg and is emptied before each capture; both directories
     * are created under external storage in onCreate.
     */
    public String tempDir, resDir;

    // buttons
    Button doneButton;
    Button autoButton;
    Button onButton;
    Button offButton;
    ImageButton flashButton;
    ImageButton captureButton;
    TextView pageCounter;
    TextView headerText;

    // defs
    final int maxFlashMode = 3;
    /**
     * Only 0 and 1 are matched explicitly by setFlashMode; any other value, such as the 99 sent by
     * the auto button, selects auto.
     */
    final int flashModeAuto = 2;
    final int flashModeOn = 1;
    final int flashModeOff = 0;

    // processing results
    final int resultUnknown = -1;
    final int resultSaveFailed = -2;
    final int resultMatchFailed = -3;
    final int resultNotEnoughMatch = -4;
    final int resultHotspot = -5;
    final int resultBlurred = -6;
    final int resultError = -100;

    // result of the last processing step
    public int result = 0;

    /**
     * Resolves resources by name in the host application's package at runtime. getIdentifier
     * returns 0 when no resource with that name and type exists.
     */
    int getResId(String resName, String type)
    {
        return getResources().getIdentifier(resName, type, getPackageName());
    }

    /* Sets flash modes as automatic, always on or off according to
     * the value that is add as parameter.
     *
     * @param flash
     *   Integer value that conditions the flash (0 off, 1 on, anything else auto)
     */
    private void setFlashMode(int flash)
    {
        // The chosen mode is stored back into the shared params, so it persists for later pages of
        // the session.
        params.flash = flash;
        if (params.flash == flashModeOff) {
            flashButton.setBackgroundResource(getResId("off", "drawable"));
            offButton.setTextColor(0xffffff00);
            onButton.setTextColor(0xffffffff);
            autoButton.setTextColor(0xffffffff);
        }
        else if (params.flash == flashModeOn)  {
            flashButton.setBackgroundResource(getResId("on", "drawable"));
            offButton.setTextColor(0xffffffff);
            onButton.setTextColor(0xffffff00);
            autoButton.setTextColor(0xffffffff);
        }
        else  {
            flashButton.setBackgroundResource(getResId("oto", "drawable"));
            offButton.setTextColor(0xffffffff);
            onButton.setTextColor(0xffffffff);
            autoButton.setTextColor(0xffffff00);
        }
        // Picking a mode also closes the flash menu that the flash button toggled open.
        setFlashButtonsVisibility(View.GONE);

        // The view is stopped and restarted around setFlash so the new mode takes effect.
        // frameSkip is then reset so the first frames after the restart are dropped.
        cameraView.disableView();
        cameraView.setFlash(params.flash);
        cameraView.enableView();
        frameSkip = 0;
    }
    private void setFlashButtonsVisibility(int visibility)  {
        autoButton.setVisibility(visibility);
        onButton.setVisibility(visibility);
        offButton.setVisibility(visibility);
    }

    /* Shows the configured scan alert and reports the user's choice through
     *   {@link RenlariaSDKInterface#ScanAlertCompleted}.
     *
     * @param saveResult
     *   Result of saving task.
     */
    private void showScanAlert(final int saveResult) {

        // Both buttons report the choice for the current page and then call advancePage with the
        // same saveResult. Page advance therefore happens only after the user answers.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.params.scanAlert.title);
        builder.setMessage(this.params.scanAlert.message);
        builder.setPositiveButton(this.params.scanAlert.positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                params.renlariaSDKInterface.ScanAlertCompleted(pageIndex, true);
                advancePage(saveResult);
            }
        });

        // The negative button is optional; without a label the dialog offers only the positive
        // choice.
        if(this.params.scanAlert.negativeLabel != null) {
            builder.setNegativeButton(this.params.scanAlert.negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    params.renlariaSDKInterface.ScanAlertCompleted(pageIndex, false);
                    advancePage(saveResult);
                }
            });
        }

        // Not cancelable, so back or outside taps can't dismiss the dialog without advancing,
        // which would leave the live view disabled.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Posted to the UI thread because the dialog may be requested from a callback path; the
        // builder is only shown there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                builder.show();
            }
        });
    }

    /* Creates the camera preview and wires up the flash and capture buttons.
     */
    private void setupCamera()
    {
        // The camera view is wrapped in a full-size RelativeLayout and inserted into the layout's
        // previewLayout container.
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraView = new CameraView(this, 0);
        cameraView.setVisibility(View.VISIBLE);
        rl.addView(cameraView, rp);
        ((RelativeLayout)findViewById(getResId("previewLayout", "id"))).addView(rl);
        // Flash controls are wired only when params.flash is non-negative; the menu starts hidden,
        // and the flash button toggles it.
        if (params.flash >= 0)
        {
            setFlashButtonsVisibility(View.GONE);

            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Visibility of the auto button stands for the whole menu, since
                    // setFlashButtonsVisibility always changes all three together.
                    int visibility = autoButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    setFlashButtonsVisibility(visibility);
                }
            });

            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFlashMode(flashModeOff);
                }
            });
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFlashMode(flashModeOn);
                }
            });
            autoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 99 is not one of the named modes, so setFlashMode falls through to its auto
                    // branch.
                    setFlashMode(99);
                }
            });
        }
        // Manual capture: the processing flag blocks double taps, and the flash button is disabled
        // until onProcessed or a failed write clears it.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!processing) {

                    processing = true;
                    flashButton.setEnabled(false);

                    new FocusWaitTask().execute();
                }
                frameSkip = 0;
            }
        });

        // Leftover files from an earlier session are removed before the camera starts producing
        // captures.
        Utils.deleteFiles(tempDir);

        cameraView.setCvCameraViewListener(this);
        cameraView.setCaptureFormat(1);

        // Applies the initial mode through the same path as the menu, which also sets the button
        // highlight and restarts the view.
        setFlashMode(params.flash);
        updatePageCounter();

        // Tells the host the live view is ready for the first page; advancePage sends the same
        // notification for each later page.
        params.renlariaSDKInterface.LiveViewInit(pageIndex);
        if(params.lang.equals("eng")) {
            offButton.setText("Off");
            onButton.setText("On");
            autoButton.setText("Auto");
        }
        else {
            offButton.setText("Kapalı");
            onButton.setText("Açık");
            autoButton.setText("Oto");
        }

    }

    /* Moves to the next page after a successful save, or finishes the
     * activity when no more pages are expected.
     *
     * @param saveResult
     *   Result of saving task.
     *
     * @return true if the activity was finished
     */
    private boolean advancePage(int saveResult) {
        // When page count is positive and the last page is reached, the activity finishes only if
        // the save succeeded. Example: pagecount 3, pageIndex 3, saveResult 0 finishes and returns
        // true. With pagecount 0 the page count is unlimited.
        if (params.pagecount > 0 && pageIndex >= params.pagecount ||
                params.captureres == "" && params.exitOnFailedBCScan) {
            // On a failed save of the final page, control falls through to re-enable the live view
            // with the same pageIndex, so the page can be taken again.
            if (saveResult == 0) {
                finish();
                return true;
            }
        } else {
            // The index advances only on a successful save; a failed save keeps the same page
            // number for another attempt.
            if (saveResult == 0) pageIndex++;
            updatePageCounter();
        }
        // The live view was disabled when the picture was taken, so every path that doesn't finish
        // must restart it here.
        cameraView.enableView();
        params.renlariaSDKInterface.LiveViewInit(pageIndex);

        return false;
    }

    /* Updates how many pages are taken on screen.
    */
    private void updatePageCounter()
    {
        // Shows "2" for an open-ended scan, or "2/5" when five pages are expected.
        String pageText = params.pagecount == 0 ? Integer.toString(pageIndex) : Integer.toString(pageIndex) + "/" + Integer.toString(params.pagecount);
        pageCounter.setText(pageText);
    }
    //perform document processing
    public native int nativeFixDocument(String inputFile, int paperSize, int color, int width, int height,  int bwp1, int bwp2,  String filesPrefix, String capDef, int jpegQuality);
    /**
     * Returns the processing result codes listed above; filesPrefix is params.tofile plus "_" and
     * the page number, the same stem that currentFilePath builds.
     */
    public native int nativeMatchDocWithObj(boolean fixMode, double preolcek, int matchSize, int color, String templateFile, String sceneFilename, String filesPrefix, String barcodeDef, RenlariaRMParam rmParam, RenlariaORBParam fdParam, RenlariaORBParam deParam);
    /**
     * Works on the native address of a Mat; CornerDetectTask treats a return of 1 as corners
     * found.
     */
    public native int nativeFindDocumentCorners(long matAddress, double stretch);
    /**
     * Draws onto the live frame in place before it is returned for display.
     */
    public native void nativeDrawFrame(long matAddress);

    /**
     * Called only for the receipt processing type; its return value is not used by processImage.
     */
    protected static native int nativeDetectReceipt(String inputFile, String outputFileName);
    /* Handles the result of the preview screen: saves the page, or discards it
     *   so that it can be taken again.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the preview screen are handled. RESULT_OK saves the page, and
        // RESULT_RETAKE discards it.
        if (requestCode == CaptureActivity.REQUEST_CAPTURE ) {
            if (resultCode == CaptureActivity.RESULT_OK) {
                // A confirmed page clears the retake count, so the retake limit applies per page.
                retryCount = 0;

                // The host callback decides whether the save worked; 0 counts as success for the
                // toast, the alert and page advance.
                final int saveStatus = params.renlariaSDKInterface.ScanSaved(pageIndex, currentFilePath());
                // The header is re-applied from params after the callback.
                headerText.setText(params.headerText);

                if (saveStatus == 0) {
                    if(params.showSuccessMessage) {
                        if(params.lang.equals("eng")) {
                            Toast.makeText(getApplicationContext(), "Page succesfully saved", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Sayfa başarıyla kaydedildi", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // With the scan alert active, page advance is deferred to the dialog's buttons
                // instead of happening here.
                if(params.scanAlert.active) {

                    showScanAlert(saveStatus);

                }else {

                    boolean shouldFinish = advancePage(saveStatus);
                    if (shouldFinish) {
                        return;
                    }
                }

            } else if (resultCode == CaptureActivity.RESULT_RETAKE) {

                // Each retake raises retryCount. The third also ends the scan, which onDestroy
                // reads from the count; a save resets it.
                if (retryCount == 2 && params.exitOnFailedScanLimit) {
                    retryCount++;
                    result = resultUnknown;
                    this.finish();

                } else {
                    retryCount++;
                    new File(currentFilePath()).delete();
                    // The discarded file is deleted and the live view restarted, with the page
                    // index unchanged so the same page is captured again.
                    this.cameraView.enableView();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /* Initializes camera view's elements and sets essential values to them.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // Both directories live under the shared external storage root; mkdirs does nothing
            // when they already exist.
            tempDir = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/temp/";
            new File(tempDir).mkdirs();
            resDir = Environment.getExternalStorageDirectory().getPath() + "/RenlariaSDK/res/";
            new File(resDir).mkdirs();

            // The layout and every view are looked up by name via getResId, so the host app's
            // packaged resources must provide these names.
            setContentView(getResId("activity_scan", "layout"));

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            doneButton = findViewById(getResId("buttonDone", "id"));
            autoButton = findViewById(getResId("buttonAuto", "id"));
            onButton = findViewById(getResId("buttonOn", "id"));
            offButton = findViewById(getResId("buttonOff", "id"));
            flashButton = findViewById(getResId("buttonFlash", "id"));
            captureButton = findViewById(getResId("buttonCapture", "id"));
            pageCounter = findViewById(getResId("pageCounter", "id"));
            headerText = findViewById(getResId("headerText", "id"));
            // params must be set on the session before this activity starts; every later step
            // reads it.
            params = SdkSession.getInstance().getParam();
            SdkSession.getInstance().setActivity(this);

            // An empty header hides the title view entirely instead of showing a blank one.
            if (params.headerText.isEmpty()) {
                headerText.setVisibility(View.GONE);
            } else {
                headerText.setText(params.headerText);
                headerText.setVisibility(View.VISIBLE);
            }

            doneButton.setText(params.lang.compareTo("eng") == 0 ? "Done" : "Tamam");
            doneButton.setVisibility(params.showDoneButton ? View.VISIBLE : View.GONE);
            // The tag marks the exit as user-confirmed; onDestroy reads it to report
            // ScanCompleted(1) instead of 0.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doneButton.setTag(true);
                    finish();
                }
            });

            // closes the activity once today plus a random number of days is past the cutoff date
            if(SdkSession.getInstance().ready) {
                // The shift is a random 0 to 29 days added to the current time before the
                // comparison in the timer task.
                int bufDays = new Random().nextInt(30);
                Log.w("ScanActivity", "BufDays=" + bufDays);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, bufDays);
                final Date cutoff = calendar.getTime();
                // Checks once per second from the timer thread. When the shifted date is after the
                // parsed reference date, the activity finishes and the timer cancels itself.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            Date d = sdf.parse("01/06/2018");
                            if (cutoff.after(d)) {
                                finish();
                                timer.cancel();
                            }
                        } catch (ParseException ex) {
                        }
                    }
                }, 0, 1000);
            }

            setupCamera();
        }
        catch (final Exception ex)
        {
            // Any failure during setup is shown as a toast with the exception text; the activity
            // stays open.
            final String s = ex.toString();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ScanActivity.this, s, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Scheduled only when the session is ready, which is why onDestroy cancels it under the same
     * condition.
     */
    Timer timer = new Timer();

    /* Stops the date check timer and, when the activity is finishing,
     * reports the scan result through the interface.
     *
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(SdkSession.getInstance().ready) {
            timer.cancel();
        }
        // The result is reported only when the activity is really finishing, not when it is
        // destroyed for a configuration change. Reaching the fail or retake limit takes
        // precedence over Done, and Done over a plain exit.
        if (this.isFinishing()){

            // failCount reaches 2 after the second consecutive -1 result, and retryCount exceeds 2
            // only on the third retake.
            if ((failCount == 2 || retryCount > 2) && params.exitOnFailedScanLimit) {

                // -1 tells the host the scan ended because of the failure or retake limit.
                params.renlariaSDKInterface.ScanCompleted(-1);

            } else if (doneButton.getTag() != null) {

                params.renlariaSDKInterface.ScanCompleted(1);

            } else {

                params.renlariaSDKInterface.ScanCompleted(0);

            }
        }
    }

    /* Re-enables the camera preview.
     *
     */
    @Override
    public void onResume()
    {
        // The camera view may have been disabled while another activity, such as the preview
        // screen, was in front. The first frames are dropped again after resuming.
        super.onResume();
        frameSkip = 0;
        if (null != cameraView && !cameraView.isEnabled())
            cameraView.enableView();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }
    @Override
    public void onCameraViewStopped() {
    }
    /* Skips the first frames, then looks for document corners on each frame
     * and starts the capture once auto capture found them stable.
     *
     * @param rgba
     *
     * @return null or rgba
     */
    @Override
    public Mat onCameraFrame(Mat rgba) {
        // Frames 0 and 1 after a reset return null, so they are neither analyzed nor shown.
        if (frameSkip < 2) {
            frameSkip++;
            return null;
        }

        // Corner detection and auto capture run only for the document-fix type; receipt reading
        // leaves frames untouched.
        if (params.processType == RenlariaParam.ptFixDocQRCode) {
            if (!detecting) {
                // Auto capture set by CornerDetectTask is consumed here on the next frame. Flash
                // controls are locked on the UI thread before focusing starts.
                if (autoCapturePending && !processing) {
                    autoCapturePending = false;
                    processing = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flashButton.setEnabled(false);
                            setFlashButtonsVisibility(View.GONE);
                        }
                    });

                    new FocusWaitTask().execute();
                } else {
                    // The frame is copied because rgba keeps being drawn on and returned while the
                    // task reads frameMat in the background. The detecting flag prevents
                    // overwriting the copy while a detection runs.
                    rgba.copyTo(frameMat);

                    executeAsync(new CornerDetectTask(), frameMat);
                }
            }
            // Runs on every frame, even while detection or processing is busy, so the overlay
            // keeps updating.
            nativeDrawFrame(rgba.getNativeObjAddr());
        }
        else if (params.processType == RenlariaParam.ptReadReceipt) {

        }
        return rgba;
    }

    /**
     * Single buffer reused for every corner-detection frame.
     */
    private Mat frameMat = new Mat();
    /**
     * Set in CornerDetectTask.onPreExecute and cleared in its onPostExecute, so at most one
     * detection is started from onCameraFrame at a time.
     */
    private boolean detecting = false;
    /**
     * Set by the background detector and read by onCameraFrame, which turns it into a
     * FocusWaitTask.
     */
    private boolean autoCapturePending = false;
    /**
     * Static, so the count survives across activity instances.
     */
    private static int stableFrames = 0;
    /**
     * True from the start of a capture until onProcessed finishes or the JPEG write fails. It
     * blocks both manual and automatic captures.
     */
    private boolean processing = false;

    /* Used for activity operations to execute parallel with UI thread.
     *
     * @param task
     * @param params
     *
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsync(AsyncTask<T,?,?> task, T... params) {
        // From HONEYCOMB on, the thread pool is used explicitly so detection and processing tasks
        // don't queue behind each other on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            task.execute(params);
    }

    /**
     * Runs native corner finding on a copied frame and counts consecutive hits toward auto
     * capture.
     */
    public class CornerDetectTask extends AsyncTask<Mat, Void, Integer> {

        protected Integer findCorners(Mat... mats) {
            // 0.5 is passed as the stretch argument of the native call.
            int cornerCheckResult = nativeFindDocumentCorners(mats[0].getNativeObjAddr(), 0.5);

            // Only consecutive hits count: a miss resets the streak. Example: 7 hits, then a miss,
            // then 8 more hits triggers on the 8th of the new streak.
            if (params.autocapture) {
                if (cornerCheckResult == 1) {
                    stableFrames++;
                } else stableFrames = 0;

                // The counter resets after triggering, so another auto capture needs a fresh run
                // of 8 stable frames.
                if (stableFrames == 8 && !processing) {
                    autoCapturePending = true;
                    stableFrames = 0;
                }
            }
            return 0;
        }

        protected void onCornersDetected(Integer result) {
            // Clearing the flag lets onCameraFrame copy and analyze the next frame.
            detecting = false;
        }

        @Override
        protected Integer doInBackground(Mat... mats) {
            return findCorners(mats);
        }
        @Override
        protected void onPreExecute() {
            detecting = true;
        }
        @Override
        protected void onPostExecute(Integer result) {
            onCornersDetected(result);
        }
    }

    /**
     * Starts autofocus, waits in the background for it to finish, then takes the picture on
     * completion.
     */
    public class FocusWaitTask extends AsyncTask<Void, Void, Integer> {
        long startTime;
        // waits up to 3 seconds for the camera to finish focusing
        protected Integer waitForFocus(Void... param) {
            // Elapsed seconds since onPreExecute recorded startTime, so the 3-second cap counts
            // from when autofocus was requested.
            double delta = (System.currentTimeMillis() - startTime) / 1000.0;
            // Polls every 100 ms. The picture is taken once focusing ends or 3 seconds pass,
            // whichever comes first.
            while(cameraView.getIsFocusing() && delta < 3.0) {
                try {
                    Thread.sleep(100);
                }
                catch( InterruptedException ex ) {
                    // An interrupt stops waiting, and the picture is taken without full focus.
                    break;
                }
                delta = (System.currentTimeMillis() - startTime) / 1000.0;
            }
            return 0;
        }
        protected void startCapture(Integer result) {
            // Only the JPEG callback does work; the shutter and raw callbacks are empty.
            cameraView.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return waitForFocus(params);
        }

        @Override
        protected void onPreExecute() {
            // The start time must be set before autofocus begins so the timeout in waitForFocus
            // measures from the request.
            startTime = System.currentTimeMillis();
            cameraView.autoFocus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            startCapture(result);
        }
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        public void onShutter() {
        }
    };
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // do nothing
        }
    };
    /**
     * Receives the JPEG bytes of the capture and hands the file to ProcessTask.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Each capture clears the temp directory and then writes the JPEG bytes as capture.jpg
            // there. The live view stays off until processing decides how to continue, or until
            // the write fails.
            Utils.deleteFiles(tempDir);

            try {
                // The preview stops so frames don't keep running corner detection while the page
                // is processed.
                cameraView.disableView();
                captureFile = tempDir + "capture.jpg";
                try (FileOutputStream fos = new FileOutputStream(captureFile)) {
                    fos.write(data);
                }

                // processing stays true here; ProcessTask.onProcessed clears it when the page has
                // been handled.
                executeAsync(new ProcessTask());
            }
            catch (IOException e) {
                e.printStackTrace();
                // Nothing is processed, so the capture guard is cleared and the live view comes back.
                processing = false;
                flashButton.setEnabled(true);
                cameraView.enableView();
            }
        }
    };
    /**
     * Static path shared between the picture callback and ProcessTask; onProcessed deletes the
     * file when done.
     */
    static String captureFile;

    /* Returns the current path of the image.
     *
     * @return String
     */
    public String currentFilePath()
    {
        // Color mode 1 writes PNG, others JPEG. Example: tofile "/d/doc" on page 3 gives
        // "/d/doc_3.png" or "/d/doc_3.jpg".
        if (this.params.color == 1)
            return params.tofile + "_" + pageIndex + ".png";
        else
            return params.tofile + "_" + pageIndex + ".jpg";
    }

    /* Processes the captured image and then previews or saves the result.
     */
    public class ProcessTask extends AsyncTask<Void,String,String> {
        /**
         * Created in onPreExecute and dismissed in onProcessed.
         */
        ProgressDialog progressDialog = null;
        /**
         * Filled only for the document-fix type when capturedef asks for a barcode; onProcessed
         * copies its values into params.captureres.
         */
        Utils.BarcodeResult barcodeResult;

        /* Handles processing task in parallel with UI thread.
         * Uses three main process function of C++ part.
         *
         * @param args
         *
         * @return String
         */
        protected String processImage(Void... args)
        {
            try {
                // Path of the processed output, used by the signature and area detectors after a
                // successful fix.
                String currentFileName = currentFilePath();
                if (params.processType == RenlariaParam.ptFixDocQRCode)
                {
                    int color = params.color;
                    // A capture definition containing "BC" forces color mode 0, and the barcode
                    // reader then reads the .jpg output.
                    if (color == 1 && params.capturedef.indexOf("BC") > -1) color = 0;

                    // The native call writes its output under the tofile_page stem; its return
                    // code becomes result, which onProcessed reads on the UI thread.
                    result = nativeFixDocument(
                            captureFile,
                            params.papersize,
                            color,
                            params.width,
                            params.height,
                            params.bwp1,
                            params.bwp2,
                            params.tofile + "_" + pageIndex,
                            params.capturedef,
                            params.jquality);
                    // Barcode reading, signature detection and fill detection run only after a
                    // result of 0; negative results skip them.
                    if (result == 0 && params.capturedef.indexOf("BC") > -1)
                        barcodeResult = Utils.readBarcode(params.tofile + "_" + pageIndex + ".jpg");
                    if (result == 0) {
                        if (params.signatureParam.autoDetection)
                            params.signatureParam.signatureres = RenlariaSDK.detectSignature(params.signatureParam.signaturedef, currentFileName);
                        if (params.areaParam.autoDetection)
                            params.areaParam.areares = RenlariaSDK.detectAreaFilled(params.areaParam.areadef, currentFileName);
                    }
                }
                else if (params.processType == RenlariaParam.ptMatchDocObj)
                {
                    // Transposing and then flipping around the vertical axis rotates the capture
                    // 90 degrees clockwise. The file is overwritten before matching.
                    Mat mat = Imgcodecs.imread(captureFile);
                    Core.transpose(mat, mat);
                    Core.flip(mat, mat, 1);

                    Imgcodecs.imwrite(captureFile, mat);

                    // Matches the rotated capture against templatefile using the robust matcher,
                    // feature detector and descriptor extractor settings from params.
                    result = nativeMatchDocWithObj(params.fixmode,
                            params.preolcek,
                            params.matchsize,
                            params.color,
                            params.templatefile,
                            captureFile,
                            params.tofile + "_" + pageIndex,
                            params.capturedef,
                            params.robustMatcherParam,
                            params.featureDetectorParam,
                            params.descriptorExtractorParam);
                } else if (params.processType == RenlariaParam.ptReadReceipt) {

                    // The receipt detector's return value is not stored in result.
                    nativeDetectReceipt(captureFile, params.tofile + "_" + pageIndex);
                }
            }
            catch (Exception ex)
            {
                // Any exception becomes resultError, which onProcessed shows as an unknown error
                // with code -100.
                result = resultError;
            }

            return "";
        }

        /* Shows the processing result and hands the page to the preview
         * screen or saves it directly.
         *
         * @param message
         */
        protected void onProcessed(String message)
        {
            // Runs on the UI thread after processImage; the raw capture is deleted in every case
            // because only the processed output is kept.
            progressDialog.dismiss();
            // The capture file is no longer needed once processing has produced its output.
            new File(captureFile).delete();

            // Hard failures show a localized message and go straight back to live view; nothing is
            // saved or previewed, and failCount is untouched.
            if (result < 0 && result != resultUnknown)
            {
                String v = "";
                if (params.lang.equals("eng"))
                {
                    if (result == resultSaveFailed)
                        v = "Unable to save the document";
                    else if (result == resultMatchFailed)
                        v = "Unable to match the document";
                    else if (result == resultNotEnoughMatch)
                        v = "Not enough match";
                    else if (result == resultHotspot)
                        v = "Hotspot detected";
                    else if (result == resultBlurred)
                        v = "Document is not sharp enough";
                    else
                        v = "Unknown error(" + result + ")";
                }
                else
                {
                    if (result == resultSaveFailed)
                        v = "Kaydetme hatası";
                    else if (result == resultMatchFailed)
                        v = "Döküman eşleşmedi";
                    else if (result == resultNotEnoughMatch)
                        v = "Döküman eşleşmedi(matchSize)";
                    else if (result == resultHotspot)
                        v = "Işık patlaması tespit edildi";
                    else if (result == resultBlurred)
                        v = "Bulanıklık tespit edildi";
                    else
                        v = "Bilinmeyen hata!(" + result + ")";
                }
                if (v.length() > 0)
                {
                    Toast.makeText(getApplicationContext(), v, Toast.LENGTH_LONG).show();
                }
                // Restarts the preview that the picture callback disabled, so the same page can be
                // captured again.
                cameraView.enableView();
            }
            else
            {
                // Any non-negative result resets the consecutive failure count.
                if (result >= 0) {
                    failCount = 0;
                } else if (result == resultUnknown) {
                    // The third consecutive -1 finishes the activity when the limit is enabled.
                    // Example: counts go 0 to 1 to 2, then the next -1 finishes.
                    if (failCount == 2 && params.exitOnFailedScanLimit) {
                        finish();
                        return;
                    } else failCount++;
                }
                // Barcode values become the page's capture result; a review flag also shows the
                // primary values to the user.
                if (barcodeResult != null && params.processType == RenlariaParam.ptFixDocQRCode) {
                    params.captureres = barcodeResult.allValues;

                    if (barcodeResult.needsReview) {
                        Toast.makeText(getApplicationContext(), barcodeResult.primaryValues, Toast.LENGTH_LONG).show();
                    }
                }

                // Preview 1 hands the page to CaptureActivity and continues in onActivityResult.
                // Preview 0 saves immediately, and other values start neither.
                if (params.preview == 1) {
                    Intent newActivity = new Intent(ScanActivity.this , CaptureActivity.class);

                    // The preview screen receives the output path, the page position and the temp
                    // directory.
                    newActivity.putExtra("captureFile", currentFilePath());
                    newActivity.putExtra("current", pageIndex);
                    newActivity.putExtra("pageCount", params.pagecount);
                    newActivity.putExtra("tempDir", tempDir);

                    // Clockwise rotation on success is passed only for non-negative results; a -1
                    // page is shown unrotated.
                    if (result >= 0)
                        newActivity.putExtra("rotateCWOnSuccess", params.rotateCWOnSuccess);
                    else
                        newActivity.putExtra("rotateCWOnSuccess", false);

                    startActivityForResult(newActivity, CaptureActivity.REQUEST_CAPTURE);
                }
                else if (params.preview == 0) {
                    // Without preview, the rotation is applied to the saved file in place before
                    // the host is told about it.
                    if (result >= 0 && params.rotateCWOnSuccess) RenlariaSDK.rotateImage(currentFilePath(), currentFilePath(), 0.0);

                    // Same save and advance sequence as onActivityResult's RESULT_OK branch, but
                    // without resetting retryCount.
                    final int saveStatus = params.renlariaSDKInterface.ScanSaved(pageIndex, currentFilePath());
                    headerText.setText(params.headerText);
                    if (saveStatus == 0) {
                        if(params.showSuccessMessage) {
                            if (params.lang.equals("eng")) {
                                Toast.makeText(getApplicationContext(), "Image succesfully saved", Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(getApplicationContext(), "İmaj başarıyla kaydedildi", Toast.LENGTH_LONG).show();
                        }
                    }

                    // With the scan alert active, page advance waits for the dialog's buttons.
                    if (params.scanAlert.active) {

                        showScanAlert(saveStatus);

                    } else  {

                        advancePage(saveStatus);
                    }
                }
            }

            // Cleared on every path except the early finish above, so the next manual or automatic
            // capture can start.
            processing = false;
            flashButton.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected String doInBackground(Void... params) {
            return processImage(params);
        }

        @Override //Before runing code in separate thread
        protected void onPreExecute() {

            processing = true;
            // An indeterminate, non-cancelable-by-default spinner covers the screen while
            // processImage runs.
            progressDialog = ProgressDialog.show(ScanActivity.this, null, null, true);

            if (params.lang.equals("eng")) progressDialog.setMessage("Processing");
            else progressDialog.setMessage("İşleniyor");

            // With preview off and liveViewActiveOnSave set, the preview restarts immediately
            // instead of after processing.
            if (params.preview == 0 && params.liveViewActiveOnSave) {
                cameraView.enableView();
            }
            //clear before processing
            params.captureres = "";
            // These per-page results are reset so values from the previous page are never reported
            // for this one.
            params.signatureParam.signatureres = "";
            params.areaParam.areares = "";
        }

        @Override //Use result of doInBackground
        protected void onPostExecute(String message) {
            onProcessed(message);
        }
    }
}
