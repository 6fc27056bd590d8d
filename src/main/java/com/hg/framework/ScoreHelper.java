/*
 * Translates the game's leaderboard ids to Google Play leaderboard ids and runs score loading,
 * score submission and leaderboard display against them. The constructor reads the id mappings
 * once from the parameters; every action then resolves its id through getMappedLeaderboardId,
 * which falls back to the passed id. requestScores loads player-centered scores and hands them to
 * the inner listener, which converts them into SocialGamingScore objects and fires a
 * player-creation event for each kept entry before the final received or failed event. Events
 * always report the caller's unmapped leaderboard id, not the store id.
 */
package com.hg.framework;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;
import com.hg.framework.manager.SocialGamingScore.Context;
import com.hg.framework.manager.SocialGamingScore.Timescope;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class used to communicate score related information and actions
 * between {@link SocialGamingManager} and {@link SocialGamingBackendGooglePlay}.
 */
class ScoreHelper
{
//- Fields -------------------------------------------------------------------

    private HashMap<String, String>          leaderboardMappings = new HashMap<String, String>();
    private SocialGamingBackendGooglePlay    mBackend;
    private boolean                          mEnableDebugLogs;

//- Constructor --------------------------------------------------------------

    ScoreHelper(SocialGamingBackendGooglePlay pBackend, HashMap<String, String> pParameters, boolean pEnableDebugLogs)
    {
        this.mBackend = pBackend;
        this.mEnableDebugLogs = pEnableDebugLogs;

        // Only allocated when debug logging is on, so the null checks below guard the non-debug
        // path.
        StringBuilder myBuilder = null;

        if (this.mEnableDebugLogs)
        {
            myBuilder = new StringBuilder();
            myBuilder.append("SocialGamingBackendGooglePlay(").append(this.mBackend.getModuleIdentifier()).append("): Leaderboard Mappings:");
        }

        String myGameID;
        String myStoreID;
        int i = 0;

        // Reads consecutive indices from 0 and stops at the first missing gameId, so a gap ends
        // the list: with entries 0, 1 and 3, only 0 and 1 are mapped.
        do
        {
            myGameID = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".gameId", pParameters, null);
            if (myGameID == null) break;

            // A missing storeId defaults to the gameId itself, mapping the id to itself.
            myStoreID = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".storeId", pParameters, myGameID);

            // A gameId repeated under a later index overwrites the earlier mapping.
            this.leaderboardMappings.put(myGameID, myStoreID);

            if (this.mEnableDebugLogs)
            {
                if (myBuilder != null)
                {
                    myBuilder.append("\n    ").append(myGameID).append(" -> ").append(myStoreID);
                }
            }

            i++;
        } while (true);

        if (this.mEnableDebugLogs)
        {
            if (myBuilder != null)
            {
                FrameworkWrapper.logDebug(myBuilder.toString());
            }
        }
    }

//- Inner Classes ------------------------------------------------------------

    private class OnScoreboardLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult>
    {
		/**
		 * Listener for one loadPlayerCenteredScores call; it reads mEnableDebugLogs and mBackend
		 * from the enclosing ScoreHelper.
		 */
		private String moduleIdentifier;
		/**
		 * Compared with equals against each score holder, so it must be non-null.
		 */
		private String playerIdentifier;
		private String playerName;
		private String leaderboardIdentifier;
		/**
		 * When true, the current player is kept in the list or appended with a zero score; when
		 * false, the current player's entries are dropped.
		 */
		private boolean includePlayer;

		OnScoreboardLoadedListener(String pModuleIdentifier, String pLeaderboardId, String pPlayerIdentifier, String pPlayerName, boolean pIncludePlayer)
		{
			this.moduleIdentifier      = pModuleIdentifier;
			this.playerIdentifier      = pPlayerIdentifier;
			this.playerName            = pPlayerName;
			this.leaderboardIdentifier = pLeaderboardId;
			this.includePlayer         = pIncludePlayer;
		}

        @Override
        public void onResult(@NonNull Leaderboards.LoadScoresResult pResult)
        {
            boolean myPlayerFound = false;

            if (mEnableDebugLogs)
            {
                StringBuilder myDebugString = new StringBuilder();

                myDebugString.append("SocialGamingBackendGooglePlay(): onScoresLoaded()\n");
                myDebugString.append("    StatusCode: ").append(pResult.getStatus().getStatusCode()).append("\n");
                myDebugString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(myDebugString.toString());
            }

            // Definitions
            int myResultCode = pResult.getStatus().getStatusCode();
            // The buffer is released on both the failure and the success path.
            LeaderboardScoreBuffer myScoreBuffer = pResult.getScores();

            // Check for a valid handler code
            if (myResultCode != GamesStatusCodes.STATUS_OK)
            {
                // No scores are delivered on a non-OK status, only the failure event.
                SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), this.leaderboardIdentifier);

                // Release Score Buffer
                if (myScoreBuffer != null)
                {
                    myScoreBuffer.release();
                }
            }
            else
            {
                // Creates a score list that will be populated with the Social Gaming API Version
                ArrayList<SocialGamingScore> myScores = new ArrayList<SocialGamingScore>(myScoreBuffer.getCount());
                LeaderboardScore myLeaderboardScore = null;

                // Create Score wrapper objects for the api
                SocialGamingScore myNewScore = null;
                // Reset for every kept entry so an entry without an icon never reuses the previous
                // entry's URL.
                String myIconUrl = "";

                int myPlayerScoreCount = myScoreBuffer.getCount();
                boolean myPlayerIsSelf;

                for (int i = 0; i < myPlayerScoreCount; i++)
                {
                    // Assume that by default the player is not the player that is checking
                    myPlayerIsSelf = false;

                    // Get leaderboard score object
                    myLeaderboardScore = myScoreBuffer.get(i);

                    // Matches the current player by player id only; display names are not
                    // compared.
                    if (this.playerIdentifier.equals(myLeaderboardScore.getScoreHolder().getPlayerId()))
                    {
                        // Change the flag to indicate the current player is handled
                        myPlayerIsSelf = true;
                    }

                    // If the player is not the current player or we should add the player anyways, create a new score object
                    if (this.includePlayer || !myPlayerIsSelf)
                    {
                        // Check for player self
                        if (myPlayerIsSelf)
                        {
                            // Change the flag to indicate the current player is handled
                            myPlayerFound = true;
                        }

                        // Check for valid URL
                        Uri myIconUri = myLeaderboardScore.getScoreHolderIconImageUri();
                        if (myIconUri != null)
                        {
                            myIconUrl = myIconUri.toString();
                        }
                        else
                        {
                            myIconUrl = "";
                        }

                        // Make sure that player is in the friend list for the game
                        SocialGamingManager.fireOnCreatePlayer(this.moduleIdentifier, myLeaderboardScore.getScoreHolder().getPlayerId(), myLeaderboardScore.getScoreHolder().getDisplayName(), myIconUrl);

                        // Create the score object
                        myNewScore = new SocialGamingScore(myLeaderboardScore.getScoreHolder().getPlayerId(), myLeaderboardScore.getScoreHolder().getDisplayName(), myLeaderboardScore.getRawScore());
                        myScores.add(myNewScore);
                    }
                }

                // Example: includePlayer true but the 25 loaded entries do not contain the current
                // player, so a score of 0 with the current name is appended as the last element.
                if (!myPlayerFound && this.includePlayer)
                {
                    myNewScore = new SocialGamingScore(this.playerIdentifier, this.playerName, 0L);
                    myScores.add(myNewScore);
                }

                myScoreBuffer.release();

                SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), this.leaderboardIdentifier, myScores);
            }
        }
    }

