package com.hg.android.cocos2d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;

/**
 * A texture from an asset PNG. Rendering is a stand-in: nothing is uploaded, the texture keeps its
 * size (read from the PNG header) and the pixel format that was the default when it was created.
 */
public class CCTexture2D {

	public enum Texture2DPixelFormat {
		kTexture2DPixelFormat_RGBA8888, kTexture2DPixelFormat_RGBA4444
	}

	private static Texture2DPixelFormat defaultAlphaPixelFormat = Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888;
	private static final LinkedHashMap<String, CCTexture2D> cache = new LinkedHashMap<String, CCTexture2D>();

	private final String path;
	private final Texture2DPixelFormat pixelFormat;
	private CGSize size;

	private CCTexture2D(String path) {
		this.path = path;
		pixelFormat = defaultAlphaPixelFormat;
		load();
	}

	/** The format of the textures created from now on. */
	public static void setDefaultAlphaPixelFormat(Texture2DPixelFormat f) {
		defaultAlphaPixelFormat = f;
	}

	/** The texture of an asset PNG, created once and cached by path. */
	public static CCTexture2D textureWithFile(String assetPath) {
		CCTexture2D t = cache.get(assetPath);
		if (t == null) {
			t = new CCTexture2D(assetPath);
			cache.put(assetPath, t);
		}
		return t;
	}

	/** Reads the cached textures again (after a lost GL context). */
	static void reloadAllTextures() {
		for (CCTexture2D t : cache.values())
			t.load();
	}

	/** Width and height from the PNG's IHDR chunk (bytes 16 to 23). */
	private void load() {
		try {
			InputStream in = ResHandler.getContext().getAssets().open(path);
			try {
				DataInputStream d = new DataInputStream(in);
				d.skipBytes(16);
				int w = d.readInt(), h = d.readInt();
				size = new CGSize(w, h);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read texture " + path, e);
		}
	}

	public CGSize size() {
		return new CGSize(size.width, size.height);
	}

	public Texture2DPixelFormat pixelFormat() {
		return pixelFormat;
	}

}
