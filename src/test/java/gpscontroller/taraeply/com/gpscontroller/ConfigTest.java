/*
 * Checks that each Config preference gives its default on a fresh app and then returns exactly
 * what its setter stored.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void gettersGiveDefaultsThenWhatTheSettersStored() {
        Context context = RuntimeEnvironment.getApplication();
        // Passing needs empty preferences at the start; Robolectric gives each test a fresh
        // application.
        assertFalse(Config.getShowSettingDialogPreference(context));
        assertEquals(0, Config.getADStartDatePreference(context));
        assertEquals(0f, Config.getLastLatitudePreference(context), 0);
        assertEquals(0f, Config.getLastLongitudePreference(context), 0);

        Config.setShowSettingDialogPreference(context, true);
        // This value is beyond int range, so it checks that the date is kept as a full long.
        Config.setADStartDatePreference(context, 1786000000000L);
        // Both are stored as floats and compared with delta 0, so they must round-trip bit for
        // bit.
        Config.setLastLatitudePreference(context, 52.52f);
        Config.setLastLongitudePreference(context, -13.405f);

        assertTrue(Config.getShowSettingDialogPreference(context));
        assertEquals(1786000000000L, Config.getADStartDatePreference(context));
        assertEquals(52.52f, Config.getLastLatitudePreference(context), 0);
        assertEquals(-13.405f, Config.getLastLongitudePreference(context), 0);
    }
}
