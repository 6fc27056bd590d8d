/*
 * Keeps one shared haptic controller that wraps native calls and tracks at most one current
 * player. The native device is opened lazily and reopened on demand. playEffect plays only when
 * the device is open and Globals.vibrate is set. pause pauses the current effect and closes the
 * device, and resume reopens it and continues that same effect.
 */
package com.hg.dynamitefishing.hapticlayer;

import android.content.Context;

import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.Main;

/**
 * Plays haptic effects through the native haptic layer.
 */
 
public class HapticLayer {
    
  private static HapticLayer sharedInstance = null;
  private HapticLayerPlayer currentPlayer;
  /**
   * True only after jniOpenDevice returned true; close and closeDevice clear it so the next
   * openDevice call tries again.
   */
  private boolean hasDeviceHandle;   
  
  /**
   * The libraries must be loaded before openDevice, since it calls a native method.
   */
  private HapticLayer() {
    /* Load HapticLayer library */
    System.loadLibrary("ImmEmulatorJ");
    System.loadLibrary("hg_haptic");
    openDevice();
  }
  
  /**
   * Forgets the device handle and the current player.
   */
  public void close() {
    hasDeviceHandle = false;
    currentPlayer = null;
  }

  /** 
   * Returns shared instance of {@link HapticLayer}.
   */
  public static HapticLayer sharedInstance() {
    if(sharedInstance == null) {
      sharedInstance = new HapticLayer();
    }
    return sharedInstance;
  }
    
  /**
   * Play a haptic layer effect.
   * @param player {@link HapticLayerPlayer} to play.
   */
  public void playEffect(HapticLayerPlayer player) {
  	if (openDevice() && Globals.vibrate) 
  	{
	  if (currentPlayer != null) {
	    // A finished effect frees the slot, so the new player plays whatever its priority.
	    if(jniIsPlaying(currentPlayer.getEffectHandle()) == false) {
	      currentPlayer = null;  
	    } else {
	      if(currentPlayer == player) {
	        // already playing this effect
	        return;
	      } else if(currentPlayer.getPriority() > player.getPriority()) {
	    	return;
	      } else {
	        int oldHandle = currentPlayer.getEffectHandle();
	        jniStop(oldHandle);
	        currentPlayer = null;
	      }        
	    }
	  }
	  // The player's previous handle is passed in, and the returned handle is stored so later
	  // stop, pause and resume calls target this playback.
	  int effHandle = jniPlayEffect(player.getEffectHandle(), 
	                                player.getPriority(),
	                                player.getEffectId());
	  player.setEffectHandle(effHandle);
	  currentPlayer = player;
  	}
  }
  
  /**
   * Stop the effect of a player.
   * @param player HapticLayerPlayer
   */
  public void stop(HapticLayerPlayer player) {
	int effect = player.getEffectHandle();
	jniStop(effect);
	if(player == currentPlayer) {		
	  currentPlayer = null;
	}
  }

  /**
   * Stop all haptic effects.
   */
  public void stopAll() {
    if(currentPlayer != null) {
      int handle = currentPlayer.getEffectHandle();	
      jniStop(handle);
      // Unlike stop, this also resets the player's handle to 0.
      currentPlayer.setEffectHandle(0);
      currentPlayer = null;
    }
  }
  
  public void pause() {
    if (currentPlayer != null) {
      int handle = currentPlayer.getEffectHandle();
      jniPause(handle);
    }
    // currentPlayer is kept, so resume can continue the same effect after the device is reopened.
    closeDevice();
  }
  
  public void resume() {
    // re-acquire device
  	if (!openDevice() || !hasDeviceHandle) return;
  	
    if (currentPlayer != null) {
      // resume the effect
  	  int handle = currentPlayer.getEffectHandle();
  	  jniResume(handle);
  	}
  }
  
  private boolean openDevice() {
    if (!hasDeviceHandle) {
      hasDeviceHandle = jniOpenDevice(Main.instance);
    }
    return hasDeviceHandle;
  }
  
  private void closeDevice() {
    jniCloseDevice();
    hasDeviceHandle = false;
  }

  /* JNI native methods */
  private native boolean jniOpenDevice(Context context);
  private native void jniCloseDevice();
  private native int jniPlayEffect(int effectHandle, int priority, int effectType);
  private native void jniStop(int effectHandle);
  private native boolean jniIsPlaying(int effectHandle);
  private native void jniPause(int effectHandle);
  private native void jniResume(int effectHandle);
  private native boolean jniIsPaused(int effectHandle);
  
  private native void jniTerminate();

}
