package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appLabelComesFromResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Lagu Kumpulan Nostalgia", app.getString(R.string.app_name));
    }
}
