/*
 * Plays looping background music and short sound effects through Android MediaPlayer objects. init
 * maps each loop key to the raw resources found by probing numbered names, and playLoop starts a
 * random one of them. fadeIn and fadeOutAndIn are run on each tick by the cocos2d scheduler and
 * unschedule themselves once the target volume is reached. Sound effects are created on first play
 * and cached by resource id, with a recency list that limits the cache to thirteen players. The
 * music and sfx flags are static, volumes are fractions of the device music stream volume, and
 * setup creates the global instance, runs init, then loads flags and volumes from preferences.
 */
package com.hg.dynamitefishing;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.hg.android.CoreGraphics.DebugLog;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class AudioBundle extends NSObject {

	/**
	 * Cache limit for effect players: loadSound evicts the oldest entries until fewer than this
	 * remain.
	 */
	private static final int MAX_SOUNDS = 13;

	public AudioManager am;

	/**
	 * Fractions multiplied by the current music stream volume; setup replaces both defaults with
	 * stored preferences.
	 */
	private float volumeSfx = 0.75f;
	private float volumeMusic = 0.25f;

	/**
	 * Target volume that fades stop at, set from the stream volume times volumeMusic.
	 */
	public float endVolume;
	public float startVolume = 10;
	/**
	 * Volume reached so far by a fade; each tick multiplies it by 1.2 or 0.8.
	 */
	private float curVolume;
	
	/**
	 * Selects the branch of fadeOutAndIn: false fades the current loop out, true fades the new
	 * loop in.
	 */
	public boolean fadeIn;

	/**
	 * Static, so they are shared by every instance; music() and sound() also require a volume
	 * above zero.
	 */
	static boolean sfx;
	static boolean music;

	/**
	 * Loop player currently in use, and the key it was chosen from.
	 */
	MediaPlayer loop;
	String loopkey;
	/**
	 * Player that setVolumeSfx uses to preview the effect volume.
	 */
	MediaPlayer sfxVolumePreview;

	NSDictionary loops;
	Hashtable<String, MediaPlayer> sounds;
	ArrayList<String> lastPlayedSounds;
	/**
	 * Last requested loop key, recorded even while music is off, so playLastLoop can restore it.
	 */
	String lastLoopkey;

	/**
	 * Probes prefix1, prefix2, and so on, stopping at the first name with no resource (id 0). With
	 * menu_theme1 and menu_theme2 present but no menu_theme3, two entries are added. A gap in the
	 * numbering ends the scan.
	 */
	private void sequentiallyFillSoundArray(ArrayList<LoopObject> array, String prefix) {
		int id = 1;
		int rID = ResHandler.getResID(prefix + id, "raw");
		while (rID != 0) {
			array.add(new LoopObject(rID));
			id++;
			rID = ResHandler.getResID(prefix + id, "raw");
		}
	}

	/**
	 * Callers add the id to lastPlayedSounds themselves. The map key is the decimal id, matching
	 * Integer.toString in playSound. If MediaPlayer.create returns null, Hashtable.put throws, and
	 * playSound catches that.
	 */
	private void loadSound(int sound) {
		// evict the least recently played sounds to keep the cache bounded
		while (lastPlayedSounds.size() >= MAX_SOUNDS) {
			deleteSound(lastPlayedSounds.get(0));
		}
		Context c = ResHandler.getContext();
		MediaPlayer mp = MediaPlayer.create(c, sound);
		sounds.put("" + sound, mp);
	}
	
	/**
	 * The id is removed from the recency list even if it has no player, so the eviction loop in
	 * loadSound always shrinks the list.
	 */
	private void deleteSound(String soundId) {
		MediaPlayer mp = sounds.get(soundId);
		if (mp != null) {
			mp.release();
			sounds.remove(soundId);
		}
		lastPlayedSounds.remove(soundId);
	}

	public void loadSounds() {

	}

	@Override
	public void init() {
		loadSounds();

		loops = new NSDictionary();

		// The initial fade target is the raw stream volume index, before playLoop scales it by
		// volumeMusic.
		am = (AudioManager) ResHandler.getContext().getSystemService(Context.AUDIO_SERVICE);
		endVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Each key maps to a list of LoopObjects, which stays empty if no resource has that
		// prefix.
		ArrayList<LoopObject> ingameLoopArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(ingameLoopArray, "ingameloop");
		loops.setObject("ingame_loop", ingameLoopArray);

		ArrayList<LoopObject> ingameLoopHorrorArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(ingameLoopHorrorArray, "horror_ingame");
		loops.setObject("ingame_loop_horror", ingameLoopHorrorArray);
		
		ArrayList<LoopObject> ingameLoopOceanArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(ingameLoopOceanArray, "ocean_ingame");
		loops.setObject("ingame_loop_ocean", ingameLoopOceanArray);
		
		ArrayList<LoopObject> loopMapArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopMapArray, "map_theme");
		loops.setObject("map_loop", loopMapArray);

		ArrayList<LoopObject> loopBoatArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopBoatArray, "boat_shop");
		loops.setObject("boat_loop", loopBoatArray);
		
		ArrayList<LoopObject> loopLoveArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopLoveArray, "love_theme");
		loops.setObject("love_loop", loopLoveArray);

		ArrayList<LoopObject> loopMenuArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopMenuArray, "menu_theme");
		loops.setObject("menu_loop", loopMenuArray);

		ArrayList<LoopObject> loopWeaponArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopWeaponArray, "weapon_shop");
		loops.setObject("weapon_loop", loopWeaponArray);

		ArrayList<LoopObject> loopBankArray = new ArrayList<AudioBundle.LoopObject>();
		sequentiallyFillSoundArray(loopBankArray, "bank_theme");
		loops.setObject("bank_loop", loopBankArray);

		// The effect cache exists only after init, so playSound must not run before it.
		sounds = new Hashtable<String, MediaPlayer>();
		lastPlayedSounds = new ArrayList<String>(MAX_SOUNDS);
	}

	@Override
	public void dealloc() {
	}

	/**
	 * Clears lastLoopkey so playLastLoop will not restart it; stopLoopFromOptions leaves the key
	 * so the loop can be resumed.
	 */
	public void stopLoop() {
		lastLoopkey = null;
		stopLoopFromOptions();
	}

	public void stopLoopFromOptions() {
		// A paused loop is not playing, so it stays referenced and is not stopped here.
		if (loop != null && loop.isPlaying()) {
			try {
				loop.stop();
			} catch (Exception e) {
				DebugLog.w("rbft","AudioBundle::stopLoop Stop loop failed");
			}
			loop = null;
			loopkey = null;
		}
	}

	public void playLoop(String key, boolean fade) {
		playLoop(key, fade, true);
	}

	/**
	 * Asking for the key already in loopkey changes nothing. Otherwise the old loop is stopped and
	 * a random variant is started. Example: stream volume 8 and volumeMusic 0.25 give endVolume
	 * 2.0; a zero result is raised to 1.0.
	 */
	public void playLoop(String key, boolean fade, boolean seekBack) {
		lastLoopkey = key;
		curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeMusic;

		if (music()) {
			if (loopkey == null || !loopkey.equals(key)) {

				// The key is recorded before starting, so a failed start still counts as the
				// current loop.
				loopkey = key;
				if (loop != null && loop.isPlaying()) {
					try {
						loop.stop();
					} catch (Exception e) {
						DebugLog.i("rbft","AudioBundle::playLoop Stop loop failed");
					}
				}

				ArrayList<LoopObject> array = (ArrayList<LoopObject>) loops.objectForKey(key);
				endVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeMusic;
				if (endVolume == 0.0f)
					endVolume = 1.0f;

				// An empty list makes nextInt throw, and the catch below logs it.
				try {
					loop = array.get(Globals.rand.nextInt(array.size())).player();
					loop.setLooping(true);

					// A faded start begins at 1.0, and the scheduled fade then raises it toward
					// endVolume.
					if (fade) {
						loop.setVolume(1.0f, 1.0f);
					} else {
						loop.setVolume(endVolume, endVolume);
					}
					// With seekBack false, a reused player keeps its previous position.
					if (seekBack)
						loop.seekTo(0);
					loop.start();
				} catch (Exception e) {
					DebugLog.i("rbft","AudioBundle::playLoop start loop failed");
				}
			}
		}
	}

	/**
	 * Scheduled tick; dt is not used. Example with endVolume 2.0: 1.0 becomes 1.2, 1.44, 1.728,
	 * then 2.07, which is clamped to 2.0 and unschedules after four ticks.
	 */
	public void fadeIn(float dt) {
		// playLoop resets curVolume to the full target, so it runs only to start the loop, which
		// starts at 1.0.
		if (!Globals.nextLoop.equals(loopkey)) {
			AudioBundle.this.playLoop(Globals.nextLoop, true);
			curVolume = 1.0f;
		}
		loop.setVolume(curVolume * 1.2f, curVolume * 1.2f);
		curVolume *= 1.2f;

		if (curVolume >= endVolume) {
			curVolume = endVolume;
			loop.setVolume(curVolume, curVolume);

			// Unscheduling targets Globals.audiobundle, so this works only on the global instance.
			CCScheduler.sharedScheduler().unscheduleSelector("fadeIn", Globals.audiobundle);
		}
	}

	/**
	 * Fades out by 0.8 per tick until below 1.0, then starts Globals.nextLoop and fades in by 1.2
	 * per tick. Example: 2.0 becomes 1.6, 1.28, 1.024, then 0.82, where it switches. With music
	 * off it only records the next key.
	 */
	public void fadeOutAndIn(float dt) {
		if (!music()) {
			lastLoopkey = Globals.nextLoop;
			CCScheduler.sharedScheduler().unscheduleSelector("fadeOutAndIn", Globals.audiobundle);
		} else {
			// A zero volume would stay zero when multiplied, so the fade restarts from 1.0.
			if (curVolume == 0)
				curVolume = 1.0f;
			if (loop != null && loop.isPlaying()) {
				if (fadeIn) {
					loop.setVolume(curVolume * 1.2f, curVolume * 1.2f);
					curVolume *= 1.2f;

					if (curVolume >= endVolume) {
						curVolume = endVolume;
						loop.setVolume(curVolume, curVolume);
						// fadeIn stays true afterwards, so a later run starts in the fade-in
						// branch unless it is cleared first.
						fadeIn = true;

						CCScheduler.sharedScheduler().unscheduleSelector("fadeOutAndIn", Globals.audiobundle);
					}
				} else {
					loop.setVolume(curVolume * 0.8f, curVolume * 0.8f);
					curVolume *= 0.8f;

					if (curVolume < 1.0f) {
						this.playLoop(Globals.nextLoop, true);
						curVolume = 1.0f;
						fadeIn = true;
					}
				}
			} else {
				// With nothing playing there is nothing to fade, so the next loop starts at full
				// volume.
				this.playLoop(Globals.nextLoop, false);
				CCScheduler.sharedScheduler().unscheduleSelector("fadeOutAndIn", Globals.audiobundle);
			}
		}
	}

	public void playLastLoop() {
		if (lastLoopkey != null)
			this.playLoop(lastLoopkey, false);
	}

	/**
	 * A sound that is already playing is not restarted, but it still counts as recently played. If
	 * loading throws, the error is logged and nothing plays.
	 */
	public void playSound(int sound) 
	{
		if (sound()) 
		{
			String soundId = Integer.toString(sound);
			MediaPlayer sndToPlay = sounds.get(soundId);
			if (sndToPlay == null) {
				try {
					loadSound(sound);
					sndToPlay = sounds.get(soundId);
				} 
				catch (Exception e) {
					DebugLog.e("rbft","AudioBundle::playSound Cannot load sound: " + sound + 
							"Exception: " + e);
					return;
				}
			}
			if (!sndToPlay.isPlaying()) {		
				float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSfx;
				sndToPlay.setVolume(volume, volume);
				sndToPlay.start();
			}
			// Remove then add moves the id to the end. Replaying a in [a, b] gives [b, a], so
			// eviction at index 0 drops the least recent.
			lastPlayedSounds.remove(soundId);
			lastPlayedSounds.add(soundId);
		}
	}

	/**
	 * The preview player comes from this map and has just been released, so its reference is
	 * dropped too.
	 */
	public void clearAllSounds() {
		for (MediaPlayer mp : sounds.values())
			mp.release();
		sounds.clear();
		lastPlayedSounds.clear();
		sfxVolumePreview = null;
	}

	public void stopAllSFX(){

	}

	/**
	 * Reads the sound key from the settings file, while setup reads music from the options file.
	 */
	public static void initSession(Context c) {
		music = c.getSharedPreferences("settings", Main.MODE_PRIVATE).getBoolean("sound", true);
	}

	public void pause() {
		if (loop != null)
			loop.pause();
	}

	/**
	 * Acts only after the game has started. With music on and volume above zero, it falls back to
	 * the first menu_loop variant if no loop exists and starts it if it is idle. Otherwise it
	 * stops and forgets the loop.
	 */
	public void resume() {
		if (Globals.hasGameStarted) {
			if (music && Globals.audiobundle.volumeMusic() > 0) {
				if (loop == null && loops != null) {
					loopkey = "menu_loop";
					loop = ((ArrayList<LoopObject>)loops.objectForKey(loopkey)).get(0).player();
				}
				if (loop != null && !loop.isPlaying()) {
					loop.setLooping(true);
					loop.start();
				}
			} else {
				if (loop != null)
					loop.stop();
				loop = null;
				loopkey = null;
			}
		}

	}

	public void terminate() {

	}

	/**
	 * Starts the menu loop or stops music (clearing lastLoopkey), then writes the choice under
	 * both sound and music and commits synchronously.
	 */
	public void setSound(Context c, boolean option) {
		music = option;
		if (music) this.playLoop("menu_loop", false); else this.stopLoop();

		SharedPreferences settings = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sound", option);
		editor.putBoolean("music", option);
		editor.commit();
	}

	public boolean music() 
	{
		// The volume is read from the global instance, not from this one.
		return (music && Globals.audiobundle.volumeMusic() > 0);
	}
	
	public boolean sound() 
	{
		return (sfx && Globals.audiobundle.volumeSfx() > 0);
	}

	public void setMusic(boolean sound) 
	{
		music = sound;
	}
	
	public void setSfx(boolean sound) 
	{
		sfx = sound;
	}

	/**
	 * Only the first call creates the instance; the preference defaults match the field defaults.
	 */
	public static void setup() {
		if (Globals.audiobundle == null) {
			Globals.audiobundle = new AudioBundle();
			Globals.audiobundle.init();

			SharedPreferences mPrefs = Main.instance.getSharedPreferences("options", Main.MODE_PRIVATE);
			boolean sfx = mPrefs.getBoolean("sfx", true);
			boolean music = mPrefs.getBoolean("music", true);

			Globals.audiobundle.setSfx(sfx);
			Globals.audiobundle.setMusic(music);

			Globals.audiobundle.volumeSfx = mPrefs.getFloat("volumeSfx", 0.75f);
			Globals.audiobundle.volumeMusic = mPrefs.getFloat("volumeMusic", 0.25f);
		}
	}

	/**
	 * Drops only the global reference; the players held by the instance are not released here.
	 */
	public static void destroy() {
		Globals.audiobundle = null;
	}

	/**
	 * Checks the flag and the current key, not whether the player is actually running, so a paused
	 * loop also counts.
	 */
	public boolean isLoopPlaying(String key) {
		return music && loop != null && loopkey != null && loopkey.equals(key);
	}

	/**
	 * Creates one player per resource on first use and keeps it. Later calls run prepare, so a
	 * player stopped by stopLoop can be started again.
	 */
	private static class LoopObject {

		private int resID;
		private MediaPlayer player;

		LoopObject(int res) {
			resID = res;
			player = null;
		}

		public MediaPlayer player() {
			if (player == null) {
				player = MediaPlayer.create(ResHandler.getContext(),resID);

			} else {
				try {
					player.prepare();
				} catch (IOException e) {
					DebugLog.i("rbft","LoopObject::player Prepare loop failed");
				}
			}
			return player;
		}
	}

	/**
	 * Stores the fraction, then plays a shotgun effect at the new volume. The preview player comes
	 * from the shared cache or is loaded into it, and it is started only when idle, so repeated
	 * calls do not restart it.
	 */
	public void setVolumeSfx(float progress) {
		volumeSfx = progress;

		if (sfxVolumePreview == null)
		{
			int soundToTest = R.raw.fx_shotgun;
			sfxVolumePreview = sounds.get(""+soundToTest);
			if (sfxVolumePreview == null) {
				try {
					loadSound(soundToTest);
					sfxVolumePreview = sounds.get(""+soundToTest);
				} 
				catch (Exception e) {
					DebugLog.e("rbft","AudioBundle::playSound Cannot load sound: " + soundToTest);
					return;
				}
			}
		}
			
		if (sfxVolumePreview != null) {
			float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSfx;
			sfxVolumePreview.setVolume(volume, volume);
			if (!sfxVolumePreview.isPlaying()) {
				sfxVolumePreview.start();
			}
		}
	}

	public float volumeSfx() {
		return volumeSfx;
	}

	/**
	 * Applies the new fraction to the running loop at once, scaled by the stream volume.
	 */
	public void setVolumeMusic(float progress) {
		volumeMusic = progress;

		if (loop != null) {
			float vol = am.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeMusic;
			loop.setVolume(vol, vol);
		}
	}

	public float volumeMusic() {
		return volumeMusic;
	}


}
