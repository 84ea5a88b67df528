package nz.co.norrivio.paymypark;

import static org.junit.Assert.assertNotNull;

import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        assertNotNull(Robolectric.buildActivity(DynamicLaunchActivity.class).setup().get());
    }
}
