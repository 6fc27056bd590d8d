package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Static registry of CloudStorageBackend instances keyed by backend key. Request methods forward
 * to the backend on the UI thread and drop unknown keys. The fire* methods report results to
 * native code through the handle set by configure.
 */
public class CloudStorageManager
{
	/**
	 * Enum with the callback method types.
	 */
	private static enum CloudStorageCallbacks 
	{
		/**
		 * The ordinal of each constant is the callback id sent to native code, so the declaration
		 * order must match the native side. Adding a constant anywhere but the end renumbers the
		 * rest.
		 */
		@SuppressWarnings("javadoc")
		CALLBACK_ON_LOGIN_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_LOGIN_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_LOGOUT_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_SNAPSHOT_UI_CLOSED,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_OPEN_SNAPSHOT_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_SAVE_SNAPSHOT_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_DELETE_SNAPSHOT_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_SNAPSHOT_SELECTED,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED,
		
		@SuppressWarnings("javadoc")
		CALLBACK_CREATE_NATIVE_SNAPSHOT,
		
		@SuppressWarnings("javadoc")
		CALLBACK_CREATE_NATIVE_COVER_IMAGE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL,
		
		@SuppressWarnings("javadoc")
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static int sCallbackObject = 0;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static HashMap <String, CloudStorageBackend> sBackends = new HashMap<String, CloudStorageBackend>();
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Initializes the class.
	 * @param callbackObject id of the callback object
	 */
	public static void configure (int callbackObject)
	{
		// Callbacks fired before this is called carry handle 0.
		sCallbackObject = callbackObject;
	}
	
	
	/**
	 * Creates a CloudStorageBackend.
	 */
	public static boolean create(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		// Returns false when reflection failed, and the map is then unchanged.
		CloudStorageBackend backend = createBackend(backendKey, backendclass, parameterList);
		if (backend != null)
		{
			// An existing backend under the same key is replaced without being disposed.
			sBackends.put(backendKey, backend);
			return true;
		} 
		return false;
	}
	
