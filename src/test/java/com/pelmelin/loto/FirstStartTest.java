package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void withoutTokenMainHandsOverToSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
    }
}
