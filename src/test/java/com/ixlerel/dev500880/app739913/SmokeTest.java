package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loads() {
        assertEquals("Sounds", RuntimeEnvironment.getApplication().getString(R.string.Audioplayer_1589476719_1caee1be89_activity_title));
    }
}
