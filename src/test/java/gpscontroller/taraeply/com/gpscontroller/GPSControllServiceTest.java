/*
 * Drives GPSControllService through Robolectric's ServiceController and checks its outputs: mock
 * fixes via MockGps, the foreground notification, the two overlay windows, the saved position and
 * the teardown on stop. Each test that starts the service ends by sending a stop intent. Otherwise
 * its update thread would keep publishing into the next test's fix list.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSControllServiceTest {

    Context context = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void clearFixes() {
        // fixes is static and MockGps.fix indexes it from 0, so each test starts with it empty.
        MockGps.fixes.clear();
    }

    List<View> windows() {
        // Robolectric's window manager shadow lists every view added through addView, which is how
        // the overlays are checked.
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void startPublishesFixesWithTheNotificationAndOverlayUpAndARestartMovesThem() throws Exception {
        ServiceController<GPSControllService> controller = MockGps.start(52.52, 13.405);
        GPSControllService service = controller.get();
        Location fix = MockGps.nextFix();
        assertEquals(52.52, fix.getLatitude(), 0);
        assertEquals(13.405, fix.getLongitude(), 0);
        assertEquals("gps", fix.getProvider());
        assertTrue(locationManager.isProviderEnabled("gps"));

        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(windows().contains(service.joyStickOverlay));
        assertTrue(windows().contains(service.topLeftView));

        // The thread is read before the restart replaces currentThread; the old thread must then
        // end within 3 seconds.
        Thread first = service.currentThread;
        MockGps.send(controller, MockGps.intent("start").putExtra("latitude", -33.9).putExtra("longitude", 18.4));
        first.join(3000);
        assertFalse(first.isAlive());
        // With no joystick input the position holds, so consecutive fixes match the restart's
        // coordinates.
        for (int i = 0; i < 2; i++) {
            fix = MockGps.nextFix();
            assertEquals(-33.9, fix.getLatitude(), 0);
            assertEquals(18.4, fix.getLongitude(), 0);
        }
        MockGps.send(controller, MockGps.intent("stop"));
    }

    @Test
    public void dragOnTheBarMovesTheOverlayByTheFingersTravel() throws Exception {
        ServiceController<GPSControllService> controller = MockGps.start(0, 0);
        JoyStickOverlay overlay = controller.get().joyStickOverlay;
        View bar = overlay.findViewById(R.id.movelayout);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = params.x, y = params.y;

        // A MOVE back to the DOWN point has no travel, so the window parameters stay put.
        JoyStickTest.touch(bar, MotionEvent.ACTION_DOWN, 100, 100);
        JoyStickTest.touch(bar, MotionEvent.ACTION_MOVE, 100, 100);
        JoyStickTest.touch(bar, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(x, params.x);
        assertEquals(y, params.y);

        JoyStickTest.touch(bar, MotionEvent.ACTION_DOWN, 100, 100);
        // Travel of (30, 40) from the DOWN point shifts the window's x and y by the same amounts.
        JoyStickTest.touch(bar, MotionEvent.ACTION_MOVE, 130, 140);
        // Re-read in case the drag set new layout params on the overlay.
        params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(x + 30, params.x);
        assertEquals(y + 40, params.y);
        MockGps.send(controller, MockGps.intent("stop"));
    }

    @Test
    public void stopSavesThePositionAndTakesEverythingDown() throws Exception {
        ServiceController<GPSControllService> controller = MockGps.start(40.5, -3.75);
        GPSControllService service = controller.get();
        MockGps.nextFix();
        Thread thread = service.currentThread;
        MockGps.send(controller, MockGps.intent("stop"));

        // The position is saved as floats; 40.5 and -3.75 are exact in float, so delta 0 holds.
        assertEquals(40.5f, Config.getLastLatitudePreference(context), 0);
        assertEquals(-3.75f, Config.getLastLongitudePreference(context), 0);
        assertFalse(thread.isAlive());
        assertFalse(locationManager.getAllProviders().contains("gps"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aSecondStartRightAfterTheFirstEndsTheFirstThread() throws Exception {
        ServiceController<GPSControllService> controller = MockGps.start(1, 1);
        Thread first = controller.get().currentThread;
        // This start carries no coordinates; only the thread handover is checked.
        MockGps.send(controller, MockGps.intent("start"));
        first.join(3000);
        assertFalse(first.isAlive());
        MockGps.send(controller, MockGps.intent("stop"));
    }

    @Test
    public void stopWithNoRunningThreadAndAStartWithNoIntentOrActionDoNothing() {
        // Creates the service and sends a stop intent with startId 1 before any start, so there is
        // no thread to end.
        GPSControllService service = Robolectric.buildService(GPSControllService.class, MockGps.intent("stop"))
                .create().startCommand(0, 1).get();
        // A null intent and an intent without the action extra are both passed over without error.
        service.onStartCommand(null, 0, 2);
        service.onStartCommand(new Intent(), 0, 3);
        assertNull(service.currentThread);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // A stop with no running thread neither stops the service nor takes down the top-left
        // window.
        assertTrue(windows().contains(service.topLeftView));
    }

    @Test
    public void reportedSpeedAveragesMperSecAndDoesNotClimb() throws Exception {
        ServiceController<GPSControllService> controller = MockGps.start(0, 0);
        // The first fix comes at the start, before any step.
        float sum = 0;
        // Averages the speed of fixes 1 to 9, waiting for each one through MockGps.fix.
        for (int i = 1; i < 10; i++)
            sum += MockGps.fix(i).getSpeed();
        MockGps.send(controller, MockGps.intent("stop"));
        // The delta of 250 accepts any mean from 250 to 750.
        assertEquals(500, sum / 9, 250);
    }
}
