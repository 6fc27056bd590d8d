package com.hg.android.mg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the maker's cross-promotion service ("more games"): always available; showing it opens a
 * placeholder page in the browser. No counters are kept.
 */
public class MoreGames {
	/** Stand-in: the service's notification counters; nothing to update. */
	public static class Notifications {
		public static void updateCounters() {
		}
	}

	public static void init(Activity a) {
	}

	public static boolean isMoreGamesAvailable() {
		return true;
	}

	public static void displayMoreGames(Activity a, Object extra) {
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://moregames.example/")));
	}
}
