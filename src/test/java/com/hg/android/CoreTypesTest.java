/*
 * Feeds an inline plist to NSDictionary.dictionaryWithContentsOfFile through a Context whose
 * Resources return that text for any raw resource, then checks how each plist value kind maps to
 * Java values, including nesting, empty values and key order.
 */
package com.hg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.hg.android.CoreTypes.NSDictionary;

/** An XML property list with every value kind, read from a raw resource. */
@RunWith(RobolectricTestRunner.class)
public class CoreTypesTest {
	static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ " <key>levels</key><array><dict><key>0</key><dict>\n"
			+ "  <key>name</key><string>River</string> <!-- a comment -->\n"
			+ "  <key>size</key><integer>3</integer><key>waterColor</key><real>0.5</real>\n"
			+ "  <key>locked</key><true/><key>open</key><false/><key>empty</key><string></string>\n"
			+ " </dict></dict></array>\n"
			+ " <key>list</key><array><string>a</string><integer>-2</integer><array/></array>\n"
			+ "</dict></plist>\n";

	@Test
	public void readsEveryValueKind() {
		final Context app = RuntimeEnvironment.getApplication();
		// Every openRawResource call returns a fresh stream over the plist whatever the ID, so the
		// 1 passed below is arbitrary.
		final Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(PLIST.getBytes());
			}
		};
		// Wrapping the real application context swaps in only the stubbed Resources.
		Context c = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
		NSDictionary root = NSDictionary.dictionaryWithContentsOfFile(c, 1);
		// Keys come back in document order.
		assertEquals(Arrays.asList("levels", "list"), new ArrayList<String>(root.getKeys()));
		NSDictionary level = (NSDictionary) ((NSDictionary) ((ArrayList<?>) root.objectForKey("levels")).get(0)).objectForKey("0");
		assertEquals("River", level.getStringValue("name"));
		assertEquals(3, level.getIntValue("size"));
		assertEquals(0.5f, level.getFloatValue("waterColor"), 0);
		// A true element read as an int gives 1, while false stays a Boolean object.
		assertEquals(1, level.getIntValue("locked"));
		assertEquals(Boolean.FALSE, level.objectForKey("open"));
		assertEquals("", level.getStringValue("empty"));
		assertNull(level.objectForKey("missing"));
		// An integer in an array comes back as an Integer and an empty array as an empty list.
		assertEquals(Arrays.asList("a", -2, new ArrayList<Object>()), root.objectForKey("list"));
	}
}
