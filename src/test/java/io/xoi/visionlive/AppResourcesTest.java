package io.xoi.visionlive;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
	@Test
	public void appLoadsItsManifestAndResources() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("io.xoi.visionlive", app.getPackageName());
		assertEquals(app.getString(R.string.app_name), app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
	}
}
