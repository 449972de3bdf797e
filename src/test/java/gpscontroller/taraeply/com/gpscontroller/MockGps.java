/*
 * Shadows LocationManager so the service's test-provider calls can be observed. Each published fix
 * lands in a static list that tests wait on, and enabling or removing the provider updates the
 * shadow's provider state. The static helpers build the service with a start intent, feed it later
 * intents, and wait for fixes for up to 3 seconds.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * LocationManager's shadow for the tests: under Robolectric the test provider calls reach no
 * provider, so this records each published fix and keeps the provider's enabled state.
 */
@Implements(LocationManager.class)
public class MockGps extends ShadowLocationManager {
    /**
     * The service's update thread writes this list and the test thread reads it, hence a
     * copy-on-write list. It is static so tests can reach it without the shadow instance.
     */
    static final List<Location> fixes = new CopyOnWriteArrayList<>();

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(provider);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        fixes.add(location);
    }

    /** Waits until fix n (from 0) has been published, and returns it. */
    static Location fix(int n) throws InterruptedException {
        // Polls every 10 ms for at most 300 rounds (3 seconds). If fix n still has not arrived,
        // fixes.get throws IndexOutOfBoundsException.
        for (int i = 0; i < 300 && fixes.size() <= n; i++)
            Thread.sleep(10);
        return fixes.get(n);
    }

    static Location nextFix() throws InterruptedException {
        // Asks for the index just past the recorded fixes, so it waits for a fix published after
        // this call.
        return fix(fixes.size());
    }

    static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), GPSControllService.class)
                .putExtra("action", "gpscontroller.taraeply.com.gpscontroller." + action);
    }

    static ServiceController<GPSControllService> start(double latitude, double longitude) {
        return Robolectric.buildService(GPSControllService.class,
                intent("start").putExtra("latitude", latitude).putExtra("longitude", longitude))
                .create().startCommand(0, 1);
    }

    /** Hands an intent to the running service; a service that stops itself is then destroyed, as Android does. */
    static void send(ServiceController<GPSControllService> controller, Intent intent) throws InterruptedException {
        // Read before the command, which can change currentThread, so the join below waits on the
        // thread that was running.
        Thread thread = controller.get().currentThread;
        controller.withIntent(intent).startCommand(0, 2);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            thread.join(3000);
            controller.destroy();
        }
    }
}
