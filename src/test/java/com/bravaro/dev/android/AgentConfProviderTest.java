package com.bravaro.dev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.bravaro.dev.android.zconf.AgentConfProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agentconf provider answers the app itself and the installer, nobody else. */
@RunWith(RobolectricTestRunner.class)
public class AgentConfProviderTest {
    private static final Uri URI = Uri.parse("content://com.bravaro.dev.android.zconf.AgentConfProvider/agentconf");

    @Test
    public void answersTheAppWithOneRowAndRefusesOthers() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(app);
        Preference.getInstance().setTokenCUnique("t4-token", "t4-org");
        AgentConfProvider provider = Robolectric.setupContentProvider(AgentConfProvider.class);

        shadowOf(provider).setCallingPackage("com.example.other");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> app.getContentResolver().query(URI, null, null, null, null));
        assertEquals("Not allowed", e.getMessage());

        shadowOf(provider).setCallingPackage(app.getPackageName());
        try (Cursor c = app.getContentResolver().query(URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(Preference.getInstance().getUSN(), c.getString(c.getColumnIndexOrThrow("usn")));
            assertEquals("t4-token", c.getString(c.getColumnIndexOrThrow("authkey")));
            assertEquals("8.4.1", c.getString(c.getColumnIndexOrThrow("buildversion")));
        }
        // no activity is alive: the query, the watchdog's liveness check, starts the app
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
