package com.hg.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.util.Xml;

/**
 * The Foundation-like base types of the engine: the root object, the copy marker and a dictionary
 * that reads XML property lists.
 */
public class CoreTypes {

	/**
	 * Marker for objects that can be copied. The copy is filled by the non-public copy(Object zone)
	 * of NSObject.
	 */
	public interface NSCopying {

		Object copy();

	}

	/**
	 * Root of the engine's objects. Constructors never call init(); callers create an object with
	 * new and then call init() themselves.
	 */
	public static class NSObject {

		public void init() {
		}

		/** A manual tear-down hook; subclasses chain to super. */
		public void dealloc() {
		}

		/** A new instance of the runtime class, filled from this one by copy(Object zone). */
		public Object copy() {
			try {
				NSObject o = getClass().getDeclaredConstructor().newInstance();
				o.copy(this);
				return o;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("cannot copy " + getClass().getName(), e);
			}
		}

		/** Copies the state of zone, an object of the same class, into this object. */
		protected void copy(Object zone) {
		}

	}

	/**
	 * A mutable dictionary with String keys. Property lists read into it hold NSDictionary for
	 * dict, ArrayList for array, String, Integer, Float and Boolean. Keys keep their file order.
	 */
	public static class NSDictionary {

		private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		/** The key comes first. */
		public void setObject(String key, Object value) {
			map.put(key, value);
		}

		/** null for a missing key. */
		public Object objectForKey(String key) {
			return map.get(key);
		}

		public Set<String> getKeys() {
			return map.keySet();
		}

		public int getIntValue(String key) {
			return (int) getFloatValue(key);
		}

		public float getFloatValue(String key) {
			Object o = map.get(key);
			if (o instanceof Number)
				return ((Number) o).floatValue();
			if (o instanceof Boolean)
				return ((Boolean) o) ? 1 : 0;
			return Float.parseFloat(o.toString().trim());
		}

		public String getStringValue(String key) {
			Object o = map.get(key);
			return o == null ? null : o.toString();
		}

		/** Reads an XML property list from a raw resource. */
		public static NSDictionary dictionaryWithContentsOfFile(Context c, int rawResId) {
			return read(c.getResources().openRawResource(rawResId), "raw resource " + rawResId);
		}

		/** Reads an XML property list from an asset path (sprite-sheet atlases). */
		public static NSDictionary dictionaryWithContentsOfFile(Context c, String assetPath) {
			try {
				return read(c.getAssets().open(assetPath), assetPath);
			} catch (IOException e) {
				throw new RuntimeException("cannot open " + assetPath, e);
			}
		}

		private static NSDictionary read(InputStream in, String what) {
			try {
				try {
					XmlPullParser p = Xml.newPullParser();
					p.setInput(in, null);
					// The root dict inside <plist>.
					while (p.next() != XmlPullParser.START_TAG || !p.getName().equals("dict")) {
						if (p.getEventType() == XmlPullParser.END_DOCUMENT)
							throw new RuntimeException("no dict in " + what);
					}
					return (NSDictionary) readValue(p);
				} finally {
					in.close();
				}
			} catch (XmlPullParserException | IOException e) {
				throw new RuntimeException("cannot read " + what, e);
			}
		}

		/** Reads the value whose start tag is the current event, up to and including its end tag. */
		private static Object readValue(XmlPullParser p) throws XmlPullParserException, IOException {
			String tag = p.getName();
			switch (tag) {
			case "dict": {
				NSDictionary d = new NSDictionary();
				String key = null;
				while (nextTag(p) == XmlPullParser.START_TAG) {
					if (p.getName().equals("key"))
						key = p.nextText();
					else
						d.setObject(key, readValue(p));
				}
				return d;
			}
			case "array": {
				ArrayList<Object> a = new ArrayList<Object>();
				while (nextTag(p) == XmlPullParser.START_TAG)
					a.add(readValue(p));
				return a;
			}
			case "true":
			case "false":
				nextTag(p);
				return tag.equals("true");
			case "integer":
				return Integer.valueOf(p.nextText().trim());
			case "real":
				return Float.valueOf(p.nextText().trim());
			default: // string, date, data: kept as text
				return p.nextText();
			}
		}

		/** Skips text and comments; returns START_TAG or END_TAG. */
		private static int nextTag(XmlPullParser p) throws XmlPullParserException, IOException {
			int e;
			do {
				e = p.next();
			} while (e != XmlPullParser.START_TAG && e != XmlPullParser.END_TAG);
			return e;
		}

	}

}
