package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;

/**
 * Blocking wrappers around Games.Snapshots. Each method first checks sign-in, and any exception
 * becomes a logged error and a null return. A null result means either not signed in or failed.
 * await() blocks the calling thread, and calling it on the main thread throws, which also ends in
 * null here.
 */
class SnapshotAPI
{
	/**
	 * Commit the given snapshot and close it, waiting for the result.
	 * 
	 * @param pGameHelper      The game helper providing the api client.
	 * @param pSnapshot        An opened snapshot from which to perform the commit. It does not have to be a snapshot retrieved with openSnapshot as long as the snapshot is writable and not closed.
	 * @param pMetadataChange  An object containing information about what change to make. This is the SnapshotMetadataChange object containing information about what the metadata change should be.
	 * @return The CommitSnapshotResult, or <b>null</b> if not authorized or on error.
	 */
	static Snapshots.CommitSnapshotResult commitAndClose(GameHelper pGameHelper, Snapshot pSnapshot, SnapshotMetadataChange pMetadataChange)
	{
		Snapshots.CommitSnapshotResult pResult = null;
		
		try 
		{
			if(isAuthorized(pGameHelper))
			{
				PendingResult<Snapshots.CommitSnapshotResult> returnedValue = Games.Snapshots.commitAndClose(pGameHelper.getApiClient(), pSnapshot, pMetadataChange);
				// Blocks until the commit and close finish.
				pResult = returnedValue.await();
			}
		}
		catch (Exception e)
		{
			String error = "Error getting saving snapshot: " + e.getMessage();
			FrameworkWrapper.logError(error);
		}

		return pResult;
	}
	

	/**
	 * Delete the given snapshot.
	 * 
	 * @param pSnapshot Snapshot
	 * @return DeleteSnapshotResult, or <b>null</b> if not authorized or on error
	 */
	static Snapshots.DeleteSnapshotResult delete(GameHelper pGameHelper, SnapshotMetadata pSnapshot)
	{
		Snapshots.DeleteSnapshotResult pResult = null;
		
		try 
		{
			if(isAuthorized(pGameHelper))
			{
				PendingResult<Snapshots.DeleteSnapshotResult> returnedValue = Games.Snapshots.delete(pGameHelper.getApiClient(), pSnapshot);
				// Blocks until the delete finishes.
				pResult = returnedValue.await();
			}
		}
		catch (Exception e)
		{
			String error = "Error getting deleting snapshot: " + e.getMessage();
			FrameworkWrapper.logError(error);
		}

		return pResult;
	}
	
	/**
	 * Create and return a new intent that can be used to show the Saved Games
	 * UI . The intent created will launch an activity that shows a
	 * player-specific list of saved games that can be selected or means to
	 * create a new saved game. The player might be required to sign in the
	 * first time they access the intent.
	 * 
	 * Once this method is called, you can use startActivityForResult(android.content.Intent, int) 
	 * along with the intent returned from this method to launch the Saved Games UI. 
	 * 
	 * @param pTitle         Title to be displayed for the snapshot selection dialog
	 * @param pAllowAdd      True to display the "Create A New Snapshot" UI; false to not display it. This is meant to allow for developers to prevent user creation of a saved game if a saved game already exists.
	 * @param pAllowDelete   False to prevent UI access to deleting a snapshot. True to allow the UI to offer access to deleting a snapshot. Note: To actually delete the snapshot, the call to delete needs to be made. This value lets the hosting activity know whether to show UI options to delete the snapshot or not.
	 * @return <b>Null</b> if not authorized or on error
	 */
	static Intent getSelectSnapshotIntent(GameHelper pGameHelper, String pTitle, boolean pAllowAdd, boolean pAllowDelete)
	{
		Intent pIntent = null;
		
		try 
		{
			if(isAuthorized(pGameHelper))
			{
				// DISPLAY_LIMIT_NONE puts no cap on how many snapshots the UI lists.
				pIntent = Games.Snapshots.getSelectSnapshotIntent(pGameHelper.getApiClient(), pTitle, pAllowAdd, pAllowDelete, Snapshots.DISPLAY_LIMIT_NONE);
			}
		}
		catch (Exception e)
		{
			String error = "Error getting snapshot intent: " + e.getMessage();
			FrameworkWrapper.logError(error);
		}
		
		return pIntent;
	}