//- Helper Methods -----------------------------------------------------------

    private String getMappedLeaderboardId(String pLeaderboardId)
    {
        // Unknown ids fall through to the passed id, so store ids can also be passed directly.
        String myId = this.leaderboardMappings.get(pLeaderboardId);

        if (myId == null)
        {
            // Use the normal leaderboardId as a fallback
            myId = pLeaderboardId;
        }

        return myId;
    }

//- Action Methods -----------------------------------------------------------

    void requestScores(String pLeaderboardId, Context pContext, Timescope pTimeScope, boolean pIncludePlayer)
    {
        String myLeaderboardId = getMappedLeaderboardId(pLeaderboardId);

        // 0 = public collection, 1 = social collection
        int myContext = LeaderboardVariant.COLLECTION_PUBLIC;

        // Friends and UserOnly both load the social collection; every other context loads the
        // public one.
        switch (pContext)
        {
            case Friends:
            case UserOnly:
                myContext = LeaderboardVariant.COLLECTION_SOCIAL;
                break;
            default:
                break;
        }

        int myTimescope = LeaderboardVariant.TIME_SPAN_ALL_TIME;

        // Day and Week select the daily and weekly spans; any other timescope loads all-time
        // scores.
        switch (pTimeScope)
        {
            case Day:
                myTimescope = LeaderboardVariant.TIME_SPAN_DAILY;
                break;
            case Week:
                myTimescope = LeaderboardVariant.TIME_SPAN_WEEKLY;
                break;
            default:
                break;
        }

        // Requesting the player scores
        Player myCurrentPlayer = Games.Players.getCurrentPlayer(mBackend.getApiClient());

        PendingResult<Leaderboards.LoadScoresResult> myPendingResult;

        // Loads at most 25 scores centered on the current player, using the mapped store id.
        myPendingResult = Games.Leaderboards.loadPlayerCenteredScores(
            mBackend.getApiClient(),
            myLeaderboardId,
            myTimescope,
            myContext,
            25);

        // Passes the unmapped id so the events report the id the caller used.
        myPendingResult.setResultCallback(new OnScoreboardLoadedListener(
            mBackend.getModuleIdentifier(),
            pLeaderboardId,
            myCurrentPlayer.getPlayerId(),
            myCurrentPlayer.getDisplayName(),
            pIncludePlayer));
    }

    void sendScore(String pLeaderboardId, long pScore)
    {
        String myLeaderboardId = getMappedLeaderboardId(pLeaderboardId);

        try
        {
            // No result is awaited, so the submitted event only means this call returned without
            // an exception; any thrown exception turns into the failure event instead.
            Games.Leaderboards.submitScore(mBackend.getApiClient(), myLeaderboardId, pScore);
            SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), pLeaderboardId, pScore);
        }
        catch (Exception e)
        {
            SocialGamingManager.fireOnFailedToSubmitScore(mBackend.getModuleIdentifier(), pLeaderboardId, pScore);
        }
    }

    void showLeaderboard(String pLeaderboardId)
    {
        Intent myIntent;

        // Request leaderboard view
        if ((pLeaderboardId == null) || ("".equals(pLeaderboardId)))
        {
            // Get intent for the leaderboardslist
            myIntent = Games.Leaderboards.getAllLeaderboardsIntent(mBackend.getApiClient());
        }
        else
        {
            // Get the leaderboard intent
            String myLeaderboardId = getMappedLeaderboardId(pLeaderboardId);

            myIntent = Games.Leaderboards.getLeaderboardIntent(mBackend.getApiClient(), myLeaderboardId);
        }

        // Get a result code that can't conflict with existing result code in the MainActivity
        int myResultCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();

        FrameworkWrapper.getActivity().startActivityForResult(myIntent, myResultCode);
    }
}
