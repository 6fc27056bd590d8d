/*
 * Shares one GameHelper among several clients. getInstance lazily builds a singleton that
 * registers for activity results and lifecycle events, creates the helper with the requested
 * client flags and starts it. Clients join through attachClient and leave through detachClient;
 * when the last one leaves, dispose stops the helper, unregisters everything and clears the
 * singleton, so the next getInstance builds a fresh one. Helper callbacks and lifecycle stops fan
 * out to every attached listener. The static flags are read only in init, so they must be set
 * before the first getInstance.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.games.GameHelper;
import com.google.games.GameHelper.GameHelperListener;

import java.util.ArrayList;
import java.util.List;

class GooglePlayServicesWrapper 
implements GameHelperListener, IActivityLifecycleListener, IActivityResultListener 
{

	private static GooglePlayServicesWrapper instance = null;
	
	private GameHelper game_helper = null;
	
	private List<GameHelperListener> listeners = new ArrayList<GameHelperListener>();

    private int handleErrorResultCode = 0;
    private int unusedResultCode = 0;

    public static final String BACKEND_KEY_GAME_API = "googleplay.request.game.api";
    public static final String BACKEND_KEY_CLOUD_API = "googleplay.request.cloud.api";

    /**
     * Read once in init; changing them after the singleton exists has no effect until it is
     * disposed and rebuilt.
     */
    public static boolean hasGamesClient = false;
    public static boolean hasCloudClient = false;

	private GooglePlayServicesWrapper() {}

	private void dispose() 
	{
		if (game_helper != null) 
		{
			game_helper.onStop();
			game_helper = null;
		}
		PluginRegistry.unregisterActivityLifecycleListener(this);
        PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);
		instance = null;
	}
	
	public static GooglePlayServicesWrapper getInstance() 
	{
		if (instance == null) 
		{
			instance = new GooglePlayServicesWrapper();
			instance.init();
		}
		return instance;
	}
	
	private void init() 
	{
		final Activity activity = FrameworkWrapper.getActivity();

        // Client flags passed to GameHelper: 1 = games, 4 | 8 = cloud storage
        int requestedClients = 0;
        if (hasGamesClient) requestedClients |= 1;
        if (hasCloudClient) requestedClients |= 4 | 8;

        // Registering the same object twice yields two request codes, both handed to GameHelper;
        // each is kept so dispose can unregister it.
        handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
        unusedResultCode = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
		game_helper = new GameHelper(activity, requestedClients, handleErrorResultCode, unusedResultCode);
		game_helper.setup(this);
		game_helper.onStart(activity);
	}
	
	/**
	 * A listener attached after sign-in has already happened is told at once with the current
	 * helper, so it does not have to wait for a later event.
	 */
	GameHelper attachClient(GameHelperListener listener) 
	{
		if (game_helper.isSignedIn() == true) 
		{
			listener.onSignInSucceeded(game_helper);
		}
		listeners.add(listener);
		return game_helper;
	}
	
	/**
	 * When this drops the list to zero listeners, everything is torn down through dispose.
	 */
	void detachClient(GameHelperListener listener) 
	{
		listeners.remove(listener);
		if (listeners.size() == 0) 
		{
			dispose();
		}
	}

    public int getHandleErrorResultCode() { return handleErrorResultCode; }
    int getUnusedResultCode() { return unusedResultCode; }

    // IActivityResultListener
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (game_helper != null) game_helper.onActivityResult(requestCode, resultCode, data);
	}
	
	// GameHelperListener
    @Override 
	public void onClosedUI() 
	{
		for (GameHelperListener l : this.listeners) 
		{
			l.onClosedUI();
		}
	}

    @Override 
	public void onPlayServicesWillStop() 
	{
		for (GameHelperListener l : this.listeners) 
		{
			l.onPlayServicesWillStop();
		}
    }
	
    @Override 
	public void onSignInFailed() 
	{
		for (GameHelperListener l : this.listeners) 
		{
			l.onSignInFailed();
		}
	}
	
    @Override 
	public void onSignInSucceeded(GameHelper helper) 
	{
		for (GameHelperListener l : this.listeners) 
		{
			l.onSignInSucceeded(helper);
		}
	}
	
    @Override
	public void onSignOut() 
	{
		// Listeners hear onPlayServicesWillStop before onSignOut, the same warning onStop sends
		// before the helper stops.
		onPlayServicesWillStop();
		for (GameHelperListener l : this.listeners) 
		{
			l.onSignOut();
		}
	}
	
	// IActivityLifecycleListener
    @Override 
	public void onCreate() {}

    @Override
	public void onPause() {}

    @Override
	public void onResume() {}

    @Override
	public void onStart() 
	{
		if (game_helper != null) 
		{
			final Activity activity = FrameworkWrapper.getActivity();
			game_helper.onStart(activity);
		}
	}

    @Override
	public void onStop() 
	{
		if (game_helper != null) 
		{
			onPlayServicesWillStop();
			game_helper.onStop();
		}
	}
	
    @Override 
	public void onDestroy() {}

    @Override 
	public void onRestart() {}
}
