/*
 * Tests JoyStick in two ways. Through the running service, presses on the pad must move the
 * published fixes. Directly on a JoyStickOverlay's JoyStick, the test checks the eight sectors,
 * the dead zone, the stick's clamping and the stick's removal on UP.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JoyStickTest {

    static void touch(View pad, int action, double x, double y) {
        // Event time, down time and meta state are all 0; dispatchTouchEvent runs the view's touch
        // handling just as a real touch would.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** Presses the pad once, between two fixes, and returns how the next fix moved. */
    static double[] press(View pad, float x, float y) throws InterruptedException {
        Location before = MockGps.nextFix();
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_UP, x, y);
        Location after = MockGps.nextFix();
        return new double[] {after.getLatitude() - before.getLatitude(), after.getLongitude() - before.getLongitude()};
    }

    @Test
    public void pressesOnThePadSteerThePublishedPosition() throws Exception {
        MockGps.fixes.clear();
        ServiceController<GPSControllService> controller = MockGps.start(10, 20);
        View pad = controller.get().joyStickOverlay.findViewById(R.id.layout_joystick);

        // The pad's centre is (250, 250), so (250, 100) is 150 pixels straight up. That is
        // direction 1, which gives one step of 0.000005 degrees north and none east.
        double[] up = press(pad, 250, 100);
        assertEquals(0.000005f, up[0], 1e-12);
        assertEquals(0, up[1], 0);
        double[] right = press(pad, 400, 250);
        assertEquals(0, right[0], 0);
        assertEquals(0.000005f, right[1], 1e-12);
        // (270, 270) is about 28 pixels from the centre, inside the dead zone, so the fix does not
        // move.
        double[] centre = press(pad, 270, 270);
        assertEquals(0, centre[0], 0);
        assertEquals(0, centre[1], 0);
        MockGps.send(controller, MockGps.intent("stop"));
    }

    @Test
    public void directionIsTheEighthOfTheCircleAroundTheFingerAndTheStickStaysInThePad() {
        JoyStickOverlay overlay = new JoyStickOverlay(RuntimeEnvironment.getApplication());
        JoyStick js = overlay.js;
        ViewGroup pad = overlay.Joystick_Layout;
        for (int direction = 1; direction <= 8; direction++) {
            for (int off = -20; off <= 20; off += 20) {
                // Each direction is tried at its centre and 20° either side, all inside its ±22.5°
                // sector. The formulas x = 250 + 200 sin and y = 250 - 200 cos place the finger
                // clockwise from up on a 200-pixel circle.
                double angle = Math.toRadians((direction - 1) * 45 + off);
                js.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                        (float) (250 + 200 * Math.sin(angle)), (float) (250 - 200 * Math.cos(angle)), 0));
                assertEquals("angle " + Math.toDegrees(angle), direction, js.get8Direction());
            }
        }
        // (30, -20) from the centre is about 36 pixels away, inside the dead zone, so a DOWN there
        // gives 0.
        js.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 280, 230, 0));
        assertEquals(0, js.get8Direction());

        js.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0));
        View stick = pad.getChildAt(0);
        // Each coordinate is the clamped centre minus half of the 150-pixel stick.
        assertEquals(90 - 75, stick.getX(), 0);
        assertEquals(410 - 75, stick.getY(), 0);
        js.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500, 0));
        assertEquals(0, js.get8Direction());
        assertEquals(0, pad.getChildCount());
    }
}
