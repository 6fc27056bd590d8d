/*
 * Measures a string for layout: the factory stores maxWidth, typeface and size, then setString
 * splits the text at newlines, wraps words greedily when maxWidth is positive, and sets the
 * content size from the resulting lines.
 */
package com.hg.dynamitefishing.extra;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCTypes.ccColor3B;

import java.util.ArrayList;

/**
 * A text label: its text, typeface, size and colour. Its content size is the text's measured size (lines wrapped
 * at maxWidth when one is given). Nothing is drawn.
 */
public class CCLabel extends CCNode {
	private String string;
	private Typeface typeface;
	private int fontSize;
	private float maxWidth;
	private ccColor3B color = new ccColor3B(255, 255, 255);

	public static CCLabel labelWithString(String text, float maxWidth, Paint.Align align, Typeface tf, int size) {
		CCLabel label = new CCLabel();
		label.maxWidth = maxWidth;
		label.typeface = tf;
		label.fontSize = size;
		label.init();
		label.setString(text);
		return label;
	}

	public static CCLabel labelWithString(String text, Typeface tf, int size) {
		return labelWithString(text, 0, Paint.Align.LEFT, tf, size);
	}

	public void setString(String text) {
		string = text;
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		ArrayList<String> lines = new ArrayList<String>();
		// The limit -1 keeps trailing empty paragraphs, so text ending in a newline gives an extra
		// empty line.
		for (String paragraph : text.split("\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String next = line.length() == 0 ? word : line + " " + word;
				// A word starts a new line only if the current line already has text, so a single
				// word wider than maxWidth stays unbroken on its own line.
				if (maxWidth > 0 && line.length() > 0 && paint.measureText(next) > maxWidth) {
					lines.add(line);
					line = word;
				} else {
					line = next;
				}
			}
			lines.add(line);
		}
		float width = 0;
		for (String line : lines) width = Math.max(width, paint.measureText(line));
		// A positive maxWidth fixes the width regardless of the lines; height is line count times
		// font spacing, e.g. three lines at spacing 20 give 60.
		setContentSize(CGGeometry.CGSizeMake(maxWidth > 0 ? maxWidth : width, lines.size() * paint.getFontSpacing()));
	}

	public String string() {
		return string;
	}

	public void setColor(ccColor3B color) {
		this.color = color;
	}

	public void setColor(int r, int g, int b) {
		setColor(new ccColor3B(r, g, b));
	}
}
