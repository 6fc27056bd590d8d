/*
 * Plain colour holders: ccColor3B keeps red, green and blue, ccColor4B adds alpha, and ccc3 builds
 * a ccColor3B.
 */
package com.hg.android.cocos2d;

/**
 * Colour types.
 */
public class CCTypes {

	public static class ccColor3B {

		/**
		 * Public and mutable; no range is checked here.
		 */
		public int r, g, b;

		public ccColor3B(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}

	}

	public static class ccColor4B {

		public int r, g, b, a;

		public ccColor4B(int r, int g, int b, int a) {
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
		}

	}

	public static ccColor3B ccc3(int r, int g, int b) {
		return new ccColor3B(r, g, b);
	}

}
