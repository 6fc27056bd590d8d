/*
 * Backs the framework's cloud save interface with Google Play Games snapshots. Each request runs a
 * blocking SnapshotAPI call inside an AsyncTask and reports the outcome through
 * CloudStorageManager events from onPostExecute. State lives in four maps, keyed by the caller's
 * snapshot identifier or by the snapshot's unique name: cached metadata, snapshots opened but not
 * yet saved, and pending conflict data. init must run before any other call, because every request
 * and the signed-in check depend on the GameHelper it obtains. A save only works on a snapshot
 * that openSnapshot or a conflict resolution has put in the open map, and a sign-out clears all
 * four maps.
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.snapshot.Snapshots.CommitSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.DeleteSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.LoadSnapshotsResult;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.google.games.GameHelper;
import com.google.games.GameHelper.GameHelperListener;
import com.hg.framework.manager.CloudStorageBackend;
import com.hg.framework.manager.CloudStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays three roles: the framework calls it as a cloud storage backend, the GameHelper calls it
 * back on sign-in changes, and the plugin registry hands it the result of the snapshot selection
 * activity.
 */
public class CloudStorageBackendGooglePlay
	implements CloudStorageBackend, GameHelperListener, IActivityResultListener
{
	/**
	 * Backend property that turns on the debug logs written around each request and result; it
	 * defaults to false when absent.
	 */
	private static final String	BACKEND_KEY_ENABLE_DEBUG_LOGS	=	"googleplay.debug.logs";

	/**
	 * Request code handed out by the plugin registry in init; the selection activity is started
	 * with it, and dispose unregisters it.
	 */
	private int	mShowSnapshotsRequestCode;
	private GameHelper	mGameHelper	=	null;
	/**
	 * Per caller identifier, the snapshot id of getSnapshot() from the last conflict result (not
	 * getConflictId()); resolveSnapshotConflict needs it together with the matching contents
	 * below, and drops both once the conflict is resolved.
	 */
	private HashMap<String,String>	mConflictIdentifier	=	new HashMap<String,String>();
	/**
	 * Per caller identifier, the resolution contents from the last conflict result;
	 * resolveSnapshotConflict writes the chosen data into them.
	 */
	private HashMap<String,SnapshotContents>	mConflictContents	=	new HashMap<String,SnapshotContents>();
	/**
	 * Snapshots opened and not yet committed, keyed by the identifier passed to openSnapshot.
	 * saveSnapshot looks them up and removes them after a successful commit, so each save needs a
	 * fresh open.
	 */
	private HashMap<String,Snapshot>	mOpenSnapshots	=	new HashMap<String,Snapshot>();
	/**
	 * Frozen metadata keyed by unique name, filled by loadSnapshots and the selection activity;
	 * deleteSnapshot and requestCoverImage read from it.
	 */
	private HashMap<String,SnapshotMetadata>	mSnapshotMetaData	=	new HashMap<String,SnapshotMetadata>();
	private String	mModuleIdentifier;
	private boolean	mEnableDebugLogs;
	// --------------------------------------------------------------------------------------------
	// public methods
	// --------------------------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public CloudStorageBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendProperties)
	{
		mModuleIdentifier	=	moduleIdentifier;
		// A missing property counts as false, so debug logs are off unless the backend properties
		// turn them on.
		mEnableDebugLogs	=	FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendProperties, false);
		// These static flags live on the shared wrapper, and this class only ever sets them to
		// true. A backend that asks for an API therefore turns it on for the wrapper as a whole.
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", backendProperties, false))
		{
			GooglePlayServicesWrapper.hasGamesClient	=	true;
		}
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", backendProperties, false))
		{
			GooglePlayServicesWrapper.hasCloudClient	=	true;
		}
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void deleteSnapshot(final String snapshotIdentifier)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
			sb.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		// The cached metadata is dropped on this thread before the delete runs, even if the
		// delete then fails. Deleting again needs the metadata to be cached again by loadSnapshots
		// or the selection UI.
		final SnapshotMetadata meta = mSnapshotMetaData.remove(snapshotIdentifier);	// must exist here
		// With the open entry gone, a later saveSnapshot on this identifier fails until the
		// snapshot is opened again.
		mOpenSnapshots.remove(snapshotIdentifier);	// might not exist here, doesn't matter
		// The blocking delete runs on a background thread, and the success or failure event fires
		// from onPostExecute on the UI thread.
		new AsyncTask<Void, Void, DeleteSnapshotResult>()
		{
			@Override
			protected DeleteSnapshotResult doInBackground(Void... params)
			{
				// Perform the blocking delete call
				return SnapshotAPI.delete(mGameHelper, meta);
			}
			@Override
			protected void onPostExecute(DeleteSnapshotResult result)
			{
				// A null result from SnapshotAPI.delete is reported as a failure, the same as a
				// non-OK status.
				if (result == null)
				{
					CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else
				{
					int statusCode	=	result.getStatus().getStatusCode();
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
						sb.append("    onPostExecute Status: ").append(statusCode).append("\n");
						sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						// Delete successfully completed
						CloudStorageManager.fireOnDeleteSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					}
					else
					{
						// Could not delete the Snapshot.
						CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		}.execute();
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void dispose()
	{
		// Undoes init in reverse order. Once mGameHelper is null, isAuthorized returns false, and
		// login fires a failure at once.
		PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
		GooglePlayServicesWrapper.getInstance().detachClient(this);
		mGameHelper	=	null;
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void init()
	{
		// Must run before any other method, because until then mGameHelper is null; the request
		// code registered here is the one showSnapshots uses.
		mGameHelper	=	GooglePlayServicesWrapper.getInstance().attachClient(this);
		mShowSnapshotsRequestCode	=	PluginRegistry.registerActivityResultListener(this);
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public boolean isCloudStorageAvailable()
	{
		// Storage counts as available only while signed in. When signed out, the background steps
		// of save and resolve return no result and report failure.
		return isAuthorized();
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void loadSnapshots(final boolean forceReload)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshots()\n");
			sb.append("    Force reload: ").append(forceReload ? "true" : "false").append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		// forceReload is passed straight to SnapshotAPI.load; the result is handled on the UI
		// thread.
		new AsyncTask<Void, Void, LoadSnapshotsResult>()
		{
			@Override
			protected LoadSnapshotsResult doInBackground(Void... arg0)
			{
				return SnapshotAPI.load(mGameHelper, forceReload);
			}
		
			@Override
			protected void onPostExecute(LoadSnapshotsResult result)
			{
				if (result == null)
				{
					CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
				}
				else
				{
					int statusCode	=	result.getStatus().getStatusCode();
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");
						sb.append("    Status: ").append(statusCode).append("\n");
						sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}
					// A stale-data status still carries a snapshot buffer, so it is handled like
					// success and the possibly outdated list is reported.
					if ((statusCode == GamesStatusCodes.STATUS_OK) || (statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA))
					{
						// Successfully loaded snapshots
						SnapshotMetadataBuffer buffer	=	result.getSnapshots();
						// Collects the unique name of every loaded snapshot, including those whose
						// cached metadata was kept because it was newer.
						ArrayList<String>	data	=	new ArrayList<String>();
						// Iterate over loaded snapshot metadata
						for (int i = 0, count = buffer.getCount(); i < count; ++i)
						{
							SnapshotMetadata sm	=	buffer.get(i);
							data.add(sm.getUniqueName());
							if (mEnableDebugLogs)
							{
								StringBuilder sb = new StringBuilder();
								sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");
								sb.append("    ID: ").append(sm.getSnapshotId()).append("\n");
								sb.append("    Name: ").append(sm.getUniqueName()).append("\n");
								sb.append("    Title: ").append(sm.getTitle()).append("\n");
								sb.append("    Description: ").append(sm.getDescription()).append("\n");
								sb.append("    Playtime: ").append(sm.getPlayedTime()).append("\n");
								sb.append("    Last Modified: ").append(sm.getLastModifiedTimestamp()).append("\n");
								sb.append("    Cover Image URL: ").append(sm.getCoverImageUri());
								FrameworkWrapper.logDebug(sb.toString());
							}
							// check if we already have meta data for this snapshot - if we have we only update it if it's not older
							SnapshotMetadata	curMeta	=	mSnapshotMetaData.get(sm.getUniqueName());
							// A loaded entry replaces the cached one unless the cached one is
							// strictly newer. Example: cached 200 and loaded 150 keeps the cached
							// entry and fires no native snapshot event, though the name is still
							// listed; loaded 200 or 250 replaces it and fires the event.
							if ((curMeta == null) || (curMeta.getLastModifiedTimestamp() <= sm.getLastModifiedTimestamp()))
							{
								mSnapshotMetaData.put(sm.getUniqueName(), sm.freeze());	// make sure to freeze into permanent object
								// Played time comes in milliseconds, and the framework gets whole
								// seconds by integer division, so 95500 ms becomes 95. The null
								// data argument means only metadata is known at this point.
								CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, sm.getUniqueName(), sm.getDescription(), sm.getPlayedTime() / 1000, sm.getLastModifiedTimestamp(), null);
							}
						}
						// Need to close this buffer or metadata will leak
						buffer.release();
						// inform caller about loaded snapshots (UI)
						String[] almostData = new String[data.size()];
						// The array is sized exactly to the list, so it is filled in load order
						// with no trailing nulls.
						data.toArray(almostData);
						CloudStorageManager.fireOnLoadSnapshotsSuccess(mModuleIdentifier, almostData);
					}
					else
					{
						// Could not load snapshots for some reason.
						CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
					}
				}
			}
		}.execute();
	}
	
	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void login()
	{
		// With no helper (before init or after dispose) the failure fires at once; otherwise the
		// outcome arrives later through onSignInSucceeded or onSignInFailed.
		if (mGameHelper != null)
		{
			// Sign in
			mGameHelper.beginUserInitiatedSignIn();
		}
		else
		{
			CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}
	
	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void logout()
	{
		// A caller who is not signed in gets no event here, and the maps are cleared in onSignOut
		// rather than in this method.
		if (isAuthorized())
		{
			mGameHelper.signOut();
		}
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void openSnapshot(final String snapshotIdentifier, final boolean createIfNotExists)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
			sb.append("    FileName: ").append(snapshotIdentifier).append("\n");
			sb.append("    CreateIfNotExists: ").append(createIfNotExists ? "true" : "false").append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		// The blocking open runs on a background thread; every branch of onPostExecute fires
		// exactly one open event, or leads to one through a conflict path.
		new AsyncTask<Void, Void, OpenSnapshotResult>()
		{
			@Override
			protected OpenSnapshotResult doInBackground(Void... params)
			{
				// Perform the blocking open call
				return SnapshotAPI.open(mGameHelper, snapshotIdentifier, createIfNotExists);
			}
			@Override
			protected void onPostExecute(OpenSnapshotResult result)
			{
				if (result == null)
				{
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else
				{
					int statusCode	=	result.getStatus().getStatusCode();
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
						sb.append("    onPostExecute: ").append(statusCode);
						FrameworkWrapper.logDebug(sb.toString());
					}
					// On OK the snapshot is kept open for saveSnapshot, its full data goes to the
					// framework, and then success fires.
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						try
						{
							// Successfully opened the Snapshot, read its contents
							Snapshot		snapshot	=	result.getSnapshot();
							SnapshotMetadata meta		=	snapshot.getMetadata();
							byte[]			data		=	snapshot.getSnapshotContents().readFully();
							if (mEnableDebugLogs)
							{
								StringBuilder sb = new StringBuilder();
								sb.append("    ID: ").append(meta.getSnapshotId()).append("\n");
								sb.append("    Name: ").append(meta.getUniqueName()).append("\n");
								sb.append("    Title: ").append(meta.getTitle()).append("\n");
								sb.append("    Description: ").append(meta.getDescription()).append("\n");
								sb.append("    Playtime: ").append(meta.getPlayedTime()).append("\n");
								sb.append("    Last Modified: ").append(meta.getLastModifiedTimestamp()).append("\n");
								sb.append("    Cover Image URL: ").append(meta.getCoverImageUri()).append("\n");
								sb.append("    Data Size: ").append(data != null ? data.length : "<null>");
								FrameworkWrapper.logDebug(sb.toString());
							}
							// Stored under the caller's identifier, while the native snapshot
							// event below uses the metadata's unique name.
							mOpenSnapshots.put(snapshotIdentifier, snapshot);
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000, snapshot.getMetadata().getLastModifiedTimestamp(), data);
							// Example: with createIfNotExists true, 0 bytes or null data gives
							// true, and an existing snapshot of 10 bytes gives false; with
							// createIfNotExists false the result is always false.
							boolean createdNew = createIfNotExists && ((data == null) || (data.length == 0));
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, createdNew);
						}
						catch (IOException e)
						{
							// readFully failed before the put above, so nothing was stored for
							// this identifier.
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						}
					}
					else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
					{
						if (createIfNotExists)
						{
							// conflict on *create*: resolve it by overwriting the snapshot with new empty data
							resolveSnapshotCreateConflict(result, snapshotIdentifier);
						}
						else
						{
							// remember the conflict and report both versions to the caller
							String conflictId	=	result.getSnapshot().getMetadata().getSnapshotId();
							// Keyed by the caller's identifier, so a second conflict on the same
							// identifier replaces the first; both maps must be filled before
							// resolveSnapshotConflict can proceed.
							mConflictIdentifier.put(snapshotIdentifier, conflictId);
							mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
							receivedSnapshotConflictData(result, snapshotIdentifier);
						}
					}
					else
					{
						// Could not open the Snapshot for a variety of reasons
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		}.execute();
	}
	
	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void requestCoverImage(String snapshotIdentifier)
	{
		// Metadata exists here only after loadSnapshots or the selection activity cached it under
		// this name, and a sign-out clears it.
		SnapshotMetadata meta = mSnapshotMetaData.get(snapshotIdentifier);
		if ((meta != null) && (meta.getCoverImageUri() != null))
		{
			// The image loads asynchronously, and DownloadImageTask delivers the result as PNG
			// bytes.
			ImageManager im	=	ImageManager.create(FrameworkWrapper.getActivity());
			im.loadImage(new DownloadImageTask(snapshotIdentifier), meta.getCoverImageUri());
		}
		else
		{
			// Without metadata or a cover URI, a null cover image fires at once, so the caller
			// gets exactly one answer either way.
			CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, snapshotIdentifier, null);
		}
	}
	
	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void resolveSnapshotConflict(final String snapshotIdentifier, final String conflictIdentifier, final String description, final long duration, final byte[] data)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
			sb.append("    Snapshot Identifier: ").append(snapshotIdentifier).append("\n");
			sb.append("    Conflict Identifier: ").append(conflictIdentifier).append("\n");
			sb.append("    Description: ").append(description).append("\n");
			sb.append("    Duration: ").append(duration).append("\n");
			sb.append("    Data Size: ").append(data != null ? data.length : "<null>").append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		// The background step reads the conflict maps filled by openSnapshot or by an earlier
		// resolution of this identifier.
		new AsyncTask<Void, Void, OpenSnapshotResult>()
		{
			@Override
			protected OpenSnapshotResult doInBackground(Void... params)
			{
				OpenSnapshotResult result = null;
				
				SnapshotContents contents = mConflictContents.get(snapshotIdentifier);
				String conflictId = mConflictIdentifier.get(snapshotIdentifier);
				
				// If the user is signed out or either conflict entry is missing, the task returns
				// null and onPostExecute reports an open failure.
				if (isCloudStorageAvailable() && (contents != null) && (conflictId != null))
				{
					// Set the data payload for the Snapshot
					contents.writeBytes(data);
					// Create the change operation
					SnapshotMetadataChange.Builder builder	=	new SnapshotMetadataChange.Builder();
					builder.setDescription(description);
					// Converts the framework's seconds to milliseconds, so 95 becomes 95000.
					builder.setPlayedTimeMillis(1000 * duration);
					try
					{
						// The cover comes from the app's files directory; slashes in the
						// identifier become underscores, so "slot/1" reads "_snapshot_slot_1.png".
						// A missing file decodes to null and no cover is set.
						String	coverImageUrl	=	"_snapshot_"+snapshotIdentifier+".png";
						File f	=	FrameworkWrapper.getActivity().getFilesDir();
						if (f != null)
						{
							Bitmap	bmp	=	BitmapFactory.decodeFile(f.getAbsolutePath()+"/"+coverImageUrl.replace("/", "_").replace("\\", "_"));
							if (bmp != null)
							{
								builder.setCoverImage(bmp);
							}
						}
					}
					catch (Throwable t)
					{
						// Any error while reading the cover is only logged, and the resolution
						// goes ahead without it.
						FrameworkWrapper.logDebug("    Failed to update cover image: "+t.getMessage());
					}
					// The caller's conflictIdentifier goes in the conflict-id position and the
					// stored id in the snapshot-id position, the same order
					// resolveSnapshotCreateConflict uses.
					SnapshotMetadataChange change = builder.build();

					// Perform the blocking resolution call.
					result = SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, conflictId, change, contents);
				}
		
				return result;
			}
			@Override
			protected void onPostExecute(OpenSnapshotResult result)
			{
				if (result == null)
				{
					// Reported through the open events, because a resolution completes the open
					// that ran into the conflict.
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else
				{
					int statusCode	=	result.getStatus().getStatusCode();
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
						sb.append("    onPostExecute Status: ").append(statusCode).append("\n");
						sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						// Successfully resolved conflict
						mConflictContents.remove(snapshotIdentifier);	// must exist here
						mConflictIdentifier.remove(snapshotIdentifier);	// must exist here
						// The resolved snapshot becomes the open one, so the next saveSnapshot
						// commits it; createdNew is false because the data came from the caller.
						mOpenSnapshots.put(snapshotIdentifier, result.getSnapshot());
						CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, false);
					}
					else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
					{
						// another conflict - remember its data and report it again
						mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());
						mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
						receivedSnapshotConflictData(result, snapshotIdentifier);
					}
					else
					{
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		}.execute();
	}
	
	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void saveSnapshot(final String snapshotIdentifier, final String description, final long duration, final byte[] data)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
			sb.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
			sb.append("    Description: ").append(description).append("\n");
			sb.append("    Duration: ").append(duration).append("\n");
			sb.append("    DataSize: ").append(data != null ? data.length : "<null>").append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		// The commit runs on a background thread; exactly one save event fires in onPostExecute.
		new AsyncTask<Void, Void, CommitSnapshotResult>()
		{
			@Override
			protected CommitSnapshotResult doInBackground(Void... params)
			{
				CommitSnapshotResult	result	=	null;
				
				// Only snapshots put here by openSnapshot or a conflict resolution are found;
				// saving an identifier that was never opened returns null and fails.
				Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
				
				if (isCloudStorageAvailable() && (snapshot != null) && (snapshot.getSnapshotContents() != null))
				{
					
					// Set the data payload for the snapshot
					snapshot.getSnapshotContents().writeBytes(data);

					// Create the change operation
					SnapshotMetadataChange.Builder builder	=	new SnapshotMetadataChange.Builder();
					builder.setDescription(description);
					// Seconds to milliseconds, as in resolveSnapshotConflict; the cover file
					// follows the same naming rule.
					builder.setPlayedTimeMillis(1000 * duration);
					try
					{
						String	coverImageUrl	=	"_snapshot_"+snapshotIdentifier+".png";
						File f	=	FrameworkWrapper.getActivity().getFilesDir();
						if (f != null)
						{
							Bitmap	bmp	=	BitmapFactory.decodeFile(f.getAbsolutePath()+"/"+coverImageUrl.replace("/", "_").replace("\\", "_"));
							if (bmp != null)
							{
								builder.setCoverImage(bmp);
							}
						}
					}
					catch (Throwable t)
					{
						FrameworkWrapper.logDebug("    Failed to update cover image: "+t.getMessage());
					}
					SnapshotMetadataChange change	=	builder.build();

					// Commit the operation
					result = SnapshotAPI.commitAndClose(mGameHelper, snapshot, change);
				}

				return result;
			}

			@Override
			protected void onPostExecute(CommitSnapshotResult result)
			{
				// Null means not signed in, no open snapshot or no contents, and it is reported
				// the same way as a failed commit.
				if (result != null)
				{
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): saveAndCloseSnapshot()\n");
						sb.append("    onPostExecute Status: ").append(result.getStatus().getStatusCode()).append("\n");	
						sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}
					if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
					{
						if (mEnableDebugLogs)
						{
							SnapshotMetadata sm	=	result.getSnapshotMetadata();
							StringBuilder sb = new StringBuilder();
							sb.append("    ID: ").append(sm.getSnapshotId()).append("\n");
							sb.append("    Name: ").append(sm.getUniqueName()).append("\n");
							sb.append("    Title: ").append(sm.getTitle()).append("\n");
							sb.append("    Description: ").append(sm.getDescription()).append("\n");
							sb.append("    Playtime: ").append(sm.getPlayedTime()).append("\n");
							sb.append("    Last Modified: ").append(sm.getLastModifiedTimestamp()).append("\n");
							sb.append("    Cover Image URL: ").append(sm.getCoverImageUri()).append("\n");
							FrameworkWrapper.logDebug(sb.toString());
						}
						
						// Removed only after an OK commit; after a failed commit the entry stays,
						// so the same open snapshot can be saved again.
						mOpenSnapshots.remove(snapshotIdentifier);	// should exist here
						CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					}
					else
					{
						CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
				else
				{
					CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
			}
		}.execute();
	}

	/*
	 *Part of the CloudStorageBackend interface : @see com.hg.framework.manager.CloudStorageBackend
	 */
	public void showSnapshots(String title, boolean allowAddButton, boolean allowDelete)
	{
		// A null intent leads to the UI-closed event firing at once, so a caller waiting for it
		// still gets one.
		Intent snapshotIntent	=	SnapshotAPI.getSelectSnapshotIntent(mGameHelper, title, allowAddButton, allowDelete);

		if (snapshotIntent != null)
		{
			// The result comes back through onActivityResult under the request code registered in
			// init.
			FrameworkWrapper.getActivity().startActivityForResult(snapshotIntent, mShowSnapshotsRequestCode);
		}
		else
		{
			CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	// implement IActivityResultListener
	// --------------------------------------------------------------------------------------------	
	/*
	 *Part of the IActivityResultListener interface : @see IActivityResultListener
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// UI-closed fires first for every result, cancel included; the selection events follow
		// only on RESULT_OK with readable metadata.
		CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		
		if (resultCode == android.app.Activity.RESULT_OK)
		{
			// Read the selected snapshot's metadata
			SnapshotMetadata snapshotMetadata	=	SnapshotAPI.getSnapshotFromBundle(data);

			if (snapshotMetadata != null)
			{
				boolean isNew	=	data.getBooleanExtra(Snapshots.EXTRA_SNAPSHOT_NEW, false);

				// Unlike loadSnapshots, the selected entry is cached without any timestamp check.
				mSnapshotMetaData.put(snapshotMetadata.getUniqueName(), snapshotMetadata);	// always add - overrides if existing
				// The native snapshot is created before the selection event, so the framework
				// already holds it when it handles the selection.
				CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshotMetadata.getUniqueName(), snapshotMetadata.getDescription(), snapshotMetadata.getPlayedTime() / 1000, snapshotMetadata.getLastModifiedTimestamp(), null);
					
				CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, snapshotMetadata.getUniqueName(), isNew);
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// implement GameHelper.GameHelperListener interface
	// --------------------------------------------------------------------------------------------
	public void onClosedUI() {};
	
	public void onPlayServicesWillStop() {};
	
	/**
	 * Both a failed user-initiated sign-in and the no-helper case in login end in this same
	 * failure event.
	 */
	public void onSignInFailed()
	{
		CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
	}
	
	public void onSignInSucceeded(GameHelper gameHelper)
	{
		// A snapshot the helper holds is announced as pending before login success; login success
		// fires even when the helper is null or holds no snapshot.
		if ((gameHelper != null) && gameHelper.hasSnapshot())
		{
			// get snapshot
			SnapshotMetadata meta	=	gameHelper.getSnapshot();
			// notify
			CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, meta.getUniqueName(), meta.getDescription(), meta.getPlayedTime() / 1000, meta.getLastModifiedTimestamp(), null);
			CloudStorageManager.fireOnPendingSnapshotReceived(mModuleIdentifier, meta.getUniqueName(), gameHelper.isNewSnapshot());
		}

		CloudStorageManager.fireOnLoginSuccess(mModuleIdentifier);
	}
	
	/**
	 * After this, save and resolve fail until snapshots are opened again, and delete and cover
	 * requests need the metadata loaded again.
	 */
	public void onSignOut()
	{
		// clear all data
		mConflictIdentifier.clear();
		mConflictContents.clear();
		mOpenSnapshots.clear();
		mSnapshotMetaData.clear();
	}
	

	// --------------------------------------------------------------------------------------------
	// private methods
	// --------------------------------------------------------------------------------------------
	private boolean isAuthorized()
	{
		// All three checks are needed: a helper exists only between init and dispose, and it must
		// also have an API client and be signed in.
		return (mGameHelper != null) && (mGameHelper.getApiClient() != null) && mGameHelper.isSignedIn();
	}
	
	private void receivedSnapshotConflictData(OpenSnapshotResult result, String snapshotIdentifier)
	{
		// The same conflict id tags the local data, the remote data and the final conflict event,
		// so the framework can pair them.
		String conflictId	=	result.getConflictId();
		
		// create conflict data based on local snapshot
		{
			// getConflictingSnapshot is treated as the local version and getSnapshot, below, as
			// the remote one.
			Snapshot	snapshot		=	result.getConflictingSnapshot();
			SnapshotMetadata meta		=	snapshot.getMetadata();
			String		description		=	meta.getDescription();
			long		playTime		=	meta.getPlayedTime();
			long		lastModified	=	meta.getLastModifiedTimestamp();
			// Data stays null when reading fails, and the conflict data is still created with a
			// null payload, so both halves always exist before the event.
			byte[]		data			=	null;
			try
			{
				data	=	snapshot.getSnapshotContents().readFully();
			}
			catch (IOException e)
			{
				FrameworkWrapper.logError("    Failed to load local snapshot data");
			}
			catch (NullPointerException e)
			{
				FrameworkWrapper.logError("    Failed to load local snapshot data:"+e.getMessage());
			}
			// Played time goes to the framework in whole seconds, as elsewhere: 95500 ms becomes
			// 95.
			CloudStorageManager.fireCreateNativeConflictDataLocal(mModuleIdentifier, conflictId, snapshotIdentifier, description, playTime / 1000, lastModified, data);
		}
		
		// create conflict data based on remote snapshot
		{
			Snapshot		snapshot		=	result.getSnapshot();
			SnapshotMetadata meta			=	snapshot.getMetadata();
			String			description		=	meta.getDescription();
			long			playTime		=	meta.getPlayedTime();
			long			lastModified	=	meta.getLastModifiedTimestamp();
			byte[]			data			=	null;
			try
			{
				data	=	snapshot.getSnapshotContents().readFully();
			}
			catch (IOException e)
			{
				FrameworkWrapper.logError("    Failed to load local snapshot data");
			}
			catch (NullPointerException e)
			{
				FrameworkWrapper.logError("exeption: "+e.getMessage());
			}
			CloudStorageManager.fireCreateNativeConflictDataRemote(mModuleIdentifier, conflictId, snapshotIdentifier, description, playTime / 1000, lastModified, data);
		}
		
		// notify listener of conflict - the remote/local data must already be created!
		CloudStorageManager.fireOnOpenSnapshotConflict(mModuleIdentifier, snapshotIdentifier, result.getConflictId());
	}
	
	private void resolveSnapshotCreateConflict(final OpenSnapshotResult conflictResult, final String snapshotIdentifier)
	{
		// The resolution goes to the snapshot id of the conflicting result, while mOpenSnapshots
		// and all callbacks use the identifier the caller passed to openSnapshot.
		final String	snapshotId	=	conflictResult.getSnapshot().getMetadata().getSnapshotId();
		// Each call starts a new AsyncTask; a further conflict calls this method again with the
		// new result, with no count of attempts.
		new AsyncTask<Void, Void, OpenSnapshotResult>()
		{
			@Override
			protected OpenSnapshotResult doInBackground(Void... params)
			{
				// Resolve
				String conflictId					=	conflictResult.getConflictId();
				SnapshotContents resolvedContents	=	conflictResult.getResolutionSnapshotContents(); 
				
				// Our resolution: Write an empty byte array
				resolvedContents.writeBytes(new byte[0]);
				
				SnapshotMetadataChange.Builder changeBuilder = new SnapshotMetadataChange.Builder();						
				// An empty description and 0 ms of played time make the resolved snapshot look
				// freshly created.
				changeBuilder.setDescription("");
				changeBuilder.setPlayedTimeMillis(0);
				// Results in a snapshot with description "" and 0 playedTime.
				SnapshotMetadataChange change = changeBuilder.build();
				
				return SnapshotAPI.resolveConflict(mGameHelper, conflictId, snapshotId, change, resolvedContents);
			}
			@Override
			protected void onPostExecute(OpenSnapshotResult result)
			{
				if (result == null)
				{
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else
				{
					int statusCode	=	result.getStatus().getStatusCode();
					if (mEnableDebugLogs)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotCreateConflict()\n");
						sb.append("    onPostExecute Status: ").append(statusCode).append("\n");
						sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}
					try
					{
						// On OK, the snapshot is stored before its data is read, so it stays in
						// mOpenSnapshots even if readFully then fails.
						Snapshot snapshot = result.getSnapshot();
						
						if (statusCode == GamesStatusCodes.STATUS_OK)
						{
							// Store the snapshot
							mOpenSnapshots.put(snapshotIdentifier, snapshot);
							// read it fully
							byte[] data = snapshot.getSnapshotContents().readFully();
							// Push it via callback and we are done...
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000, snapshot.getMetadata().getLastModifiedTimestamp(), data);
							// and created new
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, true);
						}
						else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
						{
							// again conflict - we try again
							resolveSnapshotCreateConflict(result, snapshotIdentifier);
						}
						else
						{
							// Could not open the Snapshot for a variety of reasons
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						}
					}
					catch (IOException e)
					{
						// Only readFully throws IOException here, so this failure fires after the
						// snapshot was already stored as open.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Receives the ImageManager callback for one cover request and remembers which snapshot it
	 * belongs to.
	 */
	private class DownloadImageTask	implements ImageManager.OnImageLoadedListener
	{
		private String mSnapshotIdentifier;

		DownloadImageTask(String snapshotIdentifier)
		{
			mSnapshotIdentifier	=	snapshotIdentifier;
		}

		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
		{
			try
			{
				// A null drawable, or one that is not a BitmapDrawable, throws here; the catch
				// then reports a null image, so one event fires either way.
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				// Re-encoding as PNG gives the framework the cover as a byte array, whatever
				// format it was downloaded in.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bStream);
				
				CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, bStream.toByteArray());
			}
			catch (Exception e)
			{
				FrameworkWrapper.logError("Failed to load snapshot cover image: "+e.getMessage());
				CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, null);
			}
		}
	}

}
