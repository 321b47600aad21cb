package com.galroro;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTestBase {

    @Test
    public void splashShowsTourThenLoginReachesMainAndFirstScreen() throws Exception {
        SplashActivity splash = startSplash();
        assertNotNull(splash.findViewById(R.id.tour_login));

        splash.findViewById(R.id.tour_login).performClick();
        idle();
        ((EditText) splash.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) splash.findViewById(R.id.password)).setText("anna1234");
        splash.findViewById(R.id.login).performClick();

        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Intent first = waitForStarted(startActivity(MainActivity.class, main));
        assertEquals(FaceplayActivity.class.getName(), first.getComponent().getClassName());
        FaceplayActivity faceplay = startActivity(FaceplayActivity.class, first);
        waitFor(() -> hasText(faceplay.getWindow().getDecorView(), "Ben")
                || hasText(faceplay.getWindow().getDecorView(), "Clara")
                || hasText(faceplay.getWindow().getDecorView(), "David"));
    }
}
