package com.nordetra.android.mobilesz;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsScanning() {
		MyMainActivity a = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		assertEquals(a.getString(R.string.wifistatusscan), ((TextView) a.findViewById(R.id.netState)).getText().toString());
	}
}
