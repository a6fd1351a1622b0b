/*
 * Robolectric tests of the start screen and the permission step. launch starts the app through its
 * manifest launcher intent. The tests then check the two button labels, that Close finishes the
 * activity and exits with status 0, and that Create Scan reaches ScanActivity only when
 * PermissionCheckerActivity gets every permission it asked for.
 */
package com.renlaria.digiformsdk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the activity the manifest names as launcher, as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved intent, so the first test also proves that
        // MainActivity is the manifest's launcher.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void startShowsBothButtons() throws Exception {
        Activity activity = launch();
        // Holds only because launch resolved the launcher from the manifest rather than naming
        // MainActivity.
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("Create Scan", ((Button) activity.findViewById(R.id.btnCreateScan)).getText().toString());
        assertEquals("Close", ((Button) activity.findViewById(R.id.btncls)).getText().toString());
    }

    @Test
    public void closeFinishesAndEndsTheProcessWithZero() throws Exception {
        Activity activity = launch();
        // -1 tells a missing exit call apart from exit(0). It is an array so the anonymous manager
        // can write to it.
        int[] status = {-1};
        // checkExit records the status and throws, so System.exit cannot end the test JVM. The
        // empty checkPermission lets every other check pass while this manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            activity.findViewById(R.id.btncls).performClick();
        } catch (RuntimeException trapped) {
            // System.exit, stopped so that the test JVM lives
        } finally {
            // Removed in finally so later tests run without the manager even when the click fails
            // some other way.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }

    @Test
    public void createScanStartsTheScanOnlyWhenEveryPermissionIsGranted() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.btnCreateScan).performClick();
        // The intent MainActivity sent; each checker below is built from this same intent.
        Intent ask = shadowOf(main).getNextStartedActivity();

        // Setting up the checker shows its dialog and asks for the permissions. Draining main's
        // starts afterwards means the assertNull checks below see only starts caused by the
        // permission result.
        PermissionCheckerActivity checker = Robolectric.buildActivity(PermissionCheckerActivity.class, ask).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // Robolectric's record of the request
        assertEquals("Camera, Storage Read, Storage Write permissions should be granted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String[] asked = shadowOf(checker).getLastRequestedPermission().requestedPermissions;
        // The dialog names three permissions, and exactly three are requested.
        assertEquals(3, asked.length);
        // One denial among three answers gives a toast, finishes the checker and starts nothing.
        checker.onRequestPermissionsResult(123, asked, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("Not all required permissions granted! You can grant permissions from Settings->Applications.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(checker.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A fresh checker is built for each case, since the previous one has finished.
        checker = Robolectric.buildActivity(PermissionCheckerActivity.class, ask).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        checker.onRequestPermissionsResult(123, new String[0], new int[0]); // the request was cancelled
        assertTrue(checker.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        checker = Robolectric.buildActivity(PermissionCheckerActivity.class, ask).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Only when all three are granted does a start appear, and it is for ScanActivity.
        checker.onRequestPermissionsResult(123, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(checker.isFinishing());
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
