package com.ixletra.os;

import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start, not a test (the test run leaves it out): the account server stand-in on the
 * ixletra.api port, MainActivity under Robolectric, and the texts that its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Process server = AccountStub.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Past the splash and its 12 second safety timer.
            ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
            System.out.println("\n--- screen ---\n" + Ui.texts(a.getWindow().getDecorView()));
        } finally {
            server.destroy();
        }
    }
}
