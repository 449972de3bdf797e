/*
 * Drives MainActivity as a user would: launch it through the package's launch intent, type a
 * position, tap Start and Stop, then check the first fix and that a relaunch shows the saved
 * position. Robolectric only records started services rather than running them. Each recorded
 * intent is therefore taken with getNextStartedService and run on a service built here.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as Android's launcher does. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Types a position, taps Start, returns the first fix, taps Stop. */
    Location startAndStop(MainActivity activity, String latitude, String longitude) throws Exception {
        activity.latitude.setText(latitude);
        activity.longitude.setText(longitude);
        activity.findViewById(R.id.start).performClick();
        // The Start click's intent is only recorded, so the service is built from it here.
        ServiceController<GPSControllService> service = Robolectric.buildService(GPSControllService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location fix = MockGps.nextFix();
        activity.findViewById(R.id.stop).performClick();
        // The Stop click's intent goes to the same service, which saves the position and is then
        // destroyed.
        MockGps.send(service, shadowOf(app).getNextStartedService());
        return fix;
    }

    @Test
    public void startRunsTheMockGpsAtTheTypedPositionAndStopSavesIt() throws Exception {
        MockGps.fixes.clear();
        Location fix = startAndStop(launch(), "48.8584", "-2.2945");
        assertEquals(48.8584, fix.getLatitude(), 0);
        assertEquals(-2.2945, fix.getLongitude(), 0);

        MainActivity next = launch();
        // Compared as floats because the saved value is a float.
        assertEquals(48.8584f, Float.parseFloat(next.latitude.getText().toString()), 0);
        assertEquals(-2.2945f, Float.parseFloat(next.longitude.getText().toString()), 0);

        // The saved float reads back as "48.8584". The empty longitude field sends no extra, so
        // the fix has longitude 0.
        fix = startAndStop(next, next.latitude.getText().toString(), "");
        assertEquals(48.8584, fix.getLatitude(), 0);
        assertEquals(0, fix.getLongitude(), 0);
    }
}
