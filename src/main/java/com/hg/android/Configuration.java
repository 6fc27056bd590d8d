package com.hg.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import android.content.Context;

/**
 * The features this build ships with, read from the asset configuration.txt: one "name=value" a line,
 * lines starting with # are comments. A feature that is not listed is switched off.
 */
public class Configuration {
	static final HashMap<String, String> features = new HashMap<String, String>();

	public static void init(Context ctx) {
		features.clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open("configuration.txt"), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("#") || eq < 0)
						continue;
					features.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("configuration.txt", e);
		}
	}

	/** The feature's value, null when the feature is off. */
	public static String getFeature(String name) {
		return features.get(name);
	}
}
