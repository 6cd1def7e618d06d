/*
 * Checks that starting the application under Robolectric registers exactly five notification
 * channels, one per listed id suffix including the bare package name, each at IMPORTANCE_LOW.
 */
package com.landario.smartone.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtendApplicationTest {

    @Test
    public void startCreatesTheFiveLowChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ExtendApplication);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = nm.getNotificationChannels();
        assertEquals(5, channels.size());
        // The empty suffix stands for the channel whose id is the package name itself. A missing
        // id makes getNotificationChannel return null, so the importance check would fail with an
        // exception rather than an assertion.
        for (String id : new String[] {".LOGIN", ".CALL_REGISTER", ".BLE_DOOR", ".EMERGENCY", ""}) {
            NotificationChannel channel = nm.getNotificationChannel("com.landario.smartone" + id);
            assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        }
    }
}
