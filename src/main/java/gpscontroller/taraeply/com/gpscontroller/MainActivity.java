/*
 * Fills two fields from the last saved position. Start and Stop each send an explicit intent to
 * GPSControllService, with the action carried in an "action" extra, so both buttons reach the
 * service through startService.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Launcher screen: starts the mock GPS at the typed position and stops it. The fields open on the
 * position that the service saved at its last stop.
 */
public class MainActivity extends Activity {

    EditText latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        // The saved values are floats, so the fields open on their float text, which is 0.0 before
        // anything has been saved.
        latitude.setText(String.valueOf(Config.getLastLatitudePreference(this)));
        longitude.setText(String.valueOf(Config.getLastLongitudePreference(this)));

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = serviceIntent("gpscontroller.taraeply.com.gpscontroller.start");
                // An empty field sends no extra, so the service falls back to 0.
                if (latitude.length() > 0)
                    intent.putExtra("latitude", Double.parseDouble(latitude.getText().toString()));
                if (longitude.length() > 0)
                    intent.putExtra("longitude", Double.parseDouble(longitude.getText().toString()));
                startService(intent);
            }
        });

        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop also goes through startService; the service handles it in onStartCommand
                // and stops itself there.
                startService(serviceIntent("gpscontroller.taraeply.com.gpscontroller.stop"));
            }
        });
    }

    private Intent serviceIntent(String action) {
        // The action travels as an extra rather than as the intent's own action; MockGps.intent
        // builds the same intent.
        return new Intent(this, GPSControllService.class).putExtra("action", action);
    }
}
