/*
 * Runs a text script against the game for manual exploration, not as an assertion test. It reads
 * the file named by the play.script property, applies an optional device line at the top, and
 * launches Main with native graphics. Each command line runs through a switch and is followed by a
 * dump of the state. The dump covers the scene, visible nodes with screen boxes, the loader and ad
 * views, the showing dialog and its views, the latest toast, and activities started since the last
 * dump. All output goes to one buffer printed at the end.
 */
package com.hg.dynamitefishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.Cocos2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The launcher: starts Main, runs the script named by -Dplay.script (one command a line) and prints the screen after
 * each command. Commands: wait SECONDS, tap X Y (screen points), key NAME (KeyEvent name without KEYCODE_),
 * menu ID (options-menu item), click ID / seek ID N / check ID (views of the showing dialog), pause, resume, dump,
 * tilt X Y Z (an accelerometer reading, m/s^2 in the device's axes), and, as the first line only, device xperia or
 * device tilt (a device with an accelerometer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	private Game game;
	/**
	 * Printed only after the whole script has run, so an exception from a command ends the run
	 * with nothing printed.
	 */
	private StringBuilder out = new StringBuilder();

	@Test
	public void play() throws Exception {
		List<String> script = Files.readAllLines(Paths.get(System.getProperty("play.script")));
		// The device line is recognised only as the first line and is removed so the loop does not
		// report it as unknown; both choices must act before Game.launch builds the activity.
		if (!script.isEmpty() && script.get(0).trim().equals("device xperia")) {
			ShadowBuild.setModel("R800i");
			RuntimeEnvironment.setQualifiers("+keysexposed-navexposed");
			script.remove(0);
		} else if (!script.isEmpty() && script.get(0).trim().equals("device tilt")) {
			Game.addAccelerometer();
			script.remove(0);
		}
		game = Game.launch();
		dump("start");
		for (String line : script) {
			// Blank lines and lines starting with # are skipped without a dump; the # test uses
			// the untrimmed line, so an indented # line reaches run and is reported as unknown.
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			run(line.trim().split("\\s+"));
			dump(line.trim());
		}
		System.out.print(out);
	}

	private void run(String[] c) throws Exception {
		// Arguments are parsed without checks: too few tokens or a bad number throws and ends the
		// run.
		switch (c[0]) {
		case "wait": game.frames(Float.parseFloat(c[1])); break;
		case "tap": game.tap(Float.parseFloat(c[1]), Float.parseFloat(c[2])); break;
		// For example "key BACK" becomes KEYCODE_BACK.
		case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + c[1])); break;
		// The ID is a field name of R.id found by reflection, for example "menu settings_sound"; a
		// disabled item is noted instead of failing the run.
		case "menu": if (!game.menu(R.id.class.getField(c[1]).getInt(null))) out.append("  (item disabled)\n"); break;
		// click and check do the same thing: a performClick on the dialog view, then a frame so
		// the game reacts.
		case "click": case "check": dialogView(c[1]).performClick(); game.frames(0.1f); break;
		case "seek": Game.seek((SeekBar) dialogView(c[1]), Integer.parseInt(c[2])); game.frames(0.1f); break;
		case "pause": game.controller.pause(); break;
		case "resume": game.controller.resume(); game.frames(0.1f); break;
		case "tilt": Game.tilt(Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3])); break;
		// Nothing to do here: the dump after every command already prints the state.
		case "dump": break;
		default: out.append("  unknown command\n");
		}
	}

	/** Keys go to the showing dialog, else to the activity. */
	private void key(int code) {
		// With a showing dialog the key goes to it, so BACK closes the dialog rather than reaching
		// the activity.
		Dialog d = dialog();
		if (d == null) {
			game.key(code);
			return;
		}
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		game.frames(0.1f);
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered, and only while it shows; an older dialog still on
		// screen is ignored.
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * The app's ids are tried first, then the platform's, such as android's button1 for an alert's
	 * positive button.
	 */
	private View dialogView(String name) throws Exception {
		int id;
		try {
			id = R.id.class.getField(name).getInt(null);
		} catch (NoSuchFieldException e) {
			id = android.R.id.class.getField(name).getInt(null);
		}
		return dialog().findViewById(id);
	}

	private void dump(String command) {
		out.append("> ").append(command).append('\n');
		out.append("scene ").append(CCDirector.sharedDirector().runningScene().getClass().getSimpleName())
				.append(CCDirector.sharedDirector().isPaused() ? " (paused)" : "").append('\n');
		for (CCNode n : Game.visibleNodes()) {
			String name = Game.name(n);
			// Menu items are marked by enabled state and colour layers by kind, and other nodes
			// only when they have a name; unnamed ones are skipped, though their children still
			// appear since visibleNodes already walked them.
			String kind = n instanceof CCMenuItem ? (((CCMenuItem) n).isEnabled() ? "item" : "item (disabled)")
					: n instanceof CCLayer.CCLayerColor ? "colour layer" : name == null ? null : "node";
			if (kind == null) continue;
			out.append("  ").append(kind).append(name == null ? "" : " \"" + shorten(name) + "\"").append(' ')
					.append(rect(n)).append('\n');
		}
		Main main = game.main;
		if (main.isFinishing()) out.append("  activity finishing\n");
		ViewGroup root = main.findViewById(R.id.rootView);
		// Reports the loader view and whether the ad views are visible; any visibility other than
		// VISIBLE prints as hidden.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof Cocos2D.LoaderView) out.append("  loader shown\n");
			if (v.getId() == R.id.ad || v.getId() == R.id.ad_background)
				out.append("  ").append(main.getResources().getResourceEntryName(v.getId()))
						.append(v.getVisibility() == View.VISIBLE ? " visible\n" : " hidden\n");
		}
		Dialog d = dialog();
		if (d != null) {
			out.append("  dialog \"").append(shadowOf(d).getTitle()).append("\"\n");
			views(d.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("  toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		Intent intent;
		// Draining the queue reports each started activity once: an intent with an action prints
		// action and data, otherwise its component's class.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			out.append("  started ").append(intent.getAction() != null ? intent.getAction() + " " + intent.getData()
					: intent.getComponent().getClassName()).append('\n');
	}

	private void views(View v) {
		// Views with no id (0 or less) print as "-".
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
		if (v instanceof SeekBar) out.append("    seekbar ").append(id).append(' ').append(((SeekBar) v).getProgress()).append('\n');
		else if (v instanceof CheckBox) out.append("    checkbox ").append(id).append(((CheckBox) v).isChecked() ? " checked" : " unchecked")
				.append(v.isEnabled() ? "" : " disabled").append('\n');
		else if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			out.append("    text ").append(id).append(" \"").append(shorten("" + ((TextView) v).getText())).append("\"\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i));
	}

	private static String shorten(String s) {
		s = s.replace('\n', '|');
		// Newlines become | so each entry stays on one output line; a 60-character text becomes
		// its first 45 characters plus "...", 48 in all.
		return s.length() > 48 ? s.substring(0, 45) + "..." : s;
	}

	/** The node's box on the screen, in points: [x,y wxh]. */
	private static String rect(CCNode n) {
		// All four corners are taken to world space and their bounding box kept, so a rotated or
		// scaled node reports the rectangle that encloses it; an unrotated 100x50 node whose
		// origin lands at (10,20) prints [10,20 100x50].
		float w = n.contentSize().width, h = n.contentSize().height;
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (CGPoint c : new CGPoint[] { new CGPoint(0, 0), new CGPoint(w, 0), new CGPoint(0, h), new CGPoint(w, h) }) {
			CGPoint p = n.convertToWorldSpace(c);
			minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
		}
		return String.format("[%.0f,%.0f %.0fx%.0f]", minX, minY, maxX - minX, maxY - minY);
	}
}
