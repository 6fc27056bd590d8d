package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IDialogBackendListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static registry of DialogBackend instances keyed by backend key. It has a single callback to
 * native code for pressed buttons.
 */
public class DialogManager
{
	public static enum CallbackMethods
	{
		/**
		 * Sent to native code as ordinal 0, so new constants must be added after it to keep that
		 * id.
		 */
		@SuppressWarnings("javadoc")
		CALLBACK_ON_DIALOG_BUTTON_PRESSED;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static int sCallbackObject = 0;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static HashMap <String, DialogBackend> sBackends = new HashMap<String, DialogBackend>();
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static ArrayList <IDialogBackendListener> backendListeners = new ArrayList<IDialogBackendListener>();
	
	/////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Initializes the class.
	 * @param callbackObject id of the callback object
	 */
	public static void configure (int callbackObject)
	{
		// Until this is called, callbacks go out with handle 0.
		sCallbackObject = callbackObject;
	}
	
	
	/**
	 * Creates a DialogBackend.
	 */
	public static boolean create(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		// False means reflection failed and nothing was stored. On success, any backend already
		// under this key is replaced without being disposed.
		DialogBackend backend = DialogManager.createBackend(backendKey, backendclass, parameterList);
		if (backend != null)
		{
			sBackends.put(backendKey, backend);
			return true;
		} 
		return false;
	}
	
	/**
	 * Needs a public (String, HashMap) constructor. A class that is not a DialogBackend throws
	 * ClassCastException, which is not caught here.
	 */
	private static DialogBackend createBackend(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		DialogBackend backend = null;
		try {
			Class<?> classObject = Class.forName(backendclass);
			backend = (DialogBackend)classObject.getConstructor(String.class, HashMap.class).newInstance(backendKey, parameterList);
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
	 * Discards and unloads the dialog backend.
	 * @param backendKey identifer of the backend
	 */
	public static void dispose (String backendKey)
	{
		final DialogBackend backend = sBackends.remove(backendKey);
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
	 * Sends an event callback that a button has been pressed at a dialog.
	 * @param backendKey identifier of the backend
	 * @param buttonIndex pressed button
	 */
	public static void fireOnDialogButtonPressed (String backendKey, int buttonIndex)
	{
		// The button index is sent as decimal text, so 1 becomes "1".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(),
				backendKey,
				new String[]{String.valueOf(buttonIndex)});
	}
	
	
	/**
	 * @return list of attached dialog backend listeners
	 */
	public static ArrayList <IDialogBackendListener> getBackendListeners ()
	{
		// Returns the live list rather than a copy.
		return backendListeners;
	}
	
	
	/**
	 * Initializes the dialog backend.
	 * @param backendKey identifier of the backend
	 */
	public static void init (String backendKey)
	{
		// Like the other requests, a key with no backend is dropped.
		final DialogBackend backend = sBackends.get(backendKey);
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
	 * Adds a listener which is notified about dialog backend events.
	 * @param listener instance implementing {@link IDialogBackendListener}
	 */
	public static void registerBackendListener (IDialogBackendListener listener)
	{
		if (backendListeners.contains(listener) == false)
			backendListeners.add(listener);
	}
	
	
	/**
	 * Removes a previously registered dialog instance.
	 * @param listener instance implementing {@link IDialogBackendListener}
	 */
	public static void unregisterBackendListener (IDialogBackendListener listener)
	{
		backendListeners.remove(listener);
	}

	
	/////////////////////////////////////////////////////////////////////////////


	/**
	 * Sends a request to the dialog backend to see if we should show a specific dialog.
	 * @param backendKey identifier of the backend
	 * @param dialogType the type of the dialog
	 * @return true if we should show the dialog, or false if it should be skipped
	 */
	public static boolean checkShowDialog (String backendKey, int dialogType)
	{
		// Runs on the calling thread and returns the backend's answer directly. An unknown key
		// returns false before dialogType is used.
		DialogBackend backend = sBackends.get(backendKey);
		if (backend == null)
		{
			return false;
		}
		else
		{
			// dialogType selects a DialogRequestType by ordinal and must lie in
			// 0..values().length-1. Anything else throws ArrayIndexOutOfBoundsException.
			return backend.checkShowDialog(DialogRequestType.values()[dialogType]);
		}
	}
	
	
	/**
	 * Sends a request to the dialog backend to show a specific dialog.
	 * @param backendKey identifier of the backend
	 * @param requestType the type of the dialog
	 */
	public static boolean requestDialog (String backendKey, int requestType)
	{
		DialogBackend backend = sBackends.get(backendKey);
		if (backend == null)
		{
			return false;
		}
		else
		{
			// Uses the same ordinal mapping and range rule as checkShowDialog.
			return backend.requestDialog(DialogRequestType.values()[requestType]);
		}
	}
	
	
	/**
	 * Forwards a pressed dialog button to the dialog backend.
	 * @param backendKey identifier of the backend
	 * @param buttonIndex button that was pressed
	 */
	public static void sendDialogButtonPressed (String backendKey, final int buttonIndex)
	{
		final DialogBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			// The press goes to the backend on the UI thread. The native notification is sent
			// separately through fireOnDialogButtonPressed.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.sendDialogButtonPressed(buttonIndex);
				}
			});
		}
	}
}
