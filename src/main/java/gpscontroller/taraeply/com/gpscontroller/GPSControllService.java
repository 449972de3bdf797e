/*
 * Runs a worker thread that registers a test GPS provider and publishes a position to it about
 * once a second, plus a draggable joystick overlay that nudges that position. A "start" intent
 * seeds the position from extras, starts the thread and adds the overlay. Joystick events add
 * degree offsets through the synchronized setters, and each tick of the thread drains them with
 * GetLatitude/GetLongitude, which reset them to zero. A "stop" intent saves the last position to
 * Config and ends the thread. onDestroy then removes the overlay windows.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class GPSControllService extends Service {


    /**
     * Pending offsets in degrees, written on the UI thread by the joystick listener and consumed
     * by the worker thread on its next tick.
     */
    private static double move_latitude = 0;
    private static double move_longitude = 0;
    /**
     * Interval between published fixes, and also the divisor that turns the last step's metres
     * into metres per second.
     */
    private static long TIME_BETWEEN_UPDATES_MS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance.
     */
    public static GPSControllService instance = null;

    WindowManager windowManager;
    JoyStickOverlay joyStickOverlay;
    View topLeftView;
    /**
     * Drag state: the overlay's screen position and the overlay-minus-finger offset are both
     * captured at ACTION_DOWN, and moving records that the window has actually been dragged since
     * then.
     */
    float originalYPos,originalXPos,offsetX, offsetY;
    boolean moving;

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;


        if (windowManager == null) {
            windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        }

        // Zero-sized view used to find the screen offset of overlay windows
        topLeftView = new View(this);
        // A 0x0 window at gravity top-left, x=0, y=0. Its location on screen is the shift between
        // window coordinates and screen coordinates, for example the height of a status bar, and
        // ACTION_MOVE subtracts that shift.
        WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        topLeftParams.gravity = Gravity.LEFT | Gravity.TOP;
        topLeftParams.x = 0;
        topLeftParams.y = 0;
        topLeftParams.width = 0;
        topLeftParams.height = 0;
        windowManager.addView(topLeftView, topLeftParams);

    }

    /**
     * The running worker thread, or null. It is written by onStartCommand and also by the thread
     * itself when it ends.
     */
    UpdateGPSThread currentThread = null;
    /**
     * run() holds this lock for the thread's whole life. A new thread is therefore built only
     * after the previous one has left its loop and removed the test provider, so adds and removes
     * of the provider never overlap.
     */
    private Object ThreadSyncObject = new Object();

    /**
     * Binding is not supported.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling startService(Intent), providing the arguments it supplied and a unique integer token representing the start request
     *
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an "action" extra, compared without regard to case. A sticky restart brings no
        // intent, and then, as with no action, nothing is done.
        String action = intent == null ? null : intent.getStringExtra("action");
        if("gpscontroller.taraeply.com.gpscontroller.start".equalsIgnoreCase(action))
        {
            // Running is cleared before the lock is taken. Otherwise the old thread would keep the
            // lock forever and the block below would never be entered. The wait here lasts about
            // one sleep interval.
            if(currentThread != null)
                currentThread.Running = false;

            synchronized (ThreadSyncObject) {
                currentThread = new UpdateGPSThread();
                // Missing extras default to 0, which starts the position at latitude 0, longitude
                // 0.
                currentThread.curLat = intent.getDoubleExtra("latitude", 0);
                currentThread.curLong = intent.getDoubleExtra("longitude", 0);
                // Speed only affects the reported speed field. The position itself moves only
                // through joystick offsets.
                currentThread.MperSec = 500;
                currentThread.randomizespeed = true;
                currentThread.start();

                // Adds the overlay only on the first start. Later starts reuse the window that
                // already exists.
                JoyStickControlView(true);
            }
        }

        // Stop is handled only while a thread exists, so stopSelf is called only then.
        if("gpscontroller.taraeply.com.gpscontroller.stop".equalsIgnoreCase(action))
        {
            if(currentThread != null) {
                // The saved position is narrowed to float, to match Config's storage type.
                Config.setLastLatitudePreference(this,(float)currentThread.curLat);
                Config.setLastLongitudePreference(this,(float)currentThread.curLong);
                currentThread.Running = false;
                // Interrupt cuts the one-second sleep short. The exception is caught in run(), and
                // the loop then sees Running is false and exits.
                currentThread.interrupt();
                currentThread = null;
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * Called from the worker thread's run(). It keeps the service in the foreground, with an
     * ongoing notification that opens MainActivity, while positions are being published. The id
     * 1337 is reused, so later calls replace the same notification.
     */
    public void createProgressNotification()
    {
        PendingIntent pendingIntent;
        Intent intent = new Intent(this, MainActivity.class);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_title))
                .setTicker(getString(R.string.notification_title));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(1337, notification);
    }

    public void removeProgressNotification()
    {
        // Passing true also removes the notification shown by createProgressNotification.
        stopForeground(true);
    }



    /**
     * Offsets add up, so several joystick events between ticks all take effect. For example, three
     * direction-1 events add 0.000015 degrees of latitude on the next tick.
     */
    public synchronized void SetLatitude(double _latitude)
    {
        move_latitude += _latitude;
    }

    public synchronized void SetLongitude(double _longitude)
    {
        move_longitude += _longitude;
    }

    /**
     * Read-and-reset under the same lock as the setters, so each offset is applied exactly once,
     * even if an event arrives mid-tick.
     */
    public synchronized double GetLatitude()
    {
        double temp =  move_latitude;
        move_latitude = 0;
        return temp;
    }

    public synchronized double GetLongitude()
    {
        double temp =  move_longitude;
        move_longitude = 0;
        return temp;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( instance == this )
        {
            instance = null;
        }
        // Removes both overlay windows, or topLeftView alone when no start made the joystick.
        JoyStickControlView(false);
    }

    /**
     * true builds the joystick overlay and adds it as a system-alert window if it is not already
     * shown. false removes both the joystick and the top-left marker window, and nulls them so a
     * later true can add the joystick again.
     */
    private void JoyStickControlView(boolean _setVisible)
    {
        if (_setVisible) {

            if (joyStickOverlay == null) {
                if (windowManager == null)
                    windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));

                if (joyStickOverlay == null) {
                    joyStickOverlay = new JoyStickOverlay(this);
                    joyStickOverlay.setListener(new JoyStickOverlay.OnJoyStickListener() {

                        // Directions 1..8 go clockwise, starting at up
                        @Override
                        public void onChange(int direction) {
                            // Each ACTION_DOWN or ACTION_MOVE event adds 0.000005 degrees per
                            // axis, about 0.56 m of latitude. Diagonals move both axes, and any
                            // other direction value adds nothing. The float literal is widened to
                            // double, so the step is not exactly 5e-6.
                            if (direction == 1) {
                                SetLatitude(0.000005f);
                            } else if (direction == 2) {
                                SetLatitude(0.000005f);
                                SetLongitude(0.000005f);
                            } else if (direction == 3) {
                                SetLongitude(0.000005f);
                            } else if (direction == 4) {
                                SetLatitude(-0.000005f);
                                SetLongitude(0.000005f);
                            } else if (direction == 5) {
                                SetLatitude(-0.000005f);
                            } else if (direction == 6) {
                                SetLatitude(-0.000005f);
                                SetLongitude(-0.000005f);
                            } else if (direction == 7) {
                                SetLongitude(-0.000005f);
                            } else if (direction == 8) {
                                SetLatitude(0.000005f);
                                SetLongitude(-0.000005f);
                            }
                        }

                        @Override
                        public void onMoveChange(View v, MotionEvent event) {
                            Log.i("TAG", "MOVE LAYOUT TOUCH "+event.getAction());
                            // Example: overlay at screen (100,200), touch at raw (130,260), which
                            // gives offset (-30,-60). A move to (180,300) then gives newX=150,
                            // newY=240. With the top-left marker at (0,24), the layout y becomes
                            // 216.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                final float x = event.getRawX();
                                final float y = event.getRawY();

                                Log.i("TAG", "MOVE LAYOUT TOUCH X=" + x + " Y=" + y );

                                moving = false;

                                int[] location = new int[2];

                                joyStickOverlay.getLocationOnScreen(location);

                                originalXPos = location[0];
                                originalYPos = location[1];

                                Log.i("TAG", "MOVE LAYOUT TOUCH originalXPos=" + x + " originalYPos=" + y );

                                offsetX = originalXPos - x;
                                offsetY = originalYPos - y;

                                Log.i("TAG", "MOVE LAYOUT TOUCH offsetX=" + x + " offsetY=" + y );

                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                int[] topLeftLocationOnScreen = new int[2];
                                topLeftView.getLocationOnScreen(topLeftLocationOnScreen);
                                Log.i("MOVE", "topLeftY=" + topLeftLocationOnScreen[1]);
                                Log.i("MOVE", "originalY=" + originalYPos);

                                final float x = event.getRawX();
                                final float y = event.getRawY();

                                WindowManager.LayoutParams params = (WindowManager.LayoutParams) joyStickOverlay.getLayoutParams();

                                int newX = (int) (offsetX + x);
                                int newY = (int) (offsetY + y);

                                // Before a drag has started, positions within 1 px of the start
                                // are ignored, so a plain tap does not shift the window.
                                if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                                    return ;
                                }

                                // Converts screen coordinates into the window layout's coordinates
                                // by removing the top-left marker's screen offset.
                                params.x = newX - (topLeftLocationOnScreen[0]);
                                params.y = newY - (topLeftLocationOnScreen[1]);

                                windowManager.updateViewLayout(joyStickOverlay, params);
                                moving = true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (moving) {
                                    return ;
                                }
                            }
                        }
                    });
                }

                // Initial layout position is x=50, y=50 from the top-start corner.
                // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
                WindowManager.LayoutParams windowViewLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        50,
                        50,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                windowViewLayoutParams.gravity = Gravity.START | Gravity.TOP;

                windowManager.addView(joyStickOverlay, windowViewLayoutParams);
                Log.i("JoyStickControlView", "ADD");
            }
        } else {
            // The null checks let this run safely from onDestroy, even when no start ever created
            // the joystick.
            if (windowManager != null && joyStickOverlay != null) {
                windowManager.removeView(joyStickOverlay);
                joyStickOverlay = null;
            }
            if (windowManager != null && topLeftView != null) {
                windowManager.removeView(topLeftView);
                topLeftView = null;
            }
            Log.i("JoyStickControlView", "REMOVE");

        }
    }

    /**
     * Fields are set by the service before start(). Running starts true, so a stop or a newer start
     * that comes before run() still ends the thread.
     */
    class UpdateGPSThread extends Thread {
        public volatile boolean Running = true;

        public double MperSec;
        public boolean randomizespeed;

        public double curLat;
        public double curLong;

        ArrayList<GeoPoint> locations = new ArrayList<>();

        private long startTime;
        private double lastMetersTravelled = 0;
        private double lastStepMeters = 0;

        private float curBearing;


        /**
         * Publishes the current position through a mock GPS provider once per interval until stopped.
         */
        public void run() {
            // The lock is held until the thread finishes, which is what the ordering described at
            // ThreadSyncObject relies on.
            synchronized (GPSControllService.this.ThreadSyncObject) {

                Log.i("MockGPSService", "Starting UpdateGPSThread");

                GPSControllService.this.createProgressNotification();

                final LocationManager locationManager = (LocationManager) GPSControllService.this.getSystemService(Context.LOCATION_SERVICE);

                // Replaces the real GPS provider with a test provider that reports speed and
                // bearing. Android allows this only when the app may provide mock locations.
                locationManager.addTestProvider(LocationManager.GPS_PROVIDER,
                        false, // requiresNetwork,
                        false, // requiresSatellite,
                        false, // requiresCell,
                        false, // hasMonetaryCost,
                        false, // supportsAltitude,
                        true, // supportsSpeed,
                        true, // supportsBearing,
                        1, // powerRequirement,
                        1); // accuracy);

                locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

                // Base time for the distance used in the speed calculation.
                startTime = System.currentTimeMillis();

                while (Running) {
                    calcCurrentPosition();

                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setTime(System.currentTimeMillis());

                    loc.setLatitude(curLat);
                    loc.setLongitude(curLong);
                    loc.setBearing(curBearing);
                    // Speed is the metres of the last step per second, which changes only when
                    // randomizespeed is true.
                    loc.setSpeed((float)(lastStepMeters * 1000 / TIME_BETWEEN_UPDATES_MS));
                    loc.setAltitude(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // An elapsed-realtime timestamp is set along with the wall time so the
                        // location counts as complete on newer APIs.
                        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    loc.setAccuracy(1);

                    locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);

                    try {
                        Thread.sleep(TIME_BETWEEN_UPDATES_MS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The test provider is removed after the loop, so the next thread can register it
                // again.
                locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);

                GPSControllService.this.removeProgressNotification();

                // stop may already have set the field to null. The comparison leaves the field
                // alone if it has been changed to point at another thread.
                if (GPSControllService.this.currentThread == this) {
                    GPSControllService.this.currentThread = null;
                }
                Log.i("MockGPSService", "Ending UpdateGPSThread");
            }
        }

        private void calcCurrentPosition() {
            long millisecondsPassed = System.currentTimeMillis() - startTime;
            // Distance expected at the fixed speed. For example, 2500 ms at 500 m/s gives 1250 m.
            double metersTravelled = (double) millisecondsPassed / 1000 * MperSec;

            if( randomizespeed )
            {
                double diff = metersTravelled - lastMetersTravelled;

                // Each step is the expected gain scaled by a random factor in [0, 2), so the
                // average stays near MperSec. For example, with lastMetersTravelled at 0 and 500 m
                // expected, the step falls between 0 and 1000 m, and it becomes the reported speed
                // in m/s.
                metersTravelled = lastMetersTravelled + (diff * Math.random() * 2.0 );
                lastStepMeters = metersTravelled - lastMetersTravelled;
                lastMetersTravelled = metersTravelled;
            }

            // Drains the joystick offsets gathered since the last tick.
            double updateLat = GPSControllService.this.GetLatitude();
            double updateLong = GPSControllService.this.GetLongitude();

            curLat += updateLat;
            curLong += updateLong;
        }
    }
}