	/**
	 * convenience method to get an instance of a SnapshotMetadata that might be included in 
	 * the Bundle returned from a getSelectSnapshotIntent call.
	 * 
	 * @param pIntent The intent whose extras hold the snapshot metadata
	 * @return <b>Null</b> if the metadata could not be read
	 */
	static SnapshotMetadata getSnapshotFromBundle(Intent pIntent)
	{
		SnapshotMetadata pSnapshotMetadata = null;
		
		try
		{
			// A null intent throws inside the try and yields null rather than an exception.
			pSnapshotMetadata = Games.Snapshots.getSnapshotFromBundle(pIntent.getExtras());
		}
		catch (Exception e)
		{
			String error = "Error getting snapshot from bundle: " + e.getMessage();
			FrameworkWrapper.logError(error);
		}
		
		return pSnapshotMetadata;
	}

	/**
	 * Private: convenience to check if the current player is authorized for play service
	 * 
	 * @param pGameHelper
	 * @return <b>true</b> if authorized
	 */
	private static boolean isAuthorized(GameHelper pGameHelper)
	{
		// Short-circuits, so a null helper never reaches getApiClient().
		return pGameHelper != null 
				&& pGameHelper.getApiClient() != null
				&& pGameHelper.isSignedIn();
	}

	/**
	 * Load all of the snapshots for the current player and wait for the result.
	 * 
	 * @param pPullResolveConflicts Passed through to Snapshots.load
	 * @return LoadSnapshotsResult, or <b>null</b> if not authorized or on error
	 */
	static Snapshots.LoadSnapshotsResult load(GameHelper pGameHelper, boolean pPullResolveConflicts)
	{
		Snapshots.LoadSnapshotsResult result = null;
		
		try
		{
			if(isAuthorized(pGameHelper))
			{
				PendingResult<Snapshots.LoadSnapshotsResult> pendingresult = Games.Snapshots.load(pGameHelper.getApiClient(), pPullResolveConflicts);
				// Blocks until the snapshot list is loaded.
				result = pendingresult.await();
			}
		}
		catch (Exception e)
		{
			String error = "Error loading snapshots for current player: " + e.getMessage();
			FrameworkWrapper.logError(error);
		}

		return result;
	}

	/**
	 * Open the snapshot with the given filename. If a snapshot with that file
	 * name does not exist, a new snapshot can be created if the pCreateIfNotFound
	 * parameter is set to true. If set to false and the snapshot does not exist,
	 * the returned snapshot will be null and getStatus().isSuccess() will
	 * return false.
	 * 
	 * @param pFilename file / Snapshot name
	 * @param pCreateIfNotFound <b>true</b> to create new Snapshot with Snapshot name <i>Filename</i> if not found
	 * @return OpenSnapshotResult, or <b>null</b> if not authorized or on error
	 */
	static Snapshots.OpenSnapshotResult open(GameHelper pGameHelper, String pFilename, boolean pCreateIfNotFound)
	{
		Snapshots.OpenSnapshotResult pResult = null;
		
		try 
		{
			//Open or Auto open new saved game
			if(isAuthorized(pGameHelper))
			{
				PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(pGameHelper.getApiClient(), pFilename, pCreateIfNotFound);
				// A non-null result can still carry a failed status, so callers must check
				// getStatus() as well as null.
				pResult = pendingResult.await();
			}
		}
		catch (Exception e)
		{
			String Error = "Error opening snapshot: " + e.getMessage();
			FrameworkWrapper.logError(Error);
		}
        	
		return pResult;
	}
	
	/**
	 * Resolve a snapshot conflict using the given contents.
	 * @param pGameHelper
	 * @param pConficId
	 * @param pSnapshotId
	 * @param pSnapshotMetadataChange
	 * @param pSnapshotContents 
	 * @return OpenSnapshotResult
	 */
	static Snapshots.OpenSnapshotResult resolveConflict(GameHelper pGameHelper, String pConficId, String pSnapshotId, SnapshotMetadataChange pSnapshotMetadataChange, SnapshotContents pSnapshotContents)
	{
		Snapshots.OpenSnapshotResult pResult = null;
		
		try 
		{
			if(isAuthorized(pGameHelper))
			{
				// Blocks until resolution finishes. The same null rules apply as for open.
				PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.resolveConflict(pGameHelper.getApiClient(), pConficId, pSnapshotId, pSnapshotMetadataChange, pSnapshotContents);
				pResult = pendingResult.await();
			}
		}
		catch (Exception e)
		{
			String Error = "Error resolving conflict: " + e.getMessage();
			FrameworkWrapper.logError(Error);
		}
        	
		return pResult;
	}
}
