package com.hg.android.CoreGraphics;

/**
 * Points and sizes in points (director coordinates: origin bottom-left, y up).
 */
public class CGGeometry {

	/** A mutable point. */
	public static class CGPoint {

		public float x, y;

		public CGPoint() {
		}

		public CGPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/** Copies the values of other. */
		public void set(CGPoint other) {
			x = other.x;
			y = other.y;
		}

		public String toString() {
			return "{" + x + ", " + y + "}";
		}

	}

	public static class CGSize {

		public float width, height;

		public CGSize() {
		}

		public CGSize(float width, float height) {
			this.width = width;
			this.height = height;
		}

		public String toString() {
			return "{" + width + ", " + height + "}";
		}

	}

	/** Shared and mutable: nodes copy it rather than keep it. */
	public static final CGPoint CGPointZero = new CGPoint();

	public static CGPoint CGPointMake(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGSize CGSizeMake(float w, float h) {
		return new CGSize(w, h);
	}

}