	/**
	 * The backend class needs a public constructor taking (String, HashMap). A class outside the
	 * CloudStorageBackend hierarchy throws ClassCastException, which is not among the caught
	 * exceptions.
	 */
	private static CloudStorageBackend createBackend(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		CloudStorageBackend backend = null;
		try {
			Class<?> classObject = Class.forName(backendclass);
			backend = (CloudStorageBackend)classObject.getConstructor(String.class, HashMap.class).newInstance(backendKey, parameterList);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}
	
	
	/**
	 * Deletes a snapshot.
	 */
	public static void deleteSnapshot (String backendKey, final String snapshotIdentifier)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.deleteSnapshot(snapshotIdentifier);
				}
			});
		}
	}
	
	
	/**
	 * Discards and unloads the {@link CloudStorageBackend}.
	 */
	public static void dispose (String backendKey)
	{
		// The backend is removed synchronously, so requests for this key are dropped from now on
		// even though dispose itself runs later on the UI thread.
		final CloudStorageBackend backend = sBackends.remove(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}
	
	
	/**
	 * Sends a event to the native code for the local data of a conflict.
	 */
	public static void fireCreateNativeConflictDataLocal (String backendKey, String snapshotIdentifier, String conflictIdentifier, String description, long playtimeSeconds, long modifiedMilliseconds, byte[] data)
	{
		// The string parameters are snapshot id, conflict id, description, playtime in seconds and
		// modification time in milliseconds, in that order. The raw bytes travel separately. For
		// example, 90 minutes of play is sent as "5400".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL.ordinal(), backendKey, 
				new String[]{snapshotIdentifier,
				conflictIdentifier,
				description,
				String.valueOf(playtimeSeconds),
				String.valueOf(modifiedMilliseconds)},
				data);
	}
	
	
	/**
	 * Sends a event to the native code for the remote data of a conflict.
	 */
	public static void fireCreateNativeConflictDataRemote (String backendKey, String snapshotIdentifier, String conflictIdentifier, String description, long playtimeSeconds, long modifiedMilliseconds, byte[] data)
	{
		// Uses the same layout as the local variant. Only the callback id tells native code which
		// side of the conflict this is.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE.ordinal(), backendKey, 
				new String[]{snapshotIdentifier,
				conflictIdentifier,
				description,
				String.valueOf(playtimeSeconds),
				String.valueOf(modifiedMilliseconds)},
				data);
	}
	
	
	/**
	 * Carries the cover image bytes for the snapshot named by identifier, with the identifier as
	 * the only string parameter.
	 */
	public static void fireCreateNativeCoverImage (String backendKey, String identifier, byte[] data)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_CREATE_NATIVE_COVER_IMAGE.ordinal(), backendKey, 
				new String[]{identifier},
				data);
	}
	
	
	/**
	 * Sends a event to the native code for a created snapshot.
	 */
	public static void fireCreateNativeSnapshot (String backendKey, String identifier, String description, long playtimeSeconds, long modifiedMilliseconds, byte[] data)
	{
		// Like the conflict data but without a conflict id: identifier, description, playtime
		// seconds and modified milliseconds, followed by the bytes.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_CREATE_NATIVE_SNAPSHOT.ordinal(), backendKey, 
				new String[]{identifier,
				description,
				String.valueOf(playtimeSeconds),
				String.valueOf(modifiedMilliseconds)},
				data);
	}
	
	
	/**
	 * Sends a event to the native code that the delete operation has failed.
	 */
	public static void fireOnDeleteSnapshotFailure (String backendKey, String snapshotIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_DELETE_SNAPSHOT_FAILURE.ordinal(), backendKey,
				new String[]{snapshotIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that the delete operation has succeeded.
	 */
	public static void fireOnDeleteSnapshotSuccess (String backendKey, String snapshotIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS.ordinal(), backendKey,
				new String[]{snapshotIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that the load operation has failed.
	 */
	public static void fireOnLoadSnapshotsFailure (String backendKey)
	{
		// Passes an explicit null parameter array, unlike the login callbacks, which use the
		// overload without one.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE.ordinal(), backendKey, null);
	}
	
	
	/**
	 * Sends a event to the native code that the load operation has succeeded.
	 */
	public static void fireOnLoadSnapshotsSuccess (String backendKey, String[] snapshotIdentifiers)
	{
		// The identifiers are passed as the parameter array itself, so an empty array reports zero
		// snapshots.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS.ordinal(), backendKey,
				snapshotIdentifiers);
	}
	
	
	/**
	 * Sends a event to the native code that the login operation has failed.
	 */
	public static void fireOnLoginFailure (String backendKey)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_LOGIN_FAILURE.ordinal(), backendKey);
	}
	
	
	/**
	 * Sends a event to the native code that the login operation has succeeded.
	 */
	public static void fireOnLoginSuccess (String backendKey)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_LOGIN_SUCCESS.ordinal(), backendKey);
	}
	
	
	/**
	 * Sends a event to the native code that the logout operation has succeeded.
	 */
	public static void fireOnLogoutSuccess (String backendKey)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_LOGOUT_SUCCESS.ordinal(), backendKey);
	}
	
	
	/**
	 * Sends a event to the native code for a conflict at opening a snapshot.
	 */
	public static void fireOnOpenSnapshotConflict (String backendKey, String snapshotIdentifier, String conflictIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT.ordinal(), backendKey, 
				new String[]{snapshotIdentifier, 
				conflictIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that opening a snapshot has failed.
	 */
	public static void fireOnOpenSnapshotFailure (String backendKey, String snapshotIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_OPEN_SNAPSHOT_FAILURE.ordinal(), backendKey, 
				new String[]{snapshotIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that opening a snapshot has succeeded.
	 */
	public static void fireOnOpenSnapshotSuccess (String backendKey, String snapshotIdentifier, boolean created)
	{
		// created is sent as "1" or "0" after the identifier.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS.ordinal(), backendKey, 
				new String[]{snapshotIdentifier, 
				(created ? "1" : "0")});
	}
	
	
	/**
	 * Sends a event to the native code that a pending snapshot has been received.
	 */
	public static void fireOnPendingSnapshotReceived (String backendKey, String snapshotIdentifier, boolean isJSON)
	{
		// isJSON is sent as "1" or "0" after the identifier.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED.ordinal(), backendKey, 
				new String[]{snapshotIdentifier, 
				(isJSON ? "1" : "0")});
	}
	
	
	/**
	 * Sends a event to the native code that a save operation has failed.
	 */
	public static void fireOnSaveSnapshotFailure (String backendKey, String snapshotIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_SAVE_SNAPSHOT_FAILURE.ordinal(), backendKey, 
				new String[]{snapshotIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that a save operation has succeeded.
	 */
	public static void fireOnSaveSnapshotSuccess (String backendKey, String snapshotIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS.ordinal(), backendKey, 
				new String[]{snapshotIdentifier});
	}
	
	
	/**
	 * Sends a event to the native code that a snapshot has been selected.
	 */
	public static void fireOnSnapshotSelected (String backendKey, String snapshotIdentifier, boolean allowDeletion)
	{
		// allowDeletion is sent as "1" or "0" after the identifier.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_SNAPSHOT_SELECTED.ordinal(), backendKey, 
				new String[]{snapshotIdentifier, 
				(allowDeletion ? "1" : "0")});
	}
	
	
	/**
	 * Sends a event to the native code that the snapshot ui has been closed.
	 */
	public static void fireOnSnapshotUIClosed (String backendKey)
	{
		// Like the load failure, this passes an explicit null parameter array.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CloudStorageCallbacks.CALLBACK_ON_SNAPSHOT_UI_CLOSED.ordinal(), backendKey, null);
	}
	
	
	/**
	 * Initializes the {@link CloudStorageBackend}.
	 */
	public static void init (String backendKey)
	{
		// Like the other requests, a key with no backend is dropped.
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend == null)
		{
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				backend.init();
			}
		});
	}
	
	
	/**
	 * @return true if the backend reports the cloud storage as available.
	 */
	public static boolean isCloudStorageAvailable (String backendKey)
	{
		// Runs synchronously on the calling thread rather than the UI thread. An unknown key
		// reports false.
		CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend == null)
		{
			return false;
		}
		else
		{
			return backend.isCloudStorageAvailable();
		}
	}
	
	
	/**
	 * Requests a snapshot load.
	 */
	public static void loadSnapshots (String backendKey, final boolean forceReload)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			// From a non-UI thread this returns before the backend starts loading, and results
			// arrive later through the fire* callbacks.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.loadSnapshots(forceReload);
				}
			});
		}
	}
	
	
	/**
	 * Start a login request for the cloud save feature.
	 */
	public static void login (String backendKey)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.login();
				}
			});
		}
	}
	
	
	public static void logout (String backendKey)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.logout();
				}
			});
		}
	}
	
	
	/**
	 * Requests opening a snapshot.
	 */
	public static void openSnapshot (String backendKey, final String identifier, final boolean createIfNotExists)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.openSnapshot(identifier, createIfNotExists);
				}
			});
		}
	}
	
	
	public static void requestCoverImage  (String backendKey, final String identifier)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestCoverImage(identifier);
				}
			});
		}
	}
	
	
	/**
	 * Resolves a conflict at opening a snapshot.
	 */
	public static void resolveSnapshotConflict (String backendKey, final String identifier, final String conflictIdentifier, final String description, final long duration, final byte[] data)
	{
		// The data array is captured by reference and only read when run executes. The caller must
		// therefore not change it after this call.
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.resolveSnapshotConflict(identifier, conflictIdentifier, description, duration, data);
				}
			});
		}
	}
	
	
	/**
	 * Request a save operation.
	 */
	public static void saveSnapshot (String backendKey, final String snapshotIdentifier, final String description, final long duration, final byte[] data)
	{
		// duration and data are forwarded unchanged. As with conflict resolution, the array must
		// stay untouched until the UI thread has run the request.
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.saveSnapshot(snapshotIdentifier, description, duration, data);
				}
			});
		}
	}
	
	
	/**
	 * Shows the native cloudstorage UI.
	 */
	public static void showSnapshots (String backendKey, final String title, final boolean allowsAdd, final boolean allowDeletion)
	{
		final CloudStorageBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.showSnapshots(title, allowsAdd, allowDeletion);
				}
			});
		}
	}
}
