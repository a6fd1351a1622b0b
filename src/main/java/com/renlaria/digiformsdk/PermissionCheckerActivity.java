/*
 * Makes sure camera and storage permissions are held before a scan, with no layout of its own.
 * onCreate starts the check, missing permissions are requested under one request code, and
 * onRequestPermissionsResult decides the outcome. Each outcome is reported through the session
 * param's renlariaSDKInterface.PermissionsGranted, then the activity finishes. The session param
 * and its interface must be set before launch, which createPermissionCheckerActivity does.
 */
package com.renlaria.digiformsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionCheckerActivity extends Activity {

    /**
     * Ties the request made here to the matching case in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_PERMISSIONS = 123;

    private void requestRequiredPermissions()
    {
        // missingPermissions holds display names for the dialog; permissionsToRequest holds every
        // permission not yet granted.
        List<String> missingPermissions = new ArrayList<>();
        final List<String> permissionsToRequest = new ArrayList<>();
        if(!checkPermission(permissionsToRequest, Manifest.permission.CAMERA))
        {
            missingPermissions.add("Camera");
        }
        if(!checkPermission(permissionsToRequest, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            missingPermissions.add("Storage Read");

        }
        if(!checkPermission(permissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            missingPermissions.add("Storage Write");
        }

        // A permission is named in missingPermissions only when it is not granted and no rationale
        // is due, as on a first request; after one denial the rationale flag is true and it is
        // requested without being named. Camera and Storage Write listed give "Camera, Storage
        // Write permissions should be granted."
        if (permissionsToRequest.size() > 0) {
            if (missingPermissions.size() > 0) {
                String text = missingPermissions.get(0);
                for (int i = 1; i < missingPermissions.size(); i++) {
                    text += ", " + missingPermissions.get(i);
                }
                text += " permissions should be granted.";

                showMessageDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PermissionCheckerActivity.this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CODE_PERMISSIONS);
                    }
                });
            }

            // Runs whether or not the dialog was shown, so with the dialog, pressing OK issues a
            // second request with the same code.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CODE_PERMISSIONS);
        }
        else
        {
            // Everything is already held, so success is reported at once with no prompt.
            SdkSession.getInstance().getParam().renlariaSDKInterface.PermissionsGranted(true);
            finish();
        }
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Returns true when granted; otherwise records the permission for the request and returns
     * whether a rationale should be shown.
     */
    private boolean checkPermission(List<String> permissionsToRequest, String permission) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            permissionsToRequest.add(permission);
            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate already runs on the UI thread, so the Runnable runs at once.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        requestRequiredPermissions();
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSIONS:
            {
                // Defaults are the current grants, so a permission left out of the request, because
                // it was already held, does not fail the check. An empty result array, from a
                // cancelled request, leaves every default in place.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.CAMERA, ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA));
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE));
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // Every key was put above, so get never returns null here; one denied permission
                // is enough for the failure path.
                if ((perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                        (perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                {
                    SdkSession.getInstance().getParam().renlariaSDKInterface.PermissionsGranted(true);
                    finish();



                } else {
                    // Both branches finish, so the host learns the result only through
                    // PermissionsGranted.
                    Toast.makeText(this, "Not all required permissions granted! You can grant permissions from Settings->Applications.", Toast.LENGTH_LONG).show();
                    SdkSession.getInstance().getParam().renlariaSDKInterface.PermissionsGranted(false);
                    finish();
                }
                break;
            }
            default:
            {
                // Codes from other requests go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
}
