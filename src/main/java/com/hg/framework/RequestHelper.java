package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingRequest.RecipientStatus;
import com.hg.framework.manager.SocialGamingRequest.RequestType;

import java.util.ArrayList;

/**
 * Helper class used to communicate request related information and actions
 * between {@link SocialGamingManager} and {@link SocialGamingBackendGooglePlay}.
 */
class RequestHelper
{
//- Fields -------------------------------------------------------------------

    private SocialGamingBackendGooglePlay    mBackend;
    private boolean                          mEnableDebugLogs;

//- Constructor --------------------------------------------------------------

    RequestHelper(SocialGamingBackendGooglePlay pBackend, boolean pEnableDebugLogs)
    {
        this.mBackend = pBackend;
        this.mEnableDebugLogs = pEnableDebugLogs;
    }

//- Helper Methods -----------------------------------------------------------

    /**
     * Creates a {@link SocialGamingRequest} from the passed {@link GameRequest} prototype.
     * @param pSourceRequest     The prototype to create the new request from.
     * @return The newly created {@link SocialGamingRequest}.
     */
    private SocialGamingRequest createRequest(GameRequest pSourceRequest)
    {
        // Builds the framework request and registers the sender and every recipient as native
        // players before the request is handed on, so listeners can resolve every player id it
        // references. An unknown type or recipient status throws IllegalArgumentException from the
        // mapping helpers, which aborts the whole conversion.
        SocialGamingRequest myRequest = new SocialGamingRequest(
                this.mBackend.getModuleIdentifier(),
                pSourceRequest.getRequestId(),
                pSourceRequest.getSender().getPlayerId(),
                mapRequestType(pSourceRequest.getType()),
                pSourceRequest.getData());

        // The same player can reach createNativePlayer more than once, for example as sender of
        // several requests in one load.
        this.mBackend.createNativePlayer(pSourceRequest.getSender());

        // Add Recipients
        for (Player recipient : pSourceRequest.getRecipients())
        {
            String recipientId = recipient.getPlayerId();

            this.mBackend.createNativePlayer(recipient);

            // Status and consumed flag are looked up per recipient id, so each recipient keeps its
            // own state on the shared request.
            myRequest.addRecipient(
                    recipientId,
                    mapRecipientStatus(pSourceRequest.getRecipientStatus(recipientId)),
                    pSourceRequest.isConsumed(recipientId));
        }

        return myRequest;
    }

    /**
     * Maps the recipient status type constant from the GPGS API to the Social Gaming API enum value.
     * @param pRecipientStatus     The recipient status value from the GPGS API.
     * @return The matching {@link RecipientStatus} enum.
     * @throws {@link IllegalArgumentException} When the passed value is unknown.
     */
    private RecipientStatus mapRecipientStatus(int pRecipientStatus)
    {
        final RecipientStatus myStatus;

        // Only 0 (pending) and 1 (accepted) are mapped. Any other value throws, which makes
        // createRequest fail for the whole request.
        switch (pRecipientStatus)
        {
            case GameRequest.RECIPIENT_STATUS_PENDING:
                myStatus = RecipientStatus.RECIPIENT_STATUS_PENDING;
                break;
            case GameRequest.RECIPIENT_STATUS_ACCEPTED:
                myStatus = RecipientStatus.RECIPIENT_STATUS_ACCEPTED;
                break;
            default:
                throw new IllegalArgumentException("Invalid recipient status specified: " + pRecipientStatus);
        }

        return myStatus;
    }

    /**
     * Maps the request type constant from the GPGS API to the Social Gaming API enum value.
     * @param pRequestType     The request type value from the GPGS API.
     * @return The matching {@link RequestType} enum.
     * @throws {@link IllegalArgumentException} When the passed value is unknown.
     */
    private RequestType mapRequestType(int pRequestType)
    {
        final RequestType myType;

        // Only 1 (gift) and 2 (wish) are mapped. These are the same codes sendRequest sends and
        // getRequests loads per type.
        switch (pRequestType)
        {
            case GameRequest.TYPE_GIFT:
                myType = RequestType.GIFT;
                break;
            case GameRequest.TYPE_WISH:
                myType = RequestType.WISH;
                break;
            default:
                throw new IllegalArgumentException("Invalid request type specified: " + pRequestType);
        }

        return myType;
    }

//- Action Methods -----------------------------------------------------------

