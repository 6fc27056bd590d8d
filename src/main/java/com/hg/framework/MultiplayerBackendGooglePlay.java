/*
 * Bridges the framework's turn-based multiplayer interface to the Google Play Games turn-based
 * API. It translates matches, participants and results in both directions and reports every
 * outcome through MultiplayerManager's static fire methods. init registers two activity-result
 * request codes and attaches to GooglePlayServicesWrapper, which supplies the GameHelper whose
 * sign-in callbacks land in onSignInSucceeded and onSignInFailed; most operations check that this
 * helper is signed in before doing anything. Matches that arrive are cached in knownMatches by id
 * and rebuilt natively through createNativeMatch, and later calls read that cache. Starting a game
 * and opening the inbox launch platform activities whose answers come back in onActivityResult,
 * with the start request's bitmask and variant carried across in two paired queues.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.games.GameHelper;
import com.hg.framework.manager.MultiplayerBackend;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The backend used for turn-based multiplayer games based on Google Play.
 *
 */
public class MultiplayerBackendGooglePlay
    implements
        MultiplayerBackend,
        GameHelper.GameHelperListener,
        IActivityResultListener
{
    
    /**
     * Backend key for enabling debug logs on Google Play setups.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
    
    /** Key name for the match variant. */
    public static String MATCH_VARIANT = "internal_match_variant";
    
    // Components.
    private GameHelper              mGameHelper                         = null;
    
    // Internal.
    private final String            mModuleIdentifier;
    /**
     * Read once from the backend options. When true, nearly every method and callback builds a log
     * entry with its inputs and the current thread and passes it to FrameworkWrapper.logDebug;
     * when false, none of that string building happens.
     */
    private final boolean           mEnableDebugLogs;
    /**
     * Request codes handed out by PluginRegistry in init, one for the player picker and one for
     * the match inbox. Both stay 0 until init runs, so startTurnBasedGame and checkGames should
     * only be called after init. onActivityResult compares the incoming requestCode against these
     * two values to decide which activity answered, and dispose gives both codes back to the
     * registry.
     */
    private int                     activityResultSelectPlayers         = 0;
    private int                     activityResultCheckGames            = 0;
    
    /**
     * FIFO queues filled by startTurnBasedGame and drained from index 0 by onActivityResult. Every
     * add and every remove touches both queues together, so entry i of pendingBitmask always
     * belongs with entry i of pendingVariant, and a picker result always consumes the oldest
     * outstanding start request.
     */
    private Vector<Long>            pendingBitmask                      = new Vector<Long>();
    private Vector<Integer>         pendingVariant                      = new Vector<Integer>();
    
    /**
     * Guards onSignInSucceeded so the match-update and invitation listeners are created and
     * registered only on the first successful sign-in of this instance. dispose unregisters the
     * platform listeners but does not reset this flag.
     */
    private boolean                 listenersRegistered                 = false;
    /**
     * Both listener objects are created once in onSignInSucceeded and held here after being
     * registered with the platform, so this backend keeps a reference to each for as long as it
     * exists.
     */
    private OnTurnBasedMatchUpdateReceivedListener    matchUpdateListener;
    private OnInvitationReceivedListener              invitationListener;
    /**
     * Latest TurnBasedMatch seen for each match id. It is written by the picker, inbox,
     * update-listener, rematch, resumable-load, pending-match and turn-result paths. canRematch,
     * getParticipantStatus, finishTurnBasedGame, leaveTurnBasedGame, sendTurnData and
     * getNextParticipant all read it, so an id that never came through one of those paths is
     * treated as unknown by every one of them.
     */
    private HashMap<String, TurnBasedMatch>           knownMatches        = new HashMap<>();

    /**
     * Keeps each LoadAvatarListener created by requestAvatar referenced until its onImageLoaded
     * removes it. The element type is Object, so anything may be stored, but only avatar listeners
     * are added here.
     */
    private ArrayList<Object>       listeners                           = new ArrayList<Object>();
    
    
    // ===========================================================
    // Constructors
    // ===========================================================
    
    /**
     * Creates a multiplayer backend instance based on Google Play.
     */
    public
    MultiplayerBackendGooglePlay
    (
        String      moduleIdentifier,
        HashMap<String, String>   backendOptions
    )
    {
        // The constructor only reads options and sets flags; nothing connects to the platform
        // until init is called.
        mModuleIdentifier = moduleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendOptions, false);
        
        // Determine which client API we need to sign in with.
        boolean enableGame = FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", backendOptions, false);
        boolean enableCloud = FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", backendOptions, false);
        // These flags can only switch the wrapper's static client requests on. A backend built
        // with both options false leaves whatever value another caller already set, and nothing in
        // this class ever sets them back to false.
        if (enableGame)
        {
            GooglePlayServicesWrapper.hasGamesClient = true;
        }
        if (enableCloud)
        {
            GooglePlayServicesWrapper.hasCloudClient = true;
        }
        
    }
    
    
    // ===========================================================
    // Getters and Setters
    // ===========================================================
    
    /**
     * @param    matchIdentifier    The match to check.
     * @return    Whether a rematch is possible for that match.
     */
    @Override
    public boolean
    canRematch
    (
        String    matchIdentifier
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): canRematch()\n");
            stringBuilder.append("    Match Identifier: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Answers from the cached match alone, without any server call. An id that was never
        // cached, including null, yields false, and the answer reflects the match state as of the
        // last time the cache was written.
        TurnBasedMatch match = knownMatches.get(matchIdentifier);
        return (match != null && match.canRematch());
    }
    
    
    // ===========================================================
    // Methods
    // ===========================================================
    
    /**
     * Tells the backend to abort a match.
     *
     * @param    matchIdentifier    The match that shall be aborted.
     */
    @Override
    public void
    cancelTurnBasedGame
    (
        String    matchIdentifier
    )
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): cancelTurnBasedGame()\n");
            stringBuilder.append("    Match Identifier: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Bad input or a signed-out helper fails synchronously, so the failure event fires before
        // this method returns. In every other case the outcome arrives later through the result
        // callback.
        if (!isAuthorized() || (matchIdentifier == null) || (matchIdentifier.length() <= 0))
        {
            MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, matchIdentifier);
            return;
        }

        // The request is asynchronous. The callback reports its outcome with the identifier passed
        // into this method, not the one carried by the result, and the cached entry in
        // knownMatches is left untouched either way.
        PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchIdentifier);
        pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>()
        {
            @Override
            public void
            onResult
            (
                @NonNull CancelMatchResult result
            ) {
                int statusCode = result.getStatus().getStatusCode();
                String resultMatchId = result.getMatchId();

                if (mEnableDebugLogs)
                {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("MultiplayerBackendGooglePlay(");
                    stringBuilder.append(mModuleIdentifier);
                    stringBuilder.append("): onTurnBasedMatchCanceled()\n");
                    stringBuilder.append("    Status Code: ");
                    stringBuilder.append(statusCode);
                    stringBuilder.append("\n");
                    stringBuilder.append("    Match: ");
                    stringBuilder.append(resultMatchId);
                    stringBuilder.append("\n");
                    stringBuilder.append("    Thread: ");
                    stringBuilder.append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(stringBuilder.toString());
                }

                // Only STATUS_OK counts as success; every other status code, network errors
                // included, is reported as a cancel failure.
                if (statusCode == GamesStatusCodes.STATUS_OK)
                {
                    MultiplayerManager.fireOnCancelMatchSuccess(mModuleIdentifier, matchIdentifier);
                }
                else
                {
                    MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, matchIdentifier);
                }
            }
        });
    }
    
    /**
     * Shows the match inbox so the user can pick a match.
     */
    @Override
    public void
    checkGames()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): checkGames()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Returns silently when signed out: no resume event of any kind fires, unlike most other
        // entry points in this class, which report a failure first.
        if (!isAuthorized())
        {
            return;
        }
        
        // The inbox's answer comes back in onActivityResult under activityResultCheckGames, where
        // the chosen match is cached, built natively and reported either as a resume or as a
        // rematch.
        Intent intent = com.google.android.gms.games.Games.TurnBasedMultiplayer.getInboxIntent(mGameHelper.getApiClient());
        FrameworkWrapper.getActivity().startActivityForResult(intent, activityResultCheckGames);
    }
    
    /**
     * Cleans up all references.
     */
    @Override
    public void
    dispose()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): dispose()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Unregistering needs a connected, signed-in client. When signed out, the platform
        // listeners are left as they are, and listenersRegistered keeps its value in both cases.
        if (isAuthorized())
        {
            Games.Invitations.unregisterInvitationListener(mGameHelper.getApiClient());
            Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(mGameHelper.getApiClient());
        }

        // Reverses the three registrations made in init: the wrapper attachment and both
        // activity-result request codes.
        GooglePlayServicesWrapper.getInstance().detachClient(this);
        PluginRegistry.unregisterActivityResultListener(activityResultSelectPlayers);
        PluginRegistry.unregisterActivityResultListener(activityResultCheckGames);
    }
    
    /**
     * Submits a game result.
     *
     * @param    matchIdentifier            The match to edit.
     * @param    data                       An optional array of bytes passed to all participants.
     * @param    participantResult          An optional result for all participants.
     */
    @Override
    public void
    finishTurnBasedGame
    (
        String      matchIdentifier,
        byte[]      data,
        ArrayList<MultiplayerParticipantResult>    participantResult
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): finishTurnBasedGame()\n");
            stringBuilder.append("    Match Id: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Signed-out helpers and null or empty identifiers fail synchronously through the
        // finish-failure event.
        if (!isAuthorized() || matchIdentifier == null || matchIdentifier.length() <= 0)
        {
            MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchIdentifier);
            return;
        }
        
        // Only cached matches can be finished. An unknown id returns here without firing either
        // finish event, so the caller receives neither success nor failure for this request.
        final TurnBasedMatch match = knownMatches.get(matchIdentifier);
        if (match == null)
        {
            // Invalid match, return.
            return;
        }

        ParticipantResult[] results = null;
        // Participant results and turn data are sent only for an active match. For any other
        // status, for example a match that mapMatchStatus reports as MY_TURN although it is
        // already complete, data is cleared and results stay null, so finishMatch is called with
        // no new data and no results.
        if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE)
        {
            if (participantResult != null)
            {
                results = new ParticipantResult[participantResult.size()];
                for (int i = 0; i < participantResult.size(); i++)
                {
                    MultiplayerParticipantResult oldResult = participantResult.get(i);
                    // Native participant ids may carry the match id as a prefix, as produced by
                    // the fallback in createNativePlayer; replace strips every occurrence of it.
                    // Example: match "M7" and native id "M7p_2" give "p_2", while an id without
                    // the prefix passes unchanged. mapParticipantResult turns the native outcome
                    // into the platform constant, and the rank is passed through as given.
                    results[i] = new ParticipantResult(oldResult.getParticipantId().replace(matchIdentifier, ""), mapParticipantResult(oldResult.getResult()), oldResult.getRank());
                }
            }
        }
        else
        {
            data = null;
        }

        // Counts participants whose status is anything other than STATUS_NOT_INVITED_YET, that is,
        // players who have actually been invited or have joined. Example: the local player plus
        // one invitee whose invitation was never sent gives 1, so the else branch cancels the
        // match; two joined players give 2 and take the finishMatch path.
        int participantCount = 0;
        for (Participant participant : match.getParticipants())
        {
            if (participant.getStatus() != Participant.STATUS_NOT_INVITED_YET)
            {
                ++participantCount;
            }
        }

        if (participantCount > 1)
        {
            PendingResult<UpdateMatchResult> pendingResult = Games.TurnBasedMultiplayer.finishMatch(mGameHelper.getApiClient(), matchIdentifier, data, results);
            pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>()
            {
                @Override
                public void
                onResult
                (
                    @NonNull UpdateMatchResult result
                ) {
                    int statusCode = result.getStatus().getStatusCode();
                    TurnBasedMatch match = result.getMatch();

                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchUpdated()\n");
                        stringBuilder.append("    Status Code: ");
                        stringBuilder.append(statusCode);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Match: ");
                        stringBuilder.append(match);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    // On success the returned match, when present, is rebuilt natively before the
                    // success event fires, so handlers of that event see the updated native state;
                    // on failure nothing is rebuilt.
                    if (statusCode == GamesStatusCodes.STATUS_OK)
                    {
                        if (match != null)
                        {
                            createNativeMatch(match, false);
                        }
                        MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, matchIdentifier);
                    }
                    else
                    {
                        MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchIdentifier);
                    }
                }
            });
        }
        else
        {
            // With fewer than two counted participants the match is canceled rather than finished,
            // yet the outcome is still reported through the finish success and failure events, so
            // callers see the same events on both paths.
            PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchIdentifier);
            pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>()
            {
                @Override
                public void
                onResult
                (
                    @NonNull CancelMatchResult result
                ) {
                    int statusCode = result.getStatus().getStatusCode();
                    String matchId = result.getMatchId();

                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchUpdated()\n");
                        stringBuilder.append("    Status Code: ");
                        stringBuilder.append(statusCode);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Match Identifier: ");
                        stringBuilder.append(matchId);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    if (statusCode == GamesStatusCodes.STATUS_OK)
                    {
                        MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, matchIdentifier);
                    }
                    else
                    {
                        MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchIdentifier);
                    }
                }
            });
        }
        
    }
    
    /**
     * @param    matchIdentifier    The match to check.
     * @param    participantIdentifier    The participant to check.
     * @return    The status of the player.
     */
    @Override
    public MultiplayerTypes.MultiplayerParticipantState
    getParticipantStatus
    (
        String    matchIdentifier,
        String    participantIdentifier
    ) {
        // Looks up the cached match, strips the match-id prefix from the native participant id
        // (see createNativePlayer), and maps the platform status to the native enum. An unknown
        // match or an id that matches no participant yields PARTICIPANT_STATUS_UNKNOWN.
        TurnBasedMatch    match = knownMatches.get(matchIdentifier);
        if (match != null)
        {
            Participant    participant = match.getParticipant(participantIdentifier.replace(matchIdentifier, ""));
            if (participant != null)
            {
                return mapParticipantStatus(participant.getStatus());
            }
        }

        return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
     }

    /**
     * Checks if we have a match which was not completed.
     *
     * @return The match identifier.
     */
    @Override
    public String
    getPendingMatch()
    {
        // Returns null both when signed out and when the helper holds no match, so callers cannot
        // tell these two cases apart from the return value.
        if (!isAuthorized())
        {
            return null;
        }
        
        // The helper's match, if any, is cached and built natively. Previous-match data is used
        // only for a fresh rematch, which has no current data yet.
        final TurnBasedMatch    match = mGameHelper.getTurnBasedMatch();
        if (match != null)
        {
            // Cached before the native build so that later calls by match id, such as sendTurnData
            // or finishTurnBasedGame, find this match.
            knownMatches.put(match.getMatchId(), match);
            createNativeMatch(match, ((match.getData() == null) && (match.getPreviousMatchData() != null)) ? true : false);
            return match.getMatchId();
        }
        
        return null;
     }

    /**
     * Performs initialization routines.
     */
    @Override
    public void
    init()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): init()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Two codes are taken from the same listener, one for the player picker and one for the
        // inbox. Both must exist before startTurnBasedGame or checkGames launch their activities,
        // since onActivityResult tells the two answers apart only by these codes.
        activityResultSelectPlayers = PluginRegistry.registerActivityResultListener(this);
        activityResultCheckGames = PluginRegistry.registerActivityResultListener(this);
        // attachClient receives this backend as its GameHelperListener and returns the helper it
        // will use. Every isAuthorized check, and therefore nearly every operation, depends on
        // this field being set.
        mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
    }
    
    /**
     * Leaves a match.
     *
     * @param    matchIdentifier    The match to leave.
     */
    @Override
    public void
    leaveTurnBasedGame
    (
        String    matchIdentifier
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): leaveTurnBasedGame()\n");
            stringBuilder.append("    Match Identifier: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Signed-out helpers and null or empty identifiers fail synchronously, before any platform
        // call is made.
        if (!isAuthorized() || (matchIdentifier == null) || (matchIdentifier.length() <= 0))
        {
            MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, matchIdentifier);
            return;
        }

        PendingResult<LeaveMatchResult> pendingResult;
        TurnBasedMatch match = knownMatches.get(matchIdentifier);
        // When the cache shows it is the local player's turn, the turn has to be handed on while
        // leaving, so leaveMatchDuringTurn receives the id from getNextParticipant; a null id
        // leaves the next turn to auto-matching. Any other turn status, or a match id that is not
        // cached, uses plain leaveMatch.
        if ((match != null) && (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN))
        {
            pendingResult = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(mGameHelper.getApiClient(), matchIdentifier, getNextParticipant(matchIdentifier));
        }
        else
        {
            pendingResult = Games.TurnBasedMultiplayer.leaveMatch(mGameHelper.getApiClient(), matchIdentifier);
        }

        pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>()
        {
            @Override
            public void
            onResult
            (
                @NonNull LeaveMatchResult result
            ) {
                int statusCode = result.getStatus().getStatusCode();
                TurnBasedMatch match = result.getMatch();

                if (mEnableDebugLogs)
                {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("MultiplayerBackendGooglePlay(");
                    stringBuilder.append(mModuleIdentifier);
                    stringBuilder.append("): onTurnBasedMatchLeft()\n");
                    stringBuilder.append("    Match: ");
                    stringBuilder.append(match);
                    stringBuilder.append("\n");
                    stringBuilder.append("    Thread: ");
                    stringBuilder.append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(stringBuilder.toString());
                }

                // Both outcomes are reported with the identifier passed into this method rather
                // than the id of the returned match.
                if (statusCode == GamesStatusCodes.STATUS_OK)
                {
                    MultiplayerManager.fireOnLeaveMatchSuccess(mModuleIdentifier, matchIdentifier);
                }
                else
                {
                    MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, matchIdentifier);
                }
            }
        });
    }
    
    /**
     * Tells the backend to log in this participant.
     * 
     * <br>
     * If successful, the backend calls {@link MultiplayerManager#fireOnLoginSuccess}.
     * 
     */
    @Override
    public void
    login()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): login()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Sign-in is asynchronous, and its outcome arrives later in onSignInSucceeded or
        // onSignInFailed. A null helper means init has not run yet, so a login failure fires
        // immediately instead.
        if (mGameHelper != null)
        {
            mGameHelper.beginUserInitiatedSignIn();
        }
        else
        {
            MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
        }
    }

    /**
     * Tells the backend to end the association of this player.
     */
    @Override
    public void
    logout()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): logout()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // The logout success event fires unconditionally, even without a helper and without
        // waiting for the helper to finish signing out.
        if (mGameHelper != null)
        {
            mGameHelper.signOut();
        }

        MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
    }
    
    /**
     * Handles the activity result with the provided data.
     *
     * @param    requestCode The request code.
     * @param    resultCode  The result code.
     * @param    data        The result data.
     */
    @Override
    public void
    onActivityResult
    (
        int     requestCode,
        int     resultCode,
        Intent  data
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): checkGames()\n");
            stringBuilder.append("    Request Code: ");
            stringBuilder.append(requestCode);
            stringBuilder.append("\n");
            stringBuilder.append("    Result Code: ");
            stringBuilder.append(resultCode);
            stringBuilder.append("\n");
            stringBuilder.append("    Data: ");
            stringBuilder.append(data);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // A picker that starts no game drops the bitmask and variant its startTurnBasedGame
        // queued, so a later game does not take them.
        if ((requestCode == activityResultSelectPlayers) && ((resultCode != Activity.RESULT_OK) || (data == null))
            && (pendingBitmask.size() > 0))
        {
            pendingBitmask.remove(0);
            pendingVariant.remove(0);
        }

        // RECONNECT_REQUIRED is checked before the request code, so a picker or inbox that ends
        // this way fires neither a start nor a resume event and leaves the helper to decide about
        // signing out. Because that code differs from RESULT_OK, any queued picker entry has
        // already been dropped by the block above.
        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
        {
            mGameHelper.checkForSignOut(resultCode);
        }
        else if (requestCode == activityResultSelectPlayers)
        {
            // The boolean passed with the failure separates a user cancel (true) from an internal
            // error such as missing result data (false).
            if (resultCode != Activity.RESULT_OK)
            {
                // User canceled.
                MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, true);
                return;
            }
            else if (data == null)
            {
                // Internal error.
                MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
                return;
            }
            
            // Get the invitee list.
            final ArrayList<String> invitees = data.getStringArrayListExtra("players");
            // Get Automatch Criteria.
            int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
            int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
            
            long exclusiveBitMask;
            final int variant;
            
            // The queues normally hold an entry here, because startTurnBasedGame added one before
            // launching the picker. The empty-queue fallbacks, mask 0 and variant -1, cover a
            // picker result that has no matching request; -1 is also what startTurnBasedGame
            // stores for variant 0.
            if (pendingBitmask.size() == 0)
            {
                exclusiveBitMask = 0;
            }
            else
            {
                exclusiveBitMask = pendingBitmask.remove(0);
            }

            if (pendingVariant.size() == 0)
            {
                variant = -1;
            }
            else
            {
                variant = pendingVariant.remove(0);
            }

            Bundle autoassign = null;
            // Auto-match criteria are built only when the picker asked for at least one
            // auto-matched opponent. Example: min 1, max 1 and mask 0 give one open slot for any
            // player; min 0 leaves the criteria null, so only the chosen invitees are in the
            // match.
            if (minAutoMatchPlayers > 0)
            {
                autoassign = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers,
                    maxAutoMatchPlayers,
                    exclusiveBitMask);
            }            

            // Create a match.
            TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                    .addInvitedPlayers(invitees)
                    .setAutoMatchCriteria(autoassign)
                    .setVariant(variant)
                    .build();
            
            // Initialize the match and check whether it was created.
            PendingResult<InitiateMatchResult> result =
                    Games.TurnBasedMultiplayer.createMatch(mGameHelper.getApiClient(), tbmc);
            
            // On success the new match is cached and built natively before the success event
            // fires, so an event handler that calls back into this backend with the new id finds
            // it already in the cache.
            result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>()
            {
                @Override
                public void
                onResult
                (
                    @NonNull    InitiateMatchResult    result
                ) {
                    int statusCode = result.getStatus().getStatusCode();
                    TurnBasedMatch match = result.getMatch();

                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchInitiated()\n");
                        stringBuilder.append("    Status Code: ");
                        stringBuilder.append(statusCode);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Match: ");
                        stringBuilder.append(match);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    if ((match == null) || (statusCode != GamesStatusCodes.STATUS_OK))
                    {
                        // Game could not be created.
                        MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
                    }
                    else
                    {
                        knownMatches.put(match.getMatchId(), match);
                        createNativeMatch(match, false);
                        MultiplayerManager.fireOnStartTurnbasedGameSuccess(mModuleIdentifier, match.getMatchId());
                    }
                }
            });
        }
        else if (requestCode == activityResultCheckGames)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                // User canceled.
                MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, true);
                return;
            }
            else if (data == null)
            {
                // Internal error.
                MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);
                return;
            }

            // The inbox returns the chosen match under this extra. A missing match is reported as
            // an internal failure rather than as a user cancel.
            TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
            if (match != null)
            {
                knownMatches.put(match.getMatchId(), match);

                MultiplayerTypes.MultiplayerMatchStatus nativeMatchStatus =
                    mapMatchStatus(match.getStatus(), match.getTurnStatus());

                // A status that mapMatchStatus cannot translate, such as an active match whose
                // turn status is an invitation, fires no event at all, so the caller receives
                // neither success nor failure for that inbox pick.
                if (nativeMatchStatus == MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN)
                {
                    // Do nothing.
                }
                else if (nativeMatchStatus == MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED)
                {
                    createNativeMatch(match, false);
                    MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
                }
                else
                {
                    // Same rematch test as getPendingMatch: no current data but some previous data
                    // marks a fresh rematch, which is built from the previous data and reported as
                    // a rematch success instead of a resume.
                    if ((match.getData() == null) && (match.getPreviousMatchData() != null))
                    {
                        createNativeMatch(match, true);
                        MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
                    }
                    else
                    {
                        createNativeMatch(match, false);
                        MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
                    }
                }
            }
            else
            {
                MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);
            }
        }
    }

    /**
     * Called when the user closes an authorization UI.
     */
    @Override
    public void
    onClosedUI()
    {
        // Forwarded unchanged to the framework with this backend's module identifier.
        MultiplayerManager.fireOnCloseUI(mModuleIdentifier);
    }

    /**
     * Called when the Google Play Services are about to stop.
     */
    @Override
    public void
    onPlayServicesWillStop()
    {
        // Do nothing.
    }

    /**
     * Called when sign-in fails.
     */
    @Override
    public void
    onSignInFailed()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): onSignInFailed()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Reported as a plain login failure; no reason or error code is passed on to the
        // framework.
        MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
    }

    /**
     * Called when sign-in succeeds.
     *
     * @param    helper    The used {@link GameHelper} instance.
     */
    @Override
    public void
    onSignInSucceeded
    (
        GameHelper    helper
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): onSignInSucceeded()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Checks the stored helper rather than the helper parameter. If the stored one is missing
        // or not signed in, the success callback is reported to the framework as a login failure
        // instead.
        if (!isAuthorized())
        {
            // Login error.
            MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
            return;
        }
        
        // Registration happens once per instance; later sign-ins reuse the listeners created here
        // and only fetch the current player again.
        if (!listenersRegistered)
        {
            // Create listeners.
            matchUpdateListener = new OnTurnBasedMatchUpdateReceivedListener()
            {
                @Override
                public void
                onTurnBasedMatchReceived
                (
                    TurnBasedMatch match
                ) {
                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchReceived()\n");
                        stringBuilder.append("    Match: ");
                        stringBuilder.append(match);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    // Each pushed match replaces the cached copy and is rebuilt natively before
                    // fireOnMatchReceived fires, so handlers read the updated state. A null match
                    // is ignored and fires nothing.
                    if (match != null)
                    {
                        knownMatches.put(match.getMatchId(), match);
                        createNativeMatch(match, false);
                        MultiplayerManager.fireOnMatchReceived(mModuleIdentifier, match.getMatchId());
                    }
                }
                
                @Override
                public void
                onTurnBasedMatchRemoved
                (
                    String matchIdentifier
                ) {
                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchRemoved()\n");
                        stringBuilder.append("    Match Identifier: ");
                        stringBuilder.append(matchIdentifier);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    // Only the identifier of the removed match is forwarded to the framework.
                    MultiplayerManager.fireOnMatchRemoved(mModuleIdentifier, matchIdentifier);
                }
            };
            
            Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(), matchUpdateListener);
            
            invitationListener = new OnInvitationReceivedListener()
            {
                @Override
                public void
                onInvitationReceived
                (
                    Invitation invitation
                ) {
                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onInvitationReceived()\n");
                        stringBuilder.append("    Invitation: ");
                        stringBuilder.append(invitation);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    // The inviter is translated with no match, so createNativePlayer uses an empty
                    // match id; when the inviter has no Player object, the fallback identifier is
                    // therefore the bare participant id with no prefix.
                    if (invitation.getInviter() != null)
                    {
                        String output = createNativePlayer(invitation.getInviter(), null);
                        if (output != null)
                        {
                            MultiplayerManager.fireOnInvitationReceived(mModuleIdentifier, output);
                        }
                    }
                }

                @Override
                public void
                onInvitationRemoved
                (
                    String invitationId
                ) {
                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onInvitationRemoved()\n");
                        stringBuilder.append("    Invitation Identifier: ");
                        stringBuilder.append(invitationId);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    // Only the invitation identifier is forwarded to the framework.
                    MultiplayerManager.fireOnInvitationRemoved(mModuleIdentifier, invitationId);
                }
            };
            Games.Invitations.registerInvitationListener(helper.getApiClient(), invitationListener);
            listenersRegistered = true;
        }
        
        // Login successful, now fetch further information.
        Player player = com.google.android.gms.games.Games.Players.getCurrentPlayer(helper.getApiClient());
        // The local player is registered natively with empty participant and match ids, since it
        // is not tied to any match, and its player id is the identifier sent with the login
        // success. If no current player is available, the sign-in is reported as a login failure.
        if (player != null)
        {
            String profileIdentifier = player.getPlayerId();
            createNativePlayer(player, "", "");
            MultiplayerManager.fireOnLoginSuccess(mModuleIdentifier, profileIdentifier);
        }
        else
        {
            // Login error.
            MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
        }
        
    }

    /**
     * Called when sign-out occurs.
     */
    @Override
    public void
    onSignOut()
    {
        // Every sign-out the helper reports becomes a logout success for the framework, with no
        // check of the current state.
        MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
    }
    
    /**
     * Requests the avatar of a player.
     * 
     * @param    playerIdentifier      The identifier of the profile to acquire the avatar for.
     * @param    url                   The URL of the avatar image.
     * @param    loadFallbackAvatar    Whether a fallback image may be used as the avatar.
     */
    @Override
    public void
    requestAvatar
    (
        final String  playerIdentifier,
        final String  url,
        final boolean       loadFallbackAvatar
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): requestAvatar()\n");
            stringBuilder.append("    Player Identifier: ");
            stringBuilder.append(playerIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Image URL: ");
            stringBuilder.append(url);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Listener creation and the image load both run on the UI thread. The result arrives later
        // in LoadAvatarListener.onImageLoaded, which reports through
        // MultiplayerManager.createAvatar, passing null bytes when no usable image was delivered.
        final Activity    activity = FrameworkWrapper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void
            run()
            {
                LoadAvatarListener    listener = new LoadAvatarListener(mModuleIdentifier, playerIdentifier, loadFallbackAvatar);
                // Stored before the load starts, so the listener stays referenced by this backend
                // until its onImageLoaded removes it.
                listeners.add(listener);
                ImageManager.create(activity).loadImage(listener, Uri.parse(url));
            }
        });
    }
    
    /**
     * Tells the backend to create a new, rematched, match.
     * 
     * @param    matchIdentifier    The match to rematch.
     */
    @Override
    public void
    requestRematch
    (
        final String    matchIdentifier
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): requestRematch()\n");
            stringBuilder.append("    Match Identifier: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

         // A signed-out helper fails synchronously and reports the original match identifier.
         if (!isAuthorized())
         {
             MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);
         }
         else
         { 
              // A rematch creates a match with a new id. Success caches it under that new id,
              // builds it from the previous match data and reports the new id, while failure
              // reports the old id passed into this method.
              PendingResult<InitiateMatchResult> result = Games.TurnBasedMultiplayer.rematch(mGameHelper.getApiClient(), matchIdentifier);
              result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>()
              {
                  @Override
                  public void
                  onResult
                  (
                      @NonNull InitiateMatchResult result
                  ) {
                      int statusCode = result.getStatus().getStatusCode();
                      TurnBasedMatch match = result.getMatch();

                      if (mEnableDebugLogs)
                      {
                          StringBuilder stringBuilder = new StringBuilder();
                          stringBuilder.append("MultiplayerBackendGooglePlay(");
                          stringBuilder.append(mModuleIdentifier);
                          stringBuilder.append("): onTurnBasedMatchInitiated()\n");
                          stringBuilder.append("    Status Code: ");
                          stringBuilder.append(statusCode);
                          stringBuilder.append("\n");
                          stringBuilder.append("    Match: ");
                          stringBuilder.append(match);
                          stringBuilder.append("\n");
                          stringBuilder.append("    Thread: ");
                          stringBuilder.append(FrameworkWrapper.getThreadInfo());
                          FrameworkWrapper.logDebug(stringBuilder.toString());
                      }

                      if ((match == null) || (statusCode != GamesStatusCodes.STATUS_OK))
                      {
                          // Game could not be rematched.
                          MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);
                      }
                      else
                      {
                          knownMatches.put(match.getMatchId(), match);
                          createNativeMatch(match, true);
                          MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
                      }
                  }
              });
          }     
    }
    
    /**
     * Tells the backend to load all active matches.
     * 
     * <br>
     * If successful, the callback
     * {@link MultiplayerManager#fireOnRequestResumableMatchesSuccess} is dispatched.
     * 
     */
    @Override
    public void
    requestResumableMatches()
    {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): requestTurnbasedMatches()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // A signed-out helper fails synchronously without asking the server.
        if (!isAuthorized())
        {
            MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
            return;
        }

        // Only matches where it is the local player's turn and invitations addressed to the local
        // player are requested; matches waiting on other players and completed matches are not
        // loaded by this call.
        int[] statusCodes = new int[]{
            TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
            TurnBasedMatch.MATCH_TURN_STATUS_INVITED,
        };
        
        PendingResult<TurnBasedMultiplayer.LoadMatchesResult> result =
                Games.TurnBasedMultiplayer.loadMatchesByStatus(mGameHelper.getApiClient(), statusCodes);

        result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>()
        {
                @Override
                public void
                onResult
                (
                    @NonNull LoadMatchesResult result
                ) {
                    int statusCode = result.getStatus().getStatusCode();
                    LoadMatchesResponse response = result.getMatches();

                    if (mEnableDebugLogs)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("MultiplayerBackendGooglePlay(");
                        stringBuilder.append(mModuleIdentifier);
                        stringBuilder.append("): onTurnBasedMatchesLoaded()\n");
                        stringBuilder.append("    Status Code: ");
                        stringBuilder.append(statusCode);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Response: ");
                        stringBuilder.append(response);
                        stringBuilder.append("\n");
                        stringBuilder.append("    Thread: ");
                        stringBuilder.append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(stringBuilder.toString());
                    }

                    if (statusCode != GamesStatusCodes.STATUS_OK)
                    {
                        MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
                        listeners.remove(this);
                        return;
                    }
                    
                    
                    // Invitations
                    InvitationBuffer invitations = response.getInvitations();
                    // Invitations are only counted, not translated into native objects, and their
                    // buffer is released right after the count is taken.
                    int invitationCount = invitations.getCount();
                    invitations.release();
                    
                    // Count the number of turn-based matches.
                    TurnBasedMatchBuffer matchBuffer = response.getMyTurnMatches();

                    // The reported count includes invitations and matches where it is our turn.
                    int count = invitationCount + matchBuffer.getCount();
                    int listSize = matchBuffer.getCount();
                    for (int i = 0; i < listSize; ++i)
                    {
                        TurnBasedMatch match = matchBuffer.get(i);
                        if (match != null)
                        {
                            if (mEnableDebugLogs)
                            {
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("MultiplayerBackendGooglePlay(");
                                stringBuilder.append(mModuleIdentifier);
                                stringBuilder.append("): ");
                                stringBuilder.append("Received Match(#");
                                stringBuilder.append(i);
                                stringBuilder.append("\n");
                                stringBuilder.append("    Match Identifier: ");
                                stringBuilder.append(match.getMatchId());
                            
                                for (Participant participant : match.getParticipants())
                                {
                                    stringBuilder.append("\n   Participant Identifier: ");
                                    stringBuilder.append(participant.getParticipantId());
                                    stringBuilder.append("\n   Participant Status: ");
                                    stringBuilder.append(participant.getStatus());
                                }
                                FrameworkWrapper.logDebug(stringBuilder.toString());
                            }
                        
                            knownMatches.put(match.getMatchId(), match);
                            createNativeMatch(match, false);
                        }
                    }
                    
                    // The match buffer is released only after every match in it has been cached
                    // and built natively.
                    matchBuffer.release();
                    
                    // Also process a pending match, if there is one.
                    getPendingMatch();
                    
                    // The reported count does not include any match that getPendingMatch processed
                    // just above.
                    MultiplayerManager.fireOnRequestResumableMatchesSuccess(mModuleIdentifier, count);
                }
        });
    }
    
    /**
     * Sends new turn data to a server.
     *
     * @param    matchIdentifier         The match to send data to.
     * @param    participantIdentifier   The receiving participant, may be <i>null</i>
     *                                   in automatch mode.
     * @param    data                    The data to store in the match.
     */
    @Override
    public void
    sendTurnData
    (
        String      matchIdentifier,
        String      participantIdentifier,
        byte[]      data
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): sendTurnData()\n");
            stringBuilder.append("    Match Identifier: ");
            stringBuilder.append(matchIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Participant Identifier: ");
            stringBuilder.append(participantIdentifier);
            stringBuilder.append("\n");
            stringBuilder.append("    Data Size: ");
            stringBuilder.append(data.length);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // A signed-out helper or an uncached match id fails synchronously with a send failure.
        if (!isAuthorized())
        {
            MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchIdentifier);
            return;
        }
        
        final TurnBasedMatch match = knownMatches.get(matchIdentifier);
        if (match == null)
        {
            // Invalid match, return.
            MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchIdentifier);
            return;
        }
        
        // Turns cannot be taken on a match that is no longer active, so the call becomes
        // finishTurnBasedGame with no data and no results. The caller then receives a finish
        // event, not a send event, for this request.
        if (match.getStatus() != TurnBasedMatch.MATCH_STATUS_ACTIVE)
        {
            // Match is no longer active, finish it.
            finishTurnBasedGame(matchIdentifier, null, null);
            return;
        }

        String nextParticipantId;
        // A null or empty target means the receiver is computed by getNextParticipant, which may
        // return null so the turn goes to auto-matching. An explicit target has the match-id
        // prefix stripped, for example "M7p_3" in match "M7" becomes "p_3".
        if ( (participantIdentifier == null) || (participantIdentifier.length() == 0) )
        {
            nextParticipantId = getNextParticipant(matchIdentifier);
        }
        else
        {
            nextParticipantId = participantIdentifier.replace(matchIdentifier, "");
        }

        try
        {
            Games.TurnBasedMultiplayer.takeTurn(mGameHelper.getApiClient(), matchIdentifier, data, nextParticipantId)
                                     .setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                                         @Override
                                         public void onResult(@NonNull UpdateMatchResult result) {
                                             int statusCode = result.getStatus().getStatusCode();
                                             TurnBasedMatch match = result.getMatch();

                                             if (mEnableDebugLogs) {
                                                 StringBuilder stringBuilder = new StringBuilder();
                                                 stringBuilder.append("MultiplayerBackendGooglePlay(");
                                                 stringBuilder.append(mModuleIdentifier);
                                                 stringBuilder.append("): onTurnBasedMatchUpdated()\n");
                                                 stringBuilder.append("    Status Code: ");
                                                 stringBuilder.append(statusCode);
                                                 stringBuilder.append("\n");
                                                 stringBuilder.append("    Match: ");
                                                 stringBuilder.append(match);
                                                 stringBuilder.append("\n");
                                                 stringBuilder.append("    Thread: ");
                                                 stringBuilder.append(FrameworkWrapper.getThreadInfo());
                                                 FrameworkWrapper.logDebug(stringBuilder.toString());
                                             }

                                             // A deferred status means the turn was queued because
                                             // of a network error and will be sent later, so it is
                                             // reported as a success just like STATUS_OK.
                                             if ((statusCode == GamesStatusCodes.STATUS_OK) || (statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED)) {
                                                 if (match != null) {
                                                     // The returned match replaces the cached one
                                                     // and rebuilds the native match.
                                                     knownMatches.put(match.getMatchId(), match);
                                                     createNativeMatch(match, false);
                                                 }

                                                 MultiplayerManager.fireOnSendTurndataSuccess(mModuleIdentifier, matchIdentifier);
                                             } else {
                                                 MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchIdentifier);
                                             }
                                         }
                                     });
        }
        catch (Exception e)
        {
            MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchIdentifier);
        }

    }
    
    /**
     * Creates a new match, invites other players.
     * 
     * @param    automatchAllowed         Whether automatching is offered in the UI.
     * @param    minPlayers               The minimum number of possible players in this match (inclusive).
     * @param    maxPlayers               The maximum number of possible players in this match (inclusive).
     * @param    exclusiveBitMask         A group of bits which must be met by an automatch user to join.
     * @param    gameVariant              The match variant, 0 for none.
     */
    @Override
    public void
    startTurnBasedGame
    (
        boolean automatchAllowed,
        int minPlayers,
        int maxPlayers,
        long exclusiveBitMask,
        int gameVariant
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): startTurnBasedGame()\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // A signed-out helper fails before anything is queued, so no orphaned bitmask or variant
        // is left for a later picker result.
        if (!isAuthorized())
        {
            MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
            return;
        }
        
        // The bitmask and variant are queued here and taken from the front of their queues when
        // the select-players activity returns RESULT_OK with data. Requests are therefore paired
        // in call order. A picker that starts no game drops its entries there too. A variant of 0
        // is stored as -1.
        pendingBitmask.add(exclusiveBitMask);
        if (gameVariant == 0)
        {
            pendingVariant.add(-1);
        }
        else
        {
            pendingVariant.add(gameVariant);
        }
        
        // Allow choosing or auto match.
        Intent intent = com.google.android.gms.games.Games
            .TurnBasedMultiplayer
            .getSelectOpponentsIntent(mGameHelper.getApiClient(), minPlayers, maxPlayers, automatchAllowed);

        // The picker receives the player limits and the auto-match flag; its answer arrives in
        // onActivityResult under activityResultSelectPlayers, where the queued bitmask and variant
        // are consumed.
        getActivity().startActivityForResult(intent, activityResultSelectPlayers);
    }
    
    
    // ===========================================================
    // Private
    // ===========================================================
    
    /**
     * Creates an internal match from the provided information.
     * 
     * @param    match              The match object to use.
     * @param    usePreviousData    Whether to use the previous match data instead of the current data.
     */
    private void
    createNativeMatch
    (
        TurnBasedMatch      match,
        boolean             usePreviousData
    ) {
        if (mEnableDebugLogs)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MultiplayerBackendGooglePlay(");
            stringBuilder.append(mModuleIdentifier);
            stringBuilder.append("): createNativeMatch()\n");
            stringBuilder.append("    Match: ");
            stringBuilder.append(match);
            stringBuilder.append("\n");
            stringBuilder.append("    Use Previous Data: ");
            stringBuilder.append(usePreviousData);
            stringBuilder.append("\n");
            stringBuilder.append("    Thread: ");
            stringBuilder.append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuilder.toString());
        }

        // Each participant is registered natively through createNativePlayer, and the platform
        // participant ids, not the native fallback ids, are collected in match order.
        ArrayList<Participant> participants    = match.getParticipants();
        String                 pendingParticipantIdentifier = match.getPendingParticipantId();
        String[]               participantIdentifiers = new String[participants.size()];
        // Stays 0 when no participant matches the pending id, for example when that id is null.
        // Example: participants [A, B, C] with B pending give index 1, while a null pending id
        // gives 0, the same index as A.
        int                    pendingParticipantIndex = 0;
        for (int i = 0, t = participants.size(); i < t; i++)
        {
            final Participant p = participants.get(i);
            createNativePlayer(p, match);
            participantIdentifiers[i] = p.getParticipantId();
            if (p.getParticipantId().equals(pendingParticipantIdentifier))
            {
                pendingParticipantIndex = i;
            }
        }
        
        // Derived from both the match status and the turn status; see mapMatchStatus for how the
        // pairs combine.
        MultiplayerTypes.MultiplayerMatchStatus nativeStatus = mapMatchStatus(match.getStatus(), match.getTurnStatus());

        // The flag picks the data source and is also passed along, so the native match knows
        // whether it holds data from the previous match or from the current one.
        MultiplayerManager.createTurnbasedMatch(
            mModuleIdentifier,
            match.getMatchId(),
            participantIdentifiers,
            pendingParticipantIndex,
            nativeStatus,
            (usePreviousData == false) ? match.getData() :
            match.getPreviousMatchData(), usePreviousData);
    }
    
    /**
     * Creates an internal player from the profile information provided.
     * 
     * @param    profile         The profile to translate.
     * @param    participantId   The identifier to store for later access by this participant.
     * @param    matchId         The match this participant is active in.
     * 
     * @return                       The identifier associated with this player in our own
     *                               systems, or null if there is no profile.
     */
    private String
    createNativePlayer
    (
        Player          profile,
        String          participantId,
        String          matchId
    ) {
        // A null profile registers nothing and returns null, which is what lets the participant
        // overload fall back to a built identifier.
        if (null != profile)
        {
            String profileIdentifier = profile.getPlayerId();
            String playerName = profile.getDisplayName();
            String avatarUrl = "";
            // A profile without an icon gets an empty avatar URL rather than null.
            if (profile.getIconImageUri() != null)
            {
                avatarUrl = profile.getIconImageUri().toString();
            }
    
            if (mEnableDebugLogs)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("MultiplayerBackendGooglePlay(");
                stringBuilder.append(mModuleIdentifier);
                stringBuilder.append("): createNativePlayer()\n");
                stringBuilder.append("    Player Identifier: ");
                stringBuilder.append(profileIdentifier);
                stringBuilder.append("\n");
                stringBuilder.append("    Participant Identifier: ");
                stringBuilder.append(participantId);
                stringBuilder.append("\n");
                stringBuilder.append("    Player Name: ");
                stringBuilder.append(playerName);
                stringBuilder.append("\n");
                stringBuilder.append("    Thread: ");
                stringBuilder.append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(stringBuilder.toString());
            }

            // Registered with whatever participant and match ids were passed in; from
            // onSignInSucceeded both are empty strings.
            MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, profileIdentifier, participantId, playerName, avatarUrl);

            return profileIdentifier;
        }
        
        return null;
    }
    
    /**
     * Creates an internal player from the {@link Participant} object provided.
     * 
     * <br>
     * If the participant has no player, an identifier is built from the
     * match and participant identifiers.
     * 
     * @param    participant    The participant to translate.
     * @param    match          The match this participant is active in.
     * 
     * @return                       The identifier associated with this player in our own
     *                               systems, or null if there is no participant.
     */
    private String
    createNativePlayer
    (
        Participant      participant,
        TurnBasedMatch   match
    ) {
        if (null != participant)
        {
            String profileIdentifier = null;
    
            String matchId            = "";
            // Invitations call this with no match, so the match id stays empty and adds no prefix
            // to a fallback identifier.
            if (match != null)
            {
                matchId = match.getMatchId();
            }
            
            // The real Player is tried first; its player id becomes the native identifier whenever
            // the participant has one.
            profileIdentifier = createNativePlayer(participant.getPlayer(), participant.getParticipantId(), matchId);
            if (mEnableDebugLogs)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("MultiplayerBackendGooglePlay(");
                stringBuilder.append(mModuleIdentifier);
                stringBuilder.append("): createNativePlayer()\n");
                stringBuilder.append("    Player Identifier: ");
                stringBuilder.append(profileIdentifier);
                stringBuilder.append("\n");
                stringBuilder.append("    Participant Identifier: ");
                stringBuilder.append(participant.getParticipantId());
                stringBuilder.append("\n");
                stringBuilder.append("    Match Identifier: ");
                stringBuilder.append(matchId);
                stringBuilder.append("\n");
                stringBuilder.append("    Thread: ");
                stringBuilder.append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(stringBuilder.toString());
            }
            
            // Fallback identifier is the match id followed by the participant id. Example: match
            // "M7" and participant "p_2" give "M7p_2", which is why finishTurnBasedGame,
            // getParticipantStatus and sendTurnData strip the match id with replace to recover
            // "p_2". Name and avatar come from the participant instead of a profile.
            if (profileIdentifier == null)
            {
                // It is possible that the player is not available at the moment.
                // Create a 'fake' player anyways.
                profileIdentifier = matchId + participant.getParticipantId();
                String name = participant.getDisplayName();
                String avatarUrl = "";
                if (participant.getIconImageUri() != null)
                {
                    avatarUrl = participant.getIconImageUri().toString();
                }

                if (mEnableDebugLogs)
                {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("MultiplayerBackendGooglePlay(");
                    stringBuilder.append(mModuleIdentifier);
                    stringBuilder.append("): createNativePlayer()\n");
                    stringBuilder.append("    Resolved Player Identifier: ");
                    stringBuilder.append(profileIdentifier);
                    stringBuilder.append("\n");
                    stringBuilder.append("    Resolved Player Name: ");
                    stringBuilder.append(name);
                    stringBuilder.append("\n");
                    stringBuilder.append("    Thread: ");
                    stringBuilder.append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(stringBuilder.toString());
                }
                
                MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId,
                    profileIdentifier, participant.getParticipantId(), name, avatarUrl);
                
                return profileIdentifier;
            }
            
            // Either way, a non-null participant always produces a non-null identifier.
            return profileIdentifier;
        }
        
        return null;

    }
    
    /**
     * @return The usable activity as provided by the {@link FrameworkWrapper}.
     */
    private Activity
    getActivity()
    {
        return FrameworkWrapper.getActivity();
    }

    /**
     * Gets the internal identifier of the next participant in a given match.
     * 
     * @param    matchId    The match to use.
     * 
     * @return   The internal identifier or null, let the backend fill it out automatically.
     */
    private String
    getNextParticipant
    (
        String    matchId
    ) {
        // An uncached match returns null, which callers pass on as the next participant and so
        // leave the choice to auto-matching.
        TurnBasedMatch match = knownMatches.get(matchId);
        if (match != null)
        {
            String myId = null;
            ArrayList<String> participants = match.getParticipantIds();
            
            // The local participant is found by comparing each participant's player id with the
            // current player's id; participants without a Player object are skipped, and myId
            // stays null when no participant matches.
            for (Participant participant : match.getParticipants())
            {
                if ((participant.getPlayer() != null) && (participant.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(mGameHelper.getApiClient()))))
                {
                    myId = participant.getParticipantId();
                    break;
                }
            }

            // Determine which is the next participant if we take no action except probably wait.
            int index = -1;
            // Index becomes one past the local participant's position; if the local player was not
            // found it stays -1, and the method then returns null.
            for (int i = 0; i < participants.size(); i++)
            {
                String p = participants.get(i);
                if (p.equals(myId))
                {
                    index = i + 1;
                }
            }

            // Example: ids [p_1, p_2, p_3] with local p_2 give index 2, so p_3 is next. With local
            // p_3 the index is 3, which wraps to p_1 when no auto-match slots remain, or becomes
            // -1 and yields null when a slot is still open for an auto-matched player.
            if (index >= participants.size())
            {
                if (match.getAvailableAutoMatchSlots() == 0)
                {
                    // Next turn if there is nobody else to join.
                    index = 0;
                }
                else
                {
                    // Pick the id to be filled automatically.
                    index = -1;
                }
            }

            String p = null;
            if (index != -1)
            {
                p = participants.get(index);
            }
            
            return p;
        }
        
        return null;
    }

    /**
     * @return    Whether it is possible to use Google API services.
     */
    private boolean
    isAuthorized() {
        // All three conditions must hold: an attached helper, an API client, and a signed-in
        // state. Nearly every operation in this class uses this as its gate.
        return (mGameHelper != null)
                && (mGameHelper.getApiClient() != null)
            && mGameHelper.isSignedIn();
    }

    /**
     * Converts a multiplayer match status into a native status.
     *
     * @param status The Google Play Services match status.
     * @param turnStatus The Google Play Services turn status.
     *
     * @return The native type.
     */
    private MultiplayerTypes.MultiplayerMatchStatus
    mapMatchStatus
    (
        int status,
        int turnStatus
    ) {
        // Active matches map by turn status; an active match with any other turn status, such as
        // an invitation, falls through to MATCH_STATUS_UNKNOWN.
        if (status == TurnBasedMatch.MATCH_STATUS_ACTIVE)
        {
            if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
            }
            else if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
            }
        }
        else if (status == TurnBasedMatch.MATCH_STATUS_CANCELED)
        {
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
        }
        else if (status == TurnBasedMatch.MATCH_STATUS_COMPLETE)
        {
            // A completed match whose turn status is still MY_TURN is reported as MY_TURN, not
            // COMPLETE. finishTurnBasedGame on such a match sends null data and results, because
            // its status is not active.
            if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
            }
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
        }
        else if (status == TurnBasedMatch.MATCH_STATUS_EXPIRED)
        {
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
        }
        else if (status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING)
        {
            // A match still waiting for auto-matched players is reported as THEIR_TURN, the same
            // as an active match waiting on an opponent.
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
        }
        return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
    }

    /**
     * Converts a native match result into a Google Play Services result.
     *
     * @param result The native result.
     *
     * @return The Google Play Services result.
     */
    private int
    mapParticipantResult
    (
        MultiplayerTypes.MultiplayerMatchResult result
    ) {
        // Any native result other than win, loss or tie becomes MATCH_RESULT_NONE.
        switch (result)
        {
            case MATCH_RESULT_WIN:
            {
                return ParticipantResult.MATCH_RESULT_WIN;
            }
            case MATCH_RESULT_LOSS:
            {
                return ParticipantResult.MATCH_RESULT_LOSS;
            }
            case MATCH_RESULT_TIE:
            {
                return ParticipantResult.MATCH_RESULT_TIE;
            }
            default:
            {
                return ParticipantResult.MATCH_RESULT_NONE;
            }
        }
    }

    /**
     * Converts a participant status into a native status.
     *
     * @param status The Google Play Services status.
     *
     * @return The native type.
     */
    private MultiplayerTypes.MultiplayerParticipantState
    mapParticipantStatus
    (
        int status
    ) {
        // Each known platform status maps to its native counterpart one to one; any other value
        // becomes PARTICIPANT_STATUS_UNKNOWN.
        switch (status)
        {
            case Participant.STATUS_NOT_INVITED_YET:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
            }
            case Participant.STATUS_INVITED:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
            }
            case Participant.STATUS_JOINED:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
            }
            case Participant.STATUS_DECLINED:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
            }
            case Participant.STATUS_LEFT:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
            }
            case Participant.STATUS_FINISHED:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
            }
            case Participant.STATUS_UNRESPONSIVE:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
            }
            default:
            {
                return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
            }
        }
    }
    
    
    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    
    /**
     * Used during {@link #requestAvatar(String, String, boolean)}
     * to load an avatar from an URL.
     *
     */
    private class LoadAvatarListener
        implements
            ImageManager.OnImageLoadedListener
    {
        //---------------------------------------------------------------------------
        // VARIABLES
        //---------------------------------------------------------------------------
        private String    moduleIdentifier        = null;
        /**
         * Passed back to createAvatar, so the image bytes are attached to the profile that
         * requested them rather than to the URL.
         */
        private String    playerIdentifier        = null;
        
        /**
         * When true, a default image delivered instead of the requested one is still encoded and
         * reported; when false, such an image leads to null bytes.
         */
        private boolean   loadFallbackAvatar   = false;
        
        //---------------------------------------------------------------------------
        // FUNCTIONS
        //---------------------------------------------------------------------------
        /**
         * The constructor.
         * 
         * @param    moduleIdentifier    The calling backend identifier.
         * @param    playerIdentifier    The identifier of the profile being loaded for.
         * @param    loadFallbackAvatar  Whether a fallback image may be used as the avatar.
         */
        LoadAvatarListener
        (
            String      moduleIdentifier,
            String      playerIdentifier,
            boolean     loadFallbackAvatar
        ) {
            this.moduleIdentifier        = moduleIdentifier;
            this.playerIdentifier        = playerIdentifier;
            this.loadFallbackAvatar   = loadFallbackAvatar;
        }
        
    
        /**
         * Called when an image is loaded.
         *
         * @param    uri                   The Uri that the image was loaded from.
         * @param    drawable              The drawable of the loaded resource
         *                                 or possibly the default image.
         * @param    isRequestedDrawable   Whether {@code drawable} is the requested image.
         */
        @Override
        public void
        onImageLoaded
        (
            Uri        uri,
            Drawable   drawable,
            boolean    isRequestedDrawable
        ) {
            if (mEnableDebugLogs)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("MultiplayerBackendGooglePlay(");
                stringBuilder.append(mModuleIdentifier);
                stringBuilder.append("): onImageLoaded()\n");
                stringBuilder.append("    Url: ");
                stringBuilder.append(uri);
                stringBuilder.append("\n");
                stringBuilder.append("    Drawable: ");
                stringBuilder.append(drawable);
                stringBuilder.append("\n");
                stringBuilder.append("    Is Requested Drawable: ");
                stringBuilder.append(isRequestedDrawable);
                stringBuilder.append("\n");
                stringBuilder.append("    Thread: ");
                stringBuilder.append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(stringBuilder.toString());
            }

            // The drawable is re-encoded as PNG; the quality value 100 has no effect for this
            // lossless format. An image is used only if it was the requested one or a fallback is
            // allowed, and every other case reports null bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BitmapDrawable avatar = (BitmapDrawable)drawable;
            if (avatar != null && (isRequestedDrawable || loadFallbackAvatar))
            {
                // A failed compression also reports null bytes, so createAvatar is called exactly
                // once for every load.
                if (avatar.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream))
                {
                    MultiplayerManager.createAvatar(this.moduleIdentifier, this.playerIdentifier, stream.toByteArray());
                }
                else
                {
                    MultiplayerManager.createAvatar(this.moduleIdentifier, this.playerIdentifier, null);
                }
            }
            else
            {
                MultiplayerManager.createAvatar(this.moduleIdentifier, this.playerIdentifier, null);
            }
            
            // Removing itself drops the reference requestAvatar stored, since each listener
            // handles exactly one load.
            listeners.remove(this);
        }
    }
    
}
