/*
 * Keeps a local cache of the Google Play Games achievements described in the backend's config and
 * turns the game's progress updates into Games.Achievements calls and SocialGamingManager events.
 * The constructor reads numbered config entries into a list and into a map keyed by local id;
 * requestAchievementCache() loads the player's state and copies unlock state and progress onto the
 * matching entries by remote id. Until the first load succeeds, setAchievementProgress() and
 * requestAchievements() only queue their work and start at most one load. The successful callback
 * marks the cache loaded, replays queued progress calls in order, then answers a waiting
 * achievements request. clearAchievementCache() resets all of this, so the next call loads again.
 */
package com.hg.framework;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;

/* package */class AchievementHelper {

    /**
     * Arguments of a setAchievementProgress() call made before the cache loaded; the load callback
     * runs execute() after setting the loaded flag, so the replay goes straight to the submit path
     * instead of being queued again.
     */
    private class CachedAchievmentCall {
        private final String mAchievementId;
        private final int mSteps;

        CachedAchievmentCall(String achievementId, int steps) {
            mAchievementId = achievementId;
            mSteps = steps;
        }

        public void execute() {
            setAchievementProgress(mAchievementId, mSteps);
        }
    }

    /**
     * Taken from the constructor argument; when true, the constructor and the load callback build
     * multi-line debug reports.
     */
    private boolean mEnableDebugLogs = false;
    /**
     * mAchievementCacheLoaded is set only by a successful load. mAchievementCacheRequested is set
     * when a load starts and reset by a failed load or clearAchievementCache(), so at most one load
     * is in flight.
     */
    private boolean mAchievementCacheLoaded = false;
    private boolean mAchievementCacheRequested = false;
    /**
     * One entry per configured achievement in config index order; the same objects are referenced
     * from mAchievementMappings, so progress written through either is seen by both.
     */
    private ArrayList<SocialGamingAchievement> mAchievementCache = null;

    /**
     * Progress calls made before the cache loaded, kept in call order and emptied after replay or
     * by clearAchievementCache().
     */
    private ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<AchievementHelper.CachedAchievmentCall>();
    /**
     * Set when requestAchievements() arrives before the cache is loaded; only one pending answer
     * is kept, however many calls came in.
     */
    private boolean mHasPendingRequestAchievementCall = false;

    /**
     * Local id to entry; a duplicate local id overwrites the earlier mapping while the list keeps
     * both entries.
     */
    private HashMap<String, SocialGamingAchievement> mAchievementMappings = new HashMap<String, SocialGamingAchievement>();

    /**
     * Supplies the API client and the module identifier used in every event and log line.
     */
    private SocialGamingBackendGooglePlay mBackend;

    /* package */AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> config,
            boolean enableDebugLogs) {
        mBackend = backend;
        mEnableDebugLogs = enableDebugLogs;

        StringBuilder achievementLogBuilder = null;
        // The debug text is built only when logging is on, so the builder stays null otherwise.
        if (mEnableDebugLogs) {
            achievementLogBuilder = new StringBuilder();
            achievementLogBuilder.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier())
                    .append("): Achievement Data:");
        }

        // Initialize Achievement Cache
        mAchievementCache = new ArrayList<SocialGamingAchievement>();
        String achievementId = null;
        int achievementNumber = 0;
        // Reads entries googleplay.achievement.0, .1 and so on and stops at the first index with
        // no gameId; with entries 0 and 2 configured but not 1, only entry 0 is loaded.
        while (true) {
            achievementId = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementNumber
                    + ".gameId", config, null);
            if (achievementId != null) {
                // storeId is the Play Games id; when it is absent, the local id is used as the
                // remote id as well.
                String remoteId = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementNumber
                        + ".storeId", config, achievementId);
                String type = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementNumber + ".type",
                        config, null);
                // Any type text other than default or incremental, including a missing one, leaves
                // the type null.
                SocialGamingAchievement.AchievementType aType = null;
                if ("default".equals(type)) {
                    aType = SocialGamingAchievement.AchievementType.DEFAULT;
                } else if ("incremental".equals(type)) {
                    aType = SocialGamingAchievement.AchievementType.INCREMENTAL;
                }
                // Steps default to 1 when not configured.
                int steps = FrameworkWrapper.getIntegerProperty("googleplay.achievement." + achievementNumber
                        + ".steps", config, 1);
                SocialGamingAchievement singleAchievement = new SocialGamingAchievement(achievementId, remoteId, aType,
                        steps);
                mAchievementCache.add(singleAchievement);
                mAchievementMappings.put(achievementId, singleAchievement);

                if (mEnableDebugLogs && achievementLogBuilder != null) {
                    achievementLogBuilder.append("\n    Local Identifier:").append(achievementId);
                    achievementLogBuilder.append("\n    Remote Identifier:").append(remoteId);
                    achievementLogBuilder.append("\n    Type:").append(aType);
                    achievementLogBuilder.append("\n    Steps:").append(steps);
                }
                // Next achievement
                achievementNumber++;
            } else {
                break;
            }
        }

        if (mEnableDebugLogs && achievementLogBuilder != null) {
            FrameworkWrapper.logDebug(achievementLogBuilder.toString());
        }
    }

    /**
     * Returns null for an id that was not in the config.
     */
    private SocialGamingAchievement getAchievementFromLocalId(String achievementId) {
        return mAchievementMappings.get(achievementId);
    }

    /**
     * Linear search of the list by remote id; returns the first match, or null when none matches.
     */
    private SocialGamingAchievement getAchievementFromRemoteId(String remoteId) {
        final int achievementCount = mAchievementCache.size();
        SocialGamingAchievement element;
        for (int i = 0; i < achievementCount; i++) {
            element = mAchievementCache.get(i);
            if (element.remoteIdentifier.equals(remoteId)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The requested flag is set before the asynchronous load starts, so calls arriving meanwhile
     * queue instead of starting another load.
     */
    private void requestAchievementCache() {
        mAchievementCacheRequested = true;
        Achievements achievements = Games.Achievements;

        // Load achievement data
        PendingResult<Achievements.LoadAchievementsResult> activeAchievements = achievements.load(
                mBackend.getApiClient(), true);
        // Passing true to load forces a fresh load from the server; the result arrives in the
        // callback below.
        activeAchievements
                .setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(@NonNull Achievements.LoadAchievementsResult loadAchievementsResult) {
                        StringBuilder debugLogBuilder = null;
                        if (mEnableDebugLogs) {
                            debugLogBuilder = new StringBuilder();
                            debugLogBuilder.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier())
                                    .append("): onAchievementsLoaded()\n");
                            debugLogBuilder.append("    StatusCode: ")
                                    .append(loadAchievementsResult.getStatus().getStatusCode()).append("\n");
                            debugLogBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        }
                        int statusCode = loadAchievementsResult.getStatus().getStatusCode();
                        AchievementBuffer data = loadAchievementsResult.getAchievements();

                        // When the cache is null, the buffer is released and no state changes.
                        if (mAchievementCache == null) {
                            FrameworkWrapper.logInfo("Disposed");
                            data.release();
                            return;
                        }

                        // On any other status nothing is marked loaded and queued calls stay
                        // queued. The requested flag is reset, so the next call loads again.
                        if (statusCode == GamesStatusCodes.STATUS_OK) {
                            final int achievementCount = data.getCount();

                            if (mEnableDebugLogs && debugLogBuilder != null) {
                                debugLogBuilder.append("\n    AchievementCount: ").append(achievementCount);
                            }

                            Achievement achievement;
                            SocialGamingAchievement cachedAchievement;
                            for (int i = 0; i < achievementCount; i++) {
                                achievement = data.get(i);
                                // Remote entries with no configured counterpart are logged and
                                // skipped; configured entries absent from the result keep their
                                // previous values.
                                cachedAchievement = getAchievementFromRemoteId(achievement.getAchievementId());

                                if (cachedAchievement == null) {
                                    FrameworkWrapper.logWarning("No achievement matches the remote id: "
                                            + achievement.getAchievementId());
                                    continue;
                                }

                                cachedAchievement.isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;

                                if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                    if (achievement.getTotalSteps() != cachedAchievement.totalProgress) {
                                        // Example: remote progress 4 of 10 with a local total of 5
                                        // gives 4 * 5 / 10 = 2; the integer division rounds down,
                                        // so 3 of 10 gives 15 / 10 = 1.
                                        cachedAchievement.remoteTotalProgress = achievement.getTotalSteps();
                                        cachedAchievement.remoteProgress = achievement.getCurrentSteps();
                                        // Scale remote progress to the local step count
                                        cachedAchievement.currentProgress = achievement.getCurrentSteps()
                                                * cachedAchievement.totalProgress / achievement.getTotalSteps();
                                    } else {
                                        // With equal totals the remote and local progress are the
                                        // same number.
                                        cachedAchievement.remoteTotalProgress = cachedAchievement.totalProgress;
                                        cachedAchievement.remoteProgress = achievement.getCurrentSteps();
                                        cachedAchievement.currentProgress = achievement.getCurrentSteps();
                                    }

                                    // A type mismatch with the config is only logged; the progress
                                    // values above are still stored.
                                    if (cachedAchievement.achievementType != SocialGamingAchievement.AchievementType.INCREMENTAL) {
                                        FrameworkWrapper.logWarning("Achievement "
                                                + cachedAchievement.localIdentifier + " has wrong type: "
                                                + cachedAchievement.achievementType + " Expected: "
                                                + SocialGamingAchievement.AchievementType.INCREMENTAL);
                                    }

                                    if (mEnableDebugLogs && debugLogBuilder != null) {
                                        debugLogBuilder.append("\n    Incremental Achievement: ")
                                                .append(achievement.getName());
                                        debugLogBuilder.append("\n      Achievement Identifier: ").append(
                                                achievement.getAchievementId());
                                        debugLogBuilder.append("\n      Progress: ")
                                                .append(achievement.getCurrentSteps())
                                                .append("/")
                                                .append(achievement.getTotalSteps());
                                        debugLogBuilder.append("\n      Status: ").append(achievement.getState());
                                    }
                                } else {
                                    if (cachedAchievement.achievementType != SocialGamingAchievement.AchievementType.DEFAULT) {
                                        FrameworkWrapper.logWarning("Achievement "
                                                + cachedAchievement.localIdentifier + " has wrong type: "
                                                + cachedAchievement.achievementType + " Expected: "
                                                + SocialGamingAchievement.AchievementType.DEFAULT);
                                    }

                                    // A non-incremental achievement counts as 1 when unlocked and
                                    // 0 otherwise.
                                    cachedAchievement.currentProgress = cachedAchievement.isUnlocked ? 1 : 0;
                                    if (mEnableDebugLogs && debugLogBuilder != null) {
                                        debugLogBuilder.append("\n    Standard Achievement: ").append(
                                                achievement.getName());
                                        debugLogBuilder.append("\n      Achievement Identifier: ").append(
                                                achievement.getAchievementId());
                                        debugLogBuilder.append("\n      Status: ").append(achievement.getState());
                                    }
                                }
                            }

                            // Set cache flag
                            mAchievementCacheLoaded = true;

                            // Work through the cached calls
                            for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++) {
                                // The loaded flag was set just above, so each replayed call
                                // submits at once; with the flag still false these calls would be
                                // appended to this same list while it is being walked.
                                mPendingSetAchievementProgressCalls.get(i).execute();
                            }
                            mPendingSetAchievementProgressCalls.clear();

                            // Answered only after the queued progress calls have run, so the event
                            // carries the updated cache.
                            if (mHasPendingRequestAchievementCall) {
                                requestAchievements();
                            }
                            mHasPendingRequestAchievementCall = false;
                        } else {
                            mAchievementCacheRequested = false;
                        }

                        if (mEnableDebugLogs && debugLogBuilder != null) {
                            FrameworkWrapper.logDebug(debugLogBuilder.toString());
                        }

                        // Reached on every path except the null-cache return, which releases the
                        // buffer itself.
                        data.release();
                    }
                });
    }

    /* package */void clearAchievementCache() {
        // The backend checks that this runs on the UI thread.
        mBackend.assertUIThread();

        mAchievementCacheLoaded = false;
        mAchievementCacheRequested = false;

        // Entries are cleared in place rather than rebuilt, so the local-id map still points at
        // the same objects.
        int achievementCount = mAchievementCache.size();
        for (int i = 0; i < achievementCount; i++) {
            mAchievementCache.get(i).clear();
        }

        // Queued progress calls and a waiting request are dropped, not replayed.
        mHasPendingRequestAchievementCall = false;
        mPendingSetAchievementProgressCalls.clear();
    }

    /* package */void requestAchievements() {
        // Before the first successful load, only a flag is set and at most one load is started;
        // the load callback calls this method again, which then takes the else branch.
        if (!mAchievementCacheLoaded) {
            // Answered again once the achievement cache has been loaded
            mHasPendingRequestAchievementCall = true;

            if (!mAchievementCacheRequested) {
                requestAchievementCache();
            }
        } else {
            SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
        }
    }

    /* package */void setAchievementProgress(String achievementId, int numSteps) {
        // Queued calls are replayed in arrival order once loaded, so later progress values are
        // applied after earlier ones.
        if (!mAchievementCacheLoaded) {
            // Wait for cache
            mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps));
            if (!mAchievementCacheRequested) {
                requestAchievementCache();
            }
        } else {
            // Cache loaded
            SocialGamingAchievement achievement = getAchievementFromLocalId(achievementId);
            // An unknown local id gives a null entry, and dereferencing it throws inside this try;
            // a configured entry with a null type throws too, since switching on a null enum
            // throws. Any exception here ends in fireOnFailedToSubmitAchievement.
            try {
                int interpolatedSteps = numSteps;

                // An achievement already unlocked only reports submitted and makes no Play Games
                // call.
                if (!achievement.isUnlocked) {
                    switch (achievement.achievementType) {
                    case INCREMENTAL:
                        // Local steps are mapped onto the remote scale: 3 of 5 locally with a
                        // remote total of 10 gives 3 / 5f = 0.6 and (int) (0.6 * 10) = 6 remote
                        // steps; the cast truncates.
                        if (achievement.remoteTotalProgress != achievement.totalProgress) {
                            // Interpolate current progress with remote max progress
                            float value = numSteps / (float) achievement.totalProgress;
                            interpolatedSteps = (int) (value * achievement.remoteTotalProgress);
                        }

                        // Reported as submitted before the check below, so it fires even when
                        // nothing is sent.
                        SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

                        // Only increase achievement progress
                        FrameworkWrapper.logDebug("" + interpolatedSteps);
                        // setSteps is called only when the new remote value exceeds the last known
                        // one; equal or lower values are ignored, so this path never lowers
                        // progress.
                        if (interpolatedSteps > achievement.remoteProgress) {
                            if (mEnableDebugLogs) {
                                StringBuilder debugLogBuilder = new StringBuilder();
                                debugLogBuilder.append("SocialGamingBackendGooglePlay(")
                                        .append(mBackend.getModuleIdentifier())
                                        .append("): Games.Achievements.increment()\n");
                                debugLogBuilder.append("    AchievementID: ").append(achievementId).append("\n");
                                debugLogBuilder.append("    Google AchievementID: ")
                                        .append(achievement.remoteIdentifier).append("\n");
                                debugLogBuilder.append("    NumSteps: ").append(numSteps).append("\n");
                                debugLogBuilder.append("    NumInterpolatedSteps: ").append(interpolatedSteps)
                                        .append("\n");
                                debugLogBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                FrameworkWrapper.logDebug(debugLogBuilder.toString());
                            }

                            Games.Achievements.setSteps(mBackend.getApiClient(), achievement.remoteIdentifier,
                                    interpolatedSteps);
                            // Local and remote progress are updated right after setSteps is
                            // issued, without waiting for its result.
                            achievement.currentProgress = numSteps;
                            achievement.remoteProgress = interpolatedSteps;

                            // Check if unlocked
                            if (numSteps >= achievement.totalProgress) {
                                // Unlock is judged on the local step count, and only when progress
                                // actually increased.
                                achievement.isUnlocked = true;
                                SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(),
                                        achievementId);
                            }
                        }

                        break;
                    case DEFAULT:
                        SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

                        // A default achievement unlocks once numSteps reaches totalProgress;
                        // smaller values only report submitted.
                        if (numSteps >= achievement.totalProgress) {
                            if (mEnableDebugLogs) {
                                StringBuilder debugLogBuilder = new StringBuilder();
                                debugLogBuilder.append("SocialGamingBackendGooglePlay(")
                                        .append(mBackend.getModuleIdentifier())
                                        .append("): Games.Achievements.unlock()\n");
                                debugLogBuilder.append("    AchievementID: ").append(achievementId).append("\n");
                                debugLogBuilder.append("    Google AchievementID: ")
                                        .append(achievement.remoteIdentifier).append("\n");
                                debugLogBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                FrameworkWrapper.logDebug(debugLogBuilder.toString());
                            }

                            // Marked unlocked locally before the unlock request goes out, so
                            // repeated calls take the already-unlocked branch.
                            achievement.isUnlocked = true;
                            Games.Achievements.unlock(mBackend.getApiClient(), achievement.remoteIdentifier);
                            SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
                        }
                        break;
                    }
                } else {
                    SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
                }
            } catch (Exception e) {
                SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), achievementId);
            }
        }
    }

    /* package */void showAchievements() {
        // Needs a usable API client from the backend; the achievements screen is started for a
        // result from the activity held by FrameworkWrapper.
        Intent intent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
        final int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
        FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
    }

    /* package */void unlockAchievement(String achievementId) {
        // Passes one step: a default achievement unlocks only when its totalProgress is at most 1,
        // and an incremental one is set to one local step.
        setAchievementProgress(achievementId, 1);
    }
}
