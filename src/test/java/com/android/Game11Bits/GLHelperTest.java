/*
 * Checks GLHelper's lookups of app resources by name, the asset offset of an unknown file, and
 * that opening a URL waits for a game screen. A lookup takes a name and optionally a resource
 * type: the same value comes back as a string or as a number. A name that isn't there, or one
 * asked for under the wrong type, gives null or 0.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void resourcesByName() {
		assertEquals("http://localhost:8000/", GLHelper.getStringResource(app, "server_url"));
		assertEquals("http://localhost:8000/", GLHelper.getStringResource(app, "server_url", "string"));
		assertEquals(Harness.OBB_SIZE, GLHelper.getIntResource(app, "obb_size"));
		assertEquals(Harness.OBB_SIZE, GLHelper.getIntResource(app, "obb_size", "string"));

		assertNull(GLHelper.getStringResource(app, "missing"));
		// A name that exists, asked for under another type, counts as missing.
		assertNull(GLHelper.getStringResource(app, "obb_size", "array"));
		assertEquals(0, GLHelper.getIntResource(app, "missing"));
		assertEquals(0, GLHelper.getIntResource(app, "product_name"));
	}

	@Test
	public void aMissingAssetIsAtOffsetZero() {
		// Offsets are read from the resources set here, so this call has to come first.
		GLHelper.SetResources(app.getResources());

		assertEquals(0, GLHelper.GetResourceOffset("missing.dat"));
	}

	@Test
	public void openUrlWaitsForTheGameScreen() {
		// With no game activity set, openUrl starts nothing.
		GLHelper.setGameActivity(null);
		GLHelper.openUrl("http://example.org/");
		assertNull(shadowOf(app).getNextStartedActivity());

		// Setting up a GameActivity is enough for openUrl to start a view intent afterwards.
		Robolectric.buildActivity(GameActivity.class).setup();
		GLHelper.openUrl("http://example.org/");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.org/", opened.getDataString());
	}
}
