package com.ixletra.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void pagePlaybackShowsNotificationAndControlsReachPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = EntryTest.web(a);
        Object js = Shadows.shadowOf(web).getJavascriptInterface("IxleTraAndroid");
        js.getClass().getMethod("setPlaybackState", String.class, String.class, boolean.class, boolean.class)
            .invoke(js, "Night FM", "DJ Ray", true, true);
        ShadowLooper.idleMainLooper();

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Night FM", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("DJ Ray", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals("Pause", n.actions[1].title);

        n.actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(web).getLastEvaluatedJavascript()
            .contains("__ixletraRadioControl('next')"));

        js.getClass().getMethod("setPlaybackState", String.class, String.class, boolean.class, boolean.class)
            .invoke(js, "Night FM", "DJ Ray", false, false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
    }
}
