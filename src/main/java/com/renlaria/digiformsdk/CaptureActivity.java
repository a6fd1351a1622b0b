/*
 * Shows a captured page for review before it is accepted. onCreate reads the capture path, temp
 * directory and page position from the launching Intent, writes a resized preview and wires the
 * buttons. Rotate presses change only the preview and count quarter turns in rotation, and Next
 * replays that count on the capture file. Retake, Back and Next each delete the preview, set a
 * result code on this activity or its parent, and finish. SdkSession settings choose the preview
 * format, whether rotation is offered and the label language.
 */
package com.renlaria.digiformsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class CaptureActivity extends Activity {

    /**
     * Quarter turns applied to the preview so far, in degrees; the rotate handler keeps it to 0,
     * 90, 180 or 270.
     */
    int rotation = 0;

    ImageView previewImage;
    ImageButton rotateButton;
    Button retakeButton;
    Button nextButton;
    TextView pageCounter;
    String captureFilePath;
    String previewPath;

    /**
     * Custom result codes; inside this class RESULT_OK names this field, 1001, not
     * Activity.RESULT_OK.
     */
    public static int RESULT_RETAKE = 1000;
    public static int RESULT_OK = 1001;
    public static int RESULT_CANCEL = 1002;
    public static int REQUEST_CAPTURE = 1003;

    /**
     * Resources are looked up by name in the host app's package at run time; an unknown name gives
     * 0.
     */
    int getResourceId(String name, String defType)
    {
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    /**
     * Shows only the current number when count is 0, otherwise current/count: (3, 0) gives "3" and
     * (2, 5) gives "2/5".
     */
    public void updatePageCounter(int current, int count)
    {
        String counter = count == 0 ? Integer.toString(current) : Integer.toString(current) + "/" + Integer.toString(count);

        pageCounter.setText(counter);
    }

    @Override
    public void onBackPressed(){
        // Back runs the retake handler, so the preview is deleted and RESULT_RETAKE is set.
        retakeButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourceId("activity_capture", "layout"));

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        captureFilePath = intent.getStringExtra("captureFile");
        String tempDir = intent.getStringExtra("tempDir");

        // tempDir is joined without a separator, so it must end with one; color 1 selects a PNG
        // preview, any other value JPEG.
        previewPath = tempDir + (SdkSession.getInstance().getParam().color == 1 ? "preview.png" : "preview.jpg");

        previewImage = findViewById(getResourceId("imageView", "id"));
        // The preview is a resized copy, so rotate presses leave the capture file untouched until
        // Next.
        RenlariaSDK.resizeImage(captureFilePath, previewPath, 1240, 1754);
        previewImage.setImageBitmap(BitmapFactory.decodeFile(previewPath));
        rotation = 0;

        rotateButton = findViewById(getResourceId("buttonRotate", "id"));
        rotateButton.setVisibility(SdkSession.getInstance().getParam().allowRotate ? View.VISIBLE : View.GONE);
        rotateButton.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {
                // Runs the native rotate call on the preview in place and reloads it; the wrap at
                // 360 keeps rotation below a full turn.
                RenlariaSDK.rotateImage(previewPath, previewPath, 0.0);
                previewImage.setImageBitmap(BitmapFactory.decodeFile(previewPath));
                rotation += 90;
                if(rotation == 360)
                    rotation = 0;
            }});

        // A simulated press that works even when allowRotate hides the button; it must follow the
        // listener setup and leaves rotation at 90.
        if(intent.getBooleanExtra("rotateCWOnSuccess", false))
            rotateButton.callOnClick();

        retakeButton = findViewById(getResourceId("buttonCancel", "id"));
        retakeButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent resultData = new Intent();

                File previewFile = new File(previewPath);
                if(previewFile.exists())
                    previewFile.delete();

                // The result goes to the parent when this activity is hosted inside one, otherwise
                // to this activity.
                if(CaptureActivity.this.getParent() == null)
                    setResult(RESULT_RETAKE, resultData);
                else
                    CaptureActivity.this.getParent().setResult(RESULT_RETAKE, resultData);
                finish();
            }});

        nextButton = findViewById(getResourceId("buttonOk", "id"));
        nextButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent resultData = new Intent();

                // One rotate call on the capture file per recorded quarter turn: rotation 180 runs
                // the loop for i = 90 and 180, two calls, and 0 runs none.
                for(int i = 90; i <= rotation; i += 90){
                    RenlariaSDK.rotateImage(captureFilePath, captureFilePath, 0.0);
                }

                File previewFile = new File(previewPath);
                if(previewFile.exists())
                    previewFile.delete();

                if(CaptureActivity.this.getParent() == null)
                    setResult(RESULT_OK, resultData);
                else
                    CaptureActivity.this.getParent().setResult(RESULT_OK, resultData);
                finish();
            }});

        pageCounter = findViewById(getResourceId("pageCounter", "id"));
        // Both default to 0 when the extras are absent.
        int idx = intent.getIntExtra("current", 0);
        int count = intent.getIntExtra("pageCount", 0);

        updatePageCounter(idx, count);

        // lang must be non-null because equals is called on it; any value but "eng" gets the other
        // label set. The last-page label appears when pageCount equals current + 1, e.g. current 1
        // with pageCount 2.
        if(SdkSession.getInstance().getParam().lang.equals("eng")){
            retakeButton.setText("Retake");
            if(count == idx + 1)
                nextButton.setText("Finish");
            else
                nextButton.setText("Next");
        }
        else{
            retakeButton.setText("Tekrarla");
            if(count == idx + 1)
                nextButton.setText("Bitir");
            else
                nextButton.setText("Sonraki");
        }
    }
}