    /**
     * Accepts a single request with the matching pRequestId and fires the apropriate
     * event to the origin or any observer.
     * @param pRequestId     The request id to be accepted.
     */
    void acceptRequest(final String pRequestId)
    {
        // Null, empty or whitespace-only ids fail at once without calling the service. The failure
        // event then carries the id as it was passed, possibly null.
        if ((pRequestId == null) || (pRequestId.trim().length() == 0))
        {
            SocialGamingManager.fireOnFailedToAcceptRequest(this.mBackend.getModuleIdentifier(), pRequestId);
        }
        else
        {
            Games.Requests.acceptRequest(this.mBackend.getApiClient(), pRequestId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
            {
                @Override
                public void onResult(@NonNull Requests.UpdateRequestsResult pResult)
                {
                    for (String myRequestId : pResult.getRequestIds())
                    {
                        // Outcome 0 counts as handled and every other outcome fires the failure
                        // event. An empty id list in the result fires no event at all.
                        if (pResult.getRequestOutcome(myRequestId) == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS)
                        {
                            // The request was handled
                            SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), pRequestId);
                        }
                        else
                        {
                            // Something failed
                            SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), pRequestId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses a single request with the matching pRequestId and fires the apropriate
     * event to the origin or any observer.
     * @param pRequestId     The request id to be dismissed.
     */
    void dismissRequest(final String pRequestId)
    {
        // Same rules as acceptRequest: a blank id fails immediately and the service is never
        // called.
        if ((pRequestId == null) || (pRequestId.trim().length() == 0))
        {
            SocialGamingManager.fireOnFailedToDismissRequest(this.mBackend.getModuleIdentifier(), pRequestId);
        }
        else
        {
            Games.Requests.dismissRequest(this.mBackend.getApiClient(), pRequestId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
            {
                @Override
                public void onResult(@NonNull Requests.UpdateRequestsResult pResult)
                {
                    for (String myRequestId : pResult.getRequestIds())
                    {
                        // Outcome 0 counts as dismissed. As with accept, an empty result list
                        // fires nothing.
                        if (pResult.getRequestOutcome(myRequestId) == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS)
                        {
                            // The request was handled
                            SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), pRequestId);
                        }
                        else
                        {
                            // Something failed
                            SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), pRequestId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests an arraylist of {@link SocialGamingRequest} objects either addressed to
     * or sent by the current player based on the flag that was passed.
     * Events will fire when a request cannot be loaded or when the loading succeeds and
     * finally returns the list to the caller.
     * @param pInboxOnly     Set to true to load the requests addressed to the currently signed in
     * player. Otherwise load the requests sent by the player.
     */
    void getRequests(boolean pInboxOnly)
    {
        // Copied into a final local so the anonymous callback below can read it.
        final boolean myInboxOnly = pInboxOnly;
        // 0 = inbound, 1 = outbound
        int myRequestDirection = myInboxOnly ? Requests.REQUEST_DIRECTION_INBOUND : Requests.REQUEST_DIRECTION_OUTBOUND;

        // 65535 selects all request types
        PendingResult<Requests.LoadRequestsResult> myResult = Games.Requests.loadRequests(
                this.mBackend.getApiClient(),
                myRequestDirection,
                GameRequest.TYPE_ALL,
                Requests.SORT_ORDER_SOCIAL_AGGREGATION);

        // The callback fires either the failure event or the received event, never both. Both
        // carry the inbox flag so the caller can tell the two lists apart.
        myResult.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
        {
            @Override
            public void onResult(@NonNull Requests.LoadRequestsResult pResult)
            {
                // Always created, but only filled and logged when debug logging is on.
                StringBuilder myDebugString = new StringBuilder();

                if (mEnableDebugLogs)
                {
                    myDebugString.append("SocialGamingBackendGooglePlay(): onRequestsLoaded()\n");
                    myDebugString.append("    StatusCode: ").append(pResult.getStatus().getStatusCode()).append("\n");
                    myDebugString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                }

                // On any non-OK status no list is delivered, not even an empty one. The debug
                // report logged here holds only the header.
                if (pResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
                {
                    SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier(), myInboxOnly);

                    if (mEnableDebugLogs)
                    {
                        FrameworkWrapper.logDebug(myDebugString.toString());
                    }
                }
                else
                {
                    // Gifts are collected before wishes, so the delivered list keeps that order.
                    // If both buffers are missing, an empty list is still delivered.
                    ArrayList<SocialGamingRequest> myRequests = new ArrayList<SocialGamingRequest>();
                    SocialGamingRequest myNewRequest = null;

                    // Two passes, one per request type, because the result hands out a separate
                    // buffer for each type.
                    for (int i = 0; i < 2; i++)
                    {
                        // 1 = gifts, 2 = wishes
                        int myType = (i == 0) ? GameRequest.TYPE_GIFT : GameRequest.TYPE_WISH;
                        GameRequestBuffer myRequestBuffer = pResult.getRequests(myType);

                        // A missing buffer for one type is skipped and the other type is still
                        // read.
                        if (myRequestBuffer != null)
                        {
                            int myCount = myRequestBuffer.getCount();

                            if (mEnableDebugLogs)
                            {
                                myDebugString.append("\n    RequestCount (").append(i == 0 ? "Gifts): " : "Wishes): ");
                                myDebugString.append(myCount);
                            }

                            for (int j = 0; j < myCount; j++)
                            {
                                GameRequest myRequest = myRequestBuffer.get(j);

                                if (mEnableDebugLogs)
                                {
                                    myDebugString.append("\n    Request: ");
                                    myDebugString.append(myRequest.getRequestId());
                                    myDebugString.append("\n      Type: ");
                                    myDebugString.append(myRequest.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish");
                                    myDebugString.append("\n      Sender: ");
                                    myDebugString.append(myRequest.getSender().getDisplayName()).append("(").append(myRequest.getSender().getPlayerId()).append(")");
                                    myDebugString.append("\n      Data Size: ");
                                    myDebugString.append(myRequest.getData() == null ? "0" : myRequest.getData().length);
                                    myDebugString.append("\n      Consumed: ");
                                    myDebugString.append(myRequest.isConsumed(myRequest.getRecipients().get(0).getPlayerId()));
                                }

                                // Each entry is converted while its buffer is still open, before
                                // release() below invalidates the buffer's entries.
                                myNewRequest = createRequest(myRequest);
                                myRequests.add(myNewRequest);
                            }

                            // Released per type once all its entries have been converted.
                            myRequestBuffer.release();
                        }
                    }

                    if (mEnableDebugLogs)
                    {
                        FrameworkWrapper.logDebug(myDebugString.toString());
                    }

                    SocialGamingManager.fireOnReceivedRequests(mBackend.getModuleIdentifier(), myInboxOnly, myRequests);
                }
            }
        });
    }

    /**
     * Handles the native return value of the request inbox view.
     * @param pResultCode     The numerical result code for the window that closes.
     * @param pIntent     The intent containing information about the close call.
     */
    void onRequestInboxClosed(int pResultCode, Intent pIntent)
    {
        if (this.mEnableDebugLogs)
        {
            StringBuilder myBuilder = new StringBuilder();

            myBuilder.append("SocialGamingBackendGooglePlay(): onRequestInboxClosed()\n");
            myBuilder.append("    StatusCode: ").append(pResultCode).append("\n");
            myBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(myBuilder.toString());
        }

        // Fire OnSocialGamingUIClosed event
        SocialGamingManager.fireOnSocialGamingUIClosed(this.mBackend.getModuleIdentifier());

        // Selections are delivered only for an OK result with an intent. A cancel or any other
        // code ends after the UI-closed event. Inbox selections are always reported with
        // pFireDaily false.
        if ((pResultCode == Activity.RESULT_OK) && (pIntent != null))
        {
            // Get the selected requests
            ArrayList<GameRequest> myRequestArray = Games.Requests.getGameRequestsFromInboxResponse(pIntent);

            // Handle received requests
            onRequestsSelected(myRequestArray, false);
        }
    }

    /**
     * Sends an event to the listeners indicating that a request was received.
     * This occurs when the in-app broadcast is received.
     * @param pRequest     The request that was received.
     */
    void onRequestReceived(GameRequest pRequest)
    {
        // Conversion also registers the sender and recipients as native players before listeners
        // see the request.
        SocialGamingRequest myRequest = createRequest(pRequest);

        SocialGamingManager.fireOnRequestReceived(this.mBackend.getModuleIdentifier(), myRequest);
    }

    /**
     * Sends an event to the listeners indicating that a request is no longer available to the player.
     * This occurs when the in-app broadcast is received.
     * @param pRequestId     The id of the request that was removed.
     */
    void onRequestRemoved(String pRequestId)
    {
        SocialGamingManager.fireOnRequestRemoved(this.mBackend.getModuleIdentifier(), pRequestId);
    }

    /**
     * Handles the selection of a list of {@link GameRequest} prototypes and creates the
     * {@link SocialGamingRequest} objects to pass them to the listeners.
     * @param pSelectedRequests     The original selected request prototype list.
     */
    void onRequestsSelected(ArrayList<GameRequest> pSelectedRequests, boolean pFireDaily)
    {
        // Stays null when debug logging is off, which is why every later use checks it.
        StringBuilder myDebugString = null;

        if (this.mEnableDebugLogs)
        {
            myDebugString = new StringBuilder();

            myDebugString.append("SocialGamingBackendGooglePlay(): onRequestsSelected()\n");
            myDebugString.append("    Request Count: ").append(pSelectedRequests == null ? "0" : pSelectedRequests.size()).append("\n");
            myDebugString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        }

        // A null or empty selection fires no event; only the debug report is logged.
        if ((pSelectedRequests != null) && (pSelectedRequests.size() > 0))
        {
            ArrayList<SocialGamingRequest> myRequests = new ArrayList<SocialGamingRequest>();

            for (GameRequest myRequest: pSelectedRequests)
            {
                if (this.mEnableDebugLogs)
                {
                    if (myDebugString != null)
                    {
                        myDebugString.append("\n    Request: ");
                        myDebugString.append(myRequest.getRequestId());
                        myDebugString.append("\n      Type: ");
                        myDebugString.append(myRequest.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish");
                        myDebugString.append("\n      Sender: ");
                        myDebugString.append(myRequest.getSender().getDisplayName()).append("(").append(myRequest.getSender().getPlayerId()).append(")");
                        myDebugString.append("\n      Data Size: ");
                        myDebugString.append(myRequest.getData() == null ? "0" : myRequest.getData().length);
                        myDebugString.append("\n      Consumed: ");
                        myDebugString.append(myRequest.isConsumed(myRequest.getRecipients().get(0).getPlayerId()));
                    }
                }

                myRequests.add(createRequest(myRequest));
            }

            // One event carries all converted requests, in the order of the selection. pFireDaily
            // is passed through unchanged.
            SocialGamingManager.fireOnRequestsSelected(
                    this.mBackend.getModuleIdentifier(),
                    myRequests,
                    pFireDaily);
        }

        if (this.mEnableDebugLogs)
        {
            if (myDebugString != null)
            {
                FrameworkWrapper.logDebug(myDebugString.toString());
            }
        }
    }

    /**
     * Handles the native return value of the request send view.
     * @param pResultCode     The numerical result code for the window that closes.
     */
    void onSendRequestUIClosed(int pResultCode)
    {
        if (this.mEnableDebugLogs)
        {
            StringBuilder myBuilder = new StringBuilder();

            myBuilder.append("SocialGamingBackendGooglePlay(): onSendRequestUIClosed()\n");
            myBuilder.append("    StatusCode: ").append(pResultCode).append("\n");
            myBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(myBuilder.toString());
        }

        // Fire OnSocialGamingUIClosed event
        SocialGamingManager.fireOnSocialGamingUIClosed(this.mBackend.getModuleIdentifier());

        // Handle results; 10007 means sending the request failed
        if ((pResultCode == Activity.RESULT_CANCELED) || (pResultCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED))
        {
            // The flag is true only for a user cancel and false for the 10007 failure. Every other
            // code, including unknown ones, is reported as sent.
            SocialGamingManager.fireOnFailedToSendRequest(
                    this.mBackend.getModuleIdentifier(),
                    pResultCode == Activity.RESULT_CANCELED ? true : false);
        }
        else
        {
            SocialGamingManager.fireOnRequestSent(this.mBackend.getModuleIdentifier());
        }
    }

    /**
     * Opens the intent to send a request with the passed request data.
     * @param pRequestType     The type of request.
     * @param pData     The request data to be included.
     * @param pImageData     The encoded image to be used for the message.
     * @param pDescription     The additional short text description of the payload.
     */
    void sendRequest(RequestType pRequestType, byte[] pData, byte[] pImageData, String pDescription)
    {
        // Any type other than GIFT is sent as 2 (wish).
        int myType = (pRequestType == RequestType.GIFT) ? GameRequest.TYPE_GIFT : GameRequest.TYPE_WISH;
        // Null data becomes an empty payload, which always passes the size check below.
        byte[] myData = (pData != null) ? pData : new byte[0];
        // -1 uses the default request lifetime
        final int myRequestLifetimeDays = -1;
        Bitmap myImage = null;

        // An image that is absent or fails to decode (decodeByteArray returns null) leaves myImage
        // null, and the app icon is used instead.
        if (pImageData != null)
        {
        	FrameworkWrapper.logError("SocialGamingBackendGooglePlay: Failed to decode Icon Data: " + pImageData.length);
            myImage = BitmapFactory.decodeByteArray(pImageData, 0, pImageData.length);
        }

        Activity myActivity = FrameworkWrapper.getActivity();

        // getIdentifier returns 0 when the package has no drawable named "icon".
        if (myImage == null)
        {
            // Get the resource id for the app's 'icon' drawable
            int myDefaultIconResourceId = myActivity.getResources().getIdentifier("icon", "drawable", myActivity.getPackageName());

            // Fall back to the app icon
            myImage = BitmapFactory.decodeResource(myActivity.getResources(), myDefaultIconResourceId);
        }

        // Get max size allowed for the request data
        int myMaxSize = Games.Requests.getMaxPayloadSize(this.mBackend.getApiClient());

        // Make sure the data isn't larger than the maximum allowed size
        if (myData.length > myMaxSize)
        {
            // Oversized payloads fail without opening the send UI. false marks this as not a user
            // cancel.
            SocialGamingManager.fireOnFailedToSendRequest(this.mBackend.getModuleIdentifier(), false);
        }
        else
        {
            // Build the Intent that will be used to send the request
            Intent myRequestIntent = Games.Requests.getSendIntent(
                    this.mBackend.getApiClient(),
                    myType,
                    myData,
                    myRequestLifetimeDays,
                    myImage,
                    pDescription);

            // Uses the backend's send-request code so the result can be told apart from other
            // activity results.
            myActivity.startActivityForResult(myRequestIntent, this.mBackend.getSendRequestRequestCode());
        }
    }

    /**
     * Displays the self managed Request UI.
     */
    void showRequests()
    {
        // Definitions
        Intent myIntent;

        // Request the app's default inbox intent.
        myIntent = Games.Requests.getInboxIntent(this.mBackend.getApiClient());

        // Use the inbox request code to route the return values to the apropriate handler.
        Activity myActivity = FrameworkWrapper.getActivity();
        myActivity.startActivityForResult(myIntent, this.mBackend.getShowRequestInboxRequestCode());
    }
}
