package com.renlaria.digiformsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the activity the manifest names as launcher, as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void startShowsBothButtons() throws Exception {
        Activity activity = launch();
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("Create Scan", ((Button) activity.findViewById(R.id.btnCreateScan)).getText().toString());
        assertEquals("Close", ((Button) activity.findViewById(R.id.btncls)).getText().toString());
    }
}
