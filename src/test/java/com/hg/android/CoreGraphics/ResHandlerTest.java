/*
 * Checks under Robolectric that ResHandler, set up with the application's context and package
 * name, returns 0 for a name with no resource and a nonzero ID for a declared string.
 */
package com.hg.android.CoreGraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ResHandlerTest {
	@Test
	public void getResIDIsZeroOnlyForUnknownNames() {
		Context ctx = RuntimeEnvironment.getApplication();
		ResHandler.setup(ctx, ctx.getPackageName());
		assertEquals(0, ResHandler.getResID("no_such_resource", "raw"));
		assertNotEquals(0, ResHandler.getResID("T_APPNAME", "string"));
	}
}
