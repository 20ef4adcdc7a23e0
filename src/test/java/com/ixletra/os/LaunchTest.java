/*
 * Checks that a new MainActivity shows the splash logo: the first ImageView in its window must
 * come from splash_logo and be visible.
 */
package com.ixletra.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsWithSplashLogo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView logo = Ui.find(a.getWindow().getDecorView(), ImageView.class);
        // Compares the resource the drawable was created from, not its pixels.
        assertEquals(R.drawable.splash_logo, Shadows.shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(logo.isShown());
    }
}
