package com.hg.android.cocos2d.support;

import javax.microedition.khronos.opengles.GL10;

/**
 * The application the {@link GLRenderer} starts and keeps informed about the GL surface.
 */
public interface IApplication {
	/** Called once, when the GL surface exists for the first time: set up the director and run the first scene. */
	void applicationDidFinishLaunching();

	/** Called when the GL surface was created again (its context and textures are gone). */
	void onContextLost(GL10 gl);

	/** Called after {@link #onContextLost(GL10)}, when the application runs again. */
	void onAppResumed();
}
