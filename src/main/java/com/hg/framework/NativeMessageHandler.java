package com.hg.framework;

import com.hg.framework.listener.IAdBackendListener;
import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.listener.IInterstitialBackendListener;
import com.hg.framework.listener.IMoreGamesBackendListener;
import com.hg.framework.listener.IVirtualCurrencyBackendListener;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.hg.framework.manager.billing.BillingError;

/**
 * This class handles native callback messages from the native C/C++ code.
 */
public class NativeMessageHandler {
  /**
   * Fires the given C/C++ callback.
   * 
   * @param callbackObject
   *          the callback object that contains the callback method, see {@link FrameworkWrapperPlatform.CallbackObjects}
   * @param callbackMethod
   *          the callback method to fire, see any of the classes whose identifier is listed above
   * @param moduleIdentifier
   *          the module identifier of the module that triggered the callback
   * @see #fireNativeCallback(int, int, String, String[])
   */
  private static native void jniFireNativeCallback(
      int callbackObject,
      int callbackMethod,
      String moduleIdentifier,
      String[] args,
      byte[] data
  );

  /**
   * callbackMethod is an ordinal of AdManager.CallbackMethods. Values outside that range are
   * dropped without notice. Reordering the enum constants changes which index selects which
   * callback.
   */
  private static void fireAdBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < AdManager.CallbackMethods.values().length) {
      AdManager.CallbackMethods callbackMethodEnum = AdManager.CallbackMethods.values()[callbackMethod];

      // Every registered listener gets the same callback, in iteration order. If a listener or an
      // argument parse throws, delivery to the listeners after it stops. With no listeners, args
      // is never read.
      for(final IAdBackendListener listener: AdManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
        case CALLBACK_ON_REQUEST_AD_SUCCESS:
          listener.onRequestAdSuccess(moduleIdentifier);
          break;
        case CALLBACK_ON_REQUEST_AD_FAILURE:
          // args[0] must hold the decimal ordinal of an AdError, for example "0" for the first
          // constant. The value is parsed again for each listener.
          AdError error = AdError.values()[Integer.valueOf(args[0])];
          listener.onRequestAdFailure(moduleIdentifier, error);
          break;
        case CALLBACK_ON_PRESENT_AD:
          listener.onPresentAd(moduleIdentifier);
          break;
        case CALLBACK_ON_DISMISS_AD:
          listener.onDismissAd(moduleIdentifier);
          break;
        case CALLBACK_ON_LEAVE_APPLICATION:
          listener.onLeaveApplication(moduleIdentifier);
          break;
        case CALLBACK_ON_PRESS_REMOVE_AD_BUTTON:
          listener.onPressRemoveAdButton(moduleIdentifier);
          break;
        // Returning here rather than breaking leaves the loop. Every listener sees the same
        // constant, so the constant is skipped for all of them.
        default:
          return;
        }
      }
    }
  }

  /**
   * Same ordinal rule as the ad callbacks, using BillingManager.CallbackMethods.
   */
  private static void fireBillingBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < BillingManager.CallbackMethods.values().length) {
      BillingManager.CallbackMethods callbackMethodEnum = BillingManager.CallbackMethods.values()[callbackMethod];

      for(final IBillingBackendListener listener: BillingManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
        case CALLBACK_ON_REQUEST_PURCHASE_SUCCESS:
          // args[0] identifies the purchase and args[1] must parse as an integer.
          listener.onRequestPurchaseSuccess(moduleIdentifier, args[0], Integer.valueOf(args[1]));
          break;
        case CALLBACK_ON_REQUEST_PURCHASE_FAILURE:
          // Here the error ordinal is in args[1], while args[0] still identifies the purchase.
          BillingError error = BillingError.values()[Integer.valueOf(args[1])];
          listener.onRequestPurchaseFailure(moduleIdentifier, args[0], error);
          break;
        case CALLBACK_ON_TRANSACTION_RESTORED:
          listener.onTransactionRestored(moduleIdentifier, args[0], Integer.valueOf(args[1]));
          break;
        case CALLBACK_ON_INAPP_PURCHASE_SUPPORTED:
          // Only an integer value of 1 counts as supported. Any other integer, such as 0 or 2,
          // counts as unsupported.
          listener.onInAppPurchaseSupported(moduleIdentifier, Integer.valueOf(args[0]) == 1);
          break;
        case CALLBACK_CREATE_NATIVE_ITEM_INFORMATION:
          // This needs at least three entries in args, passed on unparsed.
          listener.onCreateNativeItemInformation(moduleIdentifier, args[0], args[1], args[2]);
          break;
        case CALLBACK_ON_RECEIVED_ITEM_INFORMATION:
          listener.onReceivedItemInformation(moduleIdentifier);
          break;
        default:
          return;
        }
      }
      // A purchase or restore is consumed once, after every listener has been told.
      if(callbackMethodEnum == BillingManager.CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS
          || callbackMethodEnum == BillingManager.CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED) {
        BillingManager.consumePurchase(moduleIdentifier, args[0]);
      }
    }
  }

  /**
   * Same ordinal rule, using DialogManager.CallbackMethods. args[0] must parse as an integer.
   */
  private static void fireDialogBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < DialogManager.CallbackMethods.values().length) {
      DialogManager.CallbackMethods callbackMethodEnum = DialogManager.CallbackMethods.values()[callbackMethod];

      for(final IDialogBackendListener listener : DialogManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
          case CALLBACK_ON_DIALOG_BUTTON_PRESSED:
            listener.onDialogButtonPressed(moduleIdentifier, Integer.valueOf(args[0]));
            break;
          default:
            return;
        }
      }
    }
  }

  /**
   * Same ordinal rule, using InterstitialManager.CallbackMethods.
   */
  private static void fireInterstitialBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < InterstitialManager.CallbackMethods.values().length) {
      InterstitialManager.CallbackMethods callbackMethodEnum = InterstitialManager.CallbackMethods.values()[callbackMethod];

      for(final IInterstitialBackendListener listener: InterstitialManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
        case CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED:
          listener.onInterstitialReceived(moduleIdentifier);
          break;
        case CALLBACK_REWARDED_INTERSTITIAL_RECEIVED:
          // args[0] must parse as an integer for both rewarded callbacks.
          listener.onRewardedInterstitialReceived(moduleIdentifier, Integer.valueOf(args[0]));
          break;
        case CALLBACK_REWARDED_INTERSTITIAL_FINISHED:
          listener.onRewardedInterstitialFinished(moduleIdentifier, Integer.valueOf(args[0]));
          break;
        case CALLBACK_FAILED_INTERSTITIAL:
          // args[0] must hold the decimal ordinal of an InterstitialManager.InterstitialErrors
          // value.
          InterstitialManager.InterstitialErrors error = InterstitialManager.InterstitialErrors.values()[Integer.valueOf(args[0])];
          listener.onFailedToReceiveInterstitial(moduleIdentifier, error);
          break;
        case CALLBACK_PRESENT_INTERSTITIAL:
          listener.onPresentInterstitial(moduleIdentifier);
          break;
        case CALLBACK_DISMISS_INTERSTITIAL:
          listener.onInterstitialDismissed(moduleIdentifier);
          break;
        case CALLBACK_LEAVE_APPLICATION:
          listener.onLeaveApplication(moduleIdentifier);
          break;
        default:
          return;
        }
      }
    }
  }

  /**
   * Same ordinal rule, using MoreGamesManager.CallbackMethods. No args are read.
   */
  private static void fireMoreGamesBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < MoreGamesManager.CallbackMethods.values().length) {
      MoreGamesManager.CallbackMethods callbackMethodEnum = MoreGamesManager.CallbackMethods.values()[callbackMethod];

      for(final IMoreGamesBackendListener listener : MoreGamesManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
          case CALLBACK_ON_PLAY_BUTTON_CLICKED:
            listener.onPlayButtonClicked(moduleIdentifier);
            break;
          default:
            return;
        }
      }
    }
  }

  /**
   * Fires the given C/C++ callback without any additional parameters.
   * 
   * @param callbackObject
   *          the callback object that contains the callback method, see {@link FrameworkWrapperPlatform.CallbackObjects}
   * @param callbackMethod
   *          the callback method to fire, see any of the classes whose identifier is listed above
   * @param moduleIdentifier
   *          the module identifier of the module that triggered the callback
   */
  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier) {
    // args and data are passed as null. Use this overload only for callbacks that read no args, or
    // parsing args[0] throws.
    fireNativeCallback(callbackObject, callbackMethod, moduleIdentifier, null, null);
  }

  /**
   * Fires the given C/C++ callback.
   * 
   * @param callbackObject
   *          the callback object that contains the callback method, see {@link FrameworkWrapperPlatform.CallbackObjects}
   * @param callbackMethod
   *          the callback method to fire, see any of the classes whose identifier is listed above
   * @param moduleIdentifier
   *          the module identifier of the module that triggered the callback
   * @param args
   *          the arguments as a list of strings, see the specific callback method for further details
   */
  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] args) {
    // data is passed as null. None of the dispatch methods read data.
    fireNativeCallback(callbackObject, callbackMethod, moduleIdentifier, args, null);
  }

  /**
   * Fires the given C/C++ callback.
   * 
   * @param callbackObject
   *          the callback object that contains the callback method, see {@link FrameworkWrapperPlatform.CallbackObjects}
   * @param callbackMethod
   *          the callback method to fire, see any of the classes whose identifier is listed above
   * @param moduleIdentifier
   *          the module identifier of the module that triggered the callback
   * @param args
   *          the additional arguments as a list of strings, see the specific callback method for further details
   * @param data
   *          the optional data as a byte array, used for callbacks with large volumes of data
   * @see #jniFireNativeCallback(int, int, String, String[], byte[])
   */
  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    // callbackObject is an ordinal of FrameworkWrapperPlatform.CallbackObjects. Out-of-range
    // values are ignored, and reordering the constants reroutes every caller.
    if(callbackObject >= 0 && callbackObject < FrameworkWrapperPlatform.CallbackObjects.values().length) {
      FrameworkWrapperPlatform.CallbackObjects callbackObjectEnum = FrameworkWrapperPlatform.CallbackObjects.values()[callbackObject];

      switch(callbackObjectEnum) {
      case AD_MANAGER:
        fireAdBackendCallback(callbackMethod, moduleIdentifier, args, data);
        break;
      case VIRTUAL_CURRENCY_MANAGER:
        fireVirtualCurrencyBackendCallback(callbackMethod, moduleIdentifier, args, data);
        break;
      case BILLING_MANAGER:
        fireBillingBackendCallback(callbackMethod, moduleIdentifier, args, data);
        break;
      case INTERSTITIAL_MANAGER:
        fireInterstitialBackendCallback(callbackMethod, moduleIdentifier, args, data);
        break;
      case MORE_GAMES_MANAGER:
        fireMoreGamesBackendCallback(callbackMethod, moduleIdentifier, args, data);
        break;
      case DIALOG_MANAGER:
        // With no break this falls into default, which does nothing.
        fireDialogBackendCallback(callbackMethod, moduleIdentifier, args, data);
      default:
        // do nothing
      }
    }
    jniFireNativeCallback(callbackObject, callbackMethod, moduleIdentifier, args, data);
  }

  /**
   * Same ordinal rule, using VirtualCurrencyManager.CallbackMethods.
   */
  private static void fireVirtualCurrencyBackendCallback(int callbackMethod, String moduleIdentifier, String[] args, byte[] data) {
    if(callbackMethod >= 0 && callbackMethod < VirtualCurrencyManager.CallbackMethods.values().length) {
      VirtualCurrencyManager.CallbackMethods callbackMethodEnum = VirtualCurrencyManager.CallbackMethods.values()[callbackMethod];

      for(final IVirtualCurrencyBackendListener listener: VirtualCurrencyManager.getBackendListeners()) {
        switch(callbackMethodEnum) {
        case CALLBACK_CURRENCY_UPDATE:
          // args[0] must parse as an integer.
          listener.onCurrencyUpdate(moduleIdentifier, Integer.valueOf(args[0]));
          break;
        case CALLBACK_OFFERWALL_CLOSED:
          listener.onOfferwallClosed(moduleIdentifier);
          break;
        default:
          return;
        }
      }
    }
  }
}
