/*
 * Starts the launch activity on a fresh install and checks that the first activity it starts is
 * the introduction.
 */
package nz.co.norrivio.paymypark.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import nz.co.norrivio.paymypark.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {
    @Test
    public void firstRunGoesToTheIntroduction() {
        Activity launch = Robolectric.buildActivity(DynamicLaunchActivity.class).setup().get();
        // The next activity may start after setup returns, so wait until one is queued before
        // taking it.
        waitUntil(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    }
}
