/*
 * Adapts the framework's social-gaming backend interface to Google Play Games services, covering
 * sign-in, leaderboards, achievements, game requests, quests and image loading. Each public
 * operation logs when debug logs are enabled. It then forwards to an achievement, score, request
 * or quest helper only while a GameHelper obtained from GooglePlayServicesWrapper is signed in;
 * otherwise it does nothing or fires a failure event through SocialGamingManager. init() must run
 * before the other calls, since it builds the helpers, reserves four activity-result codes and
 * attaches to the GameHelper, and dispose() undoes those steps. The request and quest update
 * listeners are static and shared by every instance. They are registered with the Games API on
 * sign-in and unregistered when Play services stop or when the last request helper is removed.
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingScore;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Android specific implementation of the Google Play services leaderboards, achievements and game
 * service features.
 */
public class SocialGamingBackendGooglePlay
        implements SocialGamingBackend, GameHelper.GameHelperListener, IActivityResultListener {

	/**
	 * Package-visible key prefixes in the backend data for achievement and leaderboard mappings;
	 * both end with a dot.
	 */
	static final String BACKEND_KEY_MAP_ACHIEVEMENT = "googleplay.map.achievement.";
	static final String BACKEND_KEY_MAP_LEADERBOARD = "googleplay.map.leaderboard.";

	/**
	 * Backend data keys read once in the constructor; the debug flag also turns assertUIThread
	 * into a real check.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	private static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL = "googleplay.popup.gravity.horizontal";
	private static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL = "googleplay.popup.gravity.vertical";

	/**
	 * Shared by every instance: the first init() that finds it null creates it, and each init()
	 * attaches its own quest helper; the static isAttached flag on its class records whether it is
	 * registered with the Games API.
	 */
	private static QuestHelper.UpdateListener sQuestUpdateListener;

	/**
	 * Shared request fan-out listener; sRequestListenerAttached tracks its registration with the
	 * Games API so attachGameListeners registers it at most once until detachGameListeners clears
	 * the flag.
	 */
	private static RequestReceivedListener sRequestListener;
	private static boolean sRequestListenerAttached = false;

	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	/**
	 * Gravity bit mask built by getPopupGravity and applied to Play Games popups on each
	 * successful sign-in.
	 */
	private final int mPopupGravity;
	/**
	 * Assigned in init() from the wrapper and set to null in dispose(); isAuthorized and
	 * getApiClient treat null as not signed in.
	 */
	private GameHelper mGameHelper;
	private final HashMap<String, String> mBackendData;
	/**
	 * Activity-result codes reserved in init() and released in dispose(); onActivityResult
	 * compares incoming codes against them.
	 */
	private int mSendRequestRequestCode;
	private int mShowRequestInboxRequestCode;
	private int mShowQuestsRequestCode;
	private int mShowQuestRequestCode;
	/**
	 * Created in init() and only called after isAuthorized succeeds, which needs mGameHelper,
	 * assigned in init() after these and cleared in dispose().
	 */
	private AchievementHelper achievementHelper;
	private ScoreHelper scoreHelper;
	private RequestHelper requestHelper;
	private QuestHelper questHelper;
	/**
	 * Holds each pending LoadAvatarListener from requestImage until its onImageLoaded removes it,
	 * keeping the listener referenced while the image loads.
	 */
	private ArrayList<LoadAvatarListener> avatarListeners;

	/**
	 * Reads configuration only; helpers, listeners and the GameHelper are set up later in init().
	 * The two API flags on GooglePlayServicesWrapper are static and this constructor only ever
	 * sets them to true, so an instance configured without an API does not switch it off for
	 * another.
	 */
	public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData) {
		super();
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mPopupGravity = getPopupGravity(backendData);
		mBackendData = backendData;

		boolean useGooglePlayGames = FrameworkWrapper.getBooleanProperty(
				"googleplay.request.game.api", backendData, false);
		if (useGooglePlayGames) {
			GooglePlayServicesWrapper.hasGamesClient = true;
		}
		boolean usePlayCloud = FrameworkWrapper.getBooleanProperty(
				"googleplay.request.cloud.api", backendData, false);
		if (usePlayCloud) {
			GooglePlayServicesWrapper.hasCloudClient = true;
		}
	}

	/**
	 * Called from onSignInSucceeded with the new client. The attached flags make repeated sign-ins
	 * idempotent: a listener already registered is skipped, and a listener that no init() has
	 * created yet is not registered.
	 */
	private void attachGameListeners(GoogleApiClient googleApiClient) {
		assertUIThread();
		if (!sRequestListenerAttached && sRequestListener != null) {
			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): attach Request Listener\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}

			Games.Requests.registerRequestListener(googleApiClient, sRequestListener);
			sRequestListenerAttached = true;
		}
		if (!QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): attach Quest Listener\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}
			Games.Quests.registerQuestUpdateListener(googleApiClient, sQuestUpdateListener);
			QuestHelper.UpdateListener.isAttached = true;
		}
	}

	/**
	 * Reverse of attachGameListeners, reached from onPlayServicesWillStop and from dispose() once
	 * no request helper remains. Unregistering is skipped when the client is missing or
	 * disconnected, but the flag is cleared in either case so the next sign-in registers the
	 * listener again.
	 */
	private void detachGameListeners() {
		assertUIThread();
		if (sRequestListenerAttached && sRequestListener != null) {
			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): detach Request Listener\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}
			GoogleApiClient client = getApiClient();
			if (client != null && client.isConnected()) {
				Games.Requests.unregisterRequestListener(getApiClient());
			}
			sRequestListenerAttached = false;
		}
		if (QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): detach Quest Listener\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}
			GoogleApiClient client = getApiClient();
			if (client != null && client.isConnected()) {
				Games.Quests.unregisterQuestUpdateListener(getApiClient());
			}
			QuestHelper.UpdateListener.isAttached = false;
		}
	}

	/**
	 * Combines one horizontal and one vertical Gravity constant. Horizontal "left" gives START,
	 * "right" gives END, anything else including the default "center" gives CENTER_HORIZONTAL.
	 * Vertical "top" (the default) gives TOP, "bottom" gives BOTTOM, anything else gives
	 * CENTER_VERTICAL. With no keys set the result is CENTER_HORIZONTAL | TOP; with "right" and
	 * "middle" it is END | CENTER_VERTICAL.
	 */
	private int getPopupGravity(HashMap<String, String> backendData) {

		int gravity = 0;

		String gravityHorizontal = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, backendData, "center");
		String gravityVertical = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_VERTICAL, backendData, "top");

		if ("left".equals(gravityHorizontal)){
			gravity |= Gravity.START;
		}
		else if ("right".equals(gravityHorizontal)){
			gravity |= Gravity.END;
		}
		else {
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		if ("top".equals(gravityVertical)){
			gravity |= Gravity.TOP;
		}
		else if ("bottom".equals(gravityVertical)){
			gravity |= Gravity.BOTTOM;
		}
		else {
			gravity |= Gravity.CENTER_VERTICAL;
		}

		return gravity;
	}

	/**
	 * True only with a helper, an API client and a signed-in state. Because mGameHelper is
	 * assigned after the helper objects in init() and nulled in dispose(), a true result also
	 * means those helper fields are usable.
	 */
	private boolean isAuthorized() {
		if (mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Forwards to the quest helper when signed in; otherwise the call is dropped without any
	 * failure event.
	 */
	@Override
	public void acceptQuest(String identifier) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): acceptQuest()\n");
			errorMessage.append("    Quest Id: ").append(identifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			questHelper.acceptQuest(identifier);
		}
	}

	/**
	 * Same gate as acceptQuest: without sign-in the request is neither accepted nor reported as
	 * failed.
	 */
	@Override
	public void acceptRequest(String identifier) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): acceptRequest()\n");
			errorMessage.append("    Request Id: ").append(identifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			requestHelper.acceptRequest(identifier);
		}
	}

	/**
	 * Runs the main-thread check only when debug logs are enabled; with them off it never throws,
	 * so it acts as a debug-time guard only.
	 */
	void assertUIThread() {
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
			throw new IllegalStateException("This method must be called from the main UI thread.");
		}
	}

	/**
	 * Passes both the quest and milestone identifiers through unchanged; a silent no-op when not
	 * signed in.
	 */
	@Override
	public void claimQuest(String identifier, String milestoneIdentifier) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): claimQuest()\n");
			errorMessage.append("    Quest Id: ").append(identifier).append("\n");
			errorMessage.append("    Milestone Id: ").append(milestoneIdentifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			questHelper.claimQuest(identifier, milestoneIdentifier);
		}
	}

	/**
	 * Reports a player to the manager under this module's identifier; a null player is ignored and
	 * a missing icon URI becomes an empty avatar URL, the same rule onSignInSucceeded uses.
	 */
	void createNativePlayer(Player player) {
		if (player != null) {
			String playerAvatarUrl = "";
			Uri playerAvatar = player.getIconImageUri();
			if (playerAvatar != null) {
				playerAvatarUrl = playerAvatar.toString();
			}
			SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, player.getPlayerId(), player.getDisplayName(),
					playerAvatarUrl);
		}
	}

	/**
	 * Dropped silently when not signed in, like acceptRequest.
	 */
	@Override
	public void dismissRequest(String identifier) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): dismissRequest()\n");
			errorMessage.append("    Request Id: ").append(identifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			requestHelper.dismissRequest(identifier);
		}
	}

	/**
	 * Detaches this instance's helpers from the shared listeners, unregisters those listeners from
	 * the Games API only when no request helper is left, since another instance may still use
	 * them, frees the four result codes and detaches from the wrapper. Clearing mGameHelper last
	 * makes isAuthorized false, so later gated calls are ignored or fail.
	 */
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): dispose()\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		sRequestListener.removeListener(this.requestHelper);
		sQuestUpdateListener.removeListener(this.questHelper);

		// Only the request listener's count decides; detachGameListeners then handles both
		// listeners.
		if (sRequestListener.getListenerCount() == 0) {
			detachGameListeners();
		}

		PluginRegistry.unregisterActivityResultListener(mSendRequestRequestCode);
		PluginRegistry.unregisterActivityResultListener(mShowRequestInboxRequestCode);
		PluginRegistry.unregisterActivityResultListener(mShowQuestsRequestCode);
		PluginRegistry.unregisterActivityResultListener(mShowQuestRequestCode);

		GooglePlayServicesWrapper.getInstance().detachClient(SocialGamingBackendGooglePlay.this);

		mGameHelper = null;
	}

	/**
	 * Null before init() and after dispose(); otherwise the client the GameHelper holds, connected
	 * or not.
	 */
	GoogleApiClient getApiClient() {
		if (mGameHelper != null) {
			return mGameHelper.getApiClient();
		}
		return null;
	}

	/**
	 * Returns the GameHelper's request list as it is, or null when no helper is attached.
	 */
	public ArrayList<GameRequest> getGameRequests() {
		if (this.mGameHelper != null) {
			return this.mGameHelper.getRequests();
		} else {
			return null;
		}
	}

	public String getModuleIdentifier() {
		return mModuleIdentifier;
	}

	/**
	 * inboxOnly is passed through unchanged; nothing happens when not signed in.
	 */
	@Override
	public void getRequests(boolean inboxOnly) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): getRequests()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			requestHelper.getRequests(inboxOnly);
		}
	}

	/**
	 * Package-level getters for reserved result codes; activity results carrying these codes are
	 * routed in onActivityResult.
	 */
	int getSendRequestRequestCode() {
		return mSendRequestRequestCode;
	}

	int getShowQuestsRequestCode() {
		return mShowQuestsRequestCode;
	}

	int getShowRequestInboxRequestCode() {
		return mShowRequestInboxRequestCode;
	}

	/**
	 * Order matters: the helpers come first because gated calls reach them as soon as mGameHelper
	 * is set, and avatarListeners must exist before requestImage. Each
	 * registerActivityResultListener call yields a separate code for the same listener, letting
	 * onActivityResult tell the four screens apart. The shared static listeners are created only
	 * when null and then collect this instance's helpers; their attached flags are reset only when
	 * a listener is newly created.
	 */
	@Override
	public void init() {
		this.avatarListeners = new ArrayList<>();

		this.achievementHelper = new AchievementHelper(this, this.mBackendData, this.mEnableDebugLogs);
		this.scoreHelper = new ScoreHelper(this, this.mBackendData, this.mEnableDebugLogs);
		this.requestHelper = new RequestHelper(this, this.mEnableDebugLogs);
		this.questHelper = new QuestHelper(this, this.mEnableDebugLogs);

		mSendRequestRequestCode = PluginRegistry.registerActivityResultListener(this);
		mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener(this);
		mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener(this);
		mShowQuestRequestCode = PluginRegistry.registerActivityResultListener(this);

		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): init()\n");
			errorMessage.append("    PopupGravity: ").append(mPopupGravity).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (sRequestListener == null) {
			sRequestListener = new RequestReceivedListener();
			sRequestListenerAttached = false;
		}
		if (sQuestUpdateListener == null) {
			sQuestUpdateListener = new QuestHelper.UpdateListener(mEnableDebugLogs);
			QuestHelper.UpdateListener.isAttached = false;
		}
		sRequestListener.attachListener(this.requestHelper);
		SocialGamingBackendGooglePlay.sQuestUpdateListener.attachListener(this.questHelper);
	}

	/**
	 * Forwards to the quest helper only when signed in, with no failure event otherwise.
	 */
	@Override
	public void loadQuests() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): getQuests()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			questHelper.loadQuests();
		}
	}

	/**
	 * Starts an interactive sign-in; this class receives the outcome through its
	 * GameHelperListener methods onSignInSucceeded and onSignInFailed. Without a helper, before
	 * init() or after dispose(), it reports a login failure at once.
	 */
	@Override
	public void login() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): login()\n");
			errorMessage.append("    Helper: ").append(mGameHelper).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (mGameHelper != null) {
			mGameHelper.beginUserInitiatedSignIn();
		} else {
			SocialGamingManager.fireOnLoginFailed(this.mModuleIdentifier);
		}
	}

	/**
	 * Signs out only when signed in, but fires the logout event in every case, so callers always
	 * get a logout notification.
	 */
	@Override
	public void logout() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): logout()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			mGameHelper.signOut();
		}
		SocialGamingManager.fireOnLogout(this.mModuleIdentifier);
	}

	/**
	 * Routes a result to the helper matching its request code; codes belonging to other listeners
	 * fall through every branch. Both quest codes go to onQuestsUIClosed. Whatever the code, the
	 * result code is then passed to the GameHelper's checkForSignOut.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == mSendRequestRequestCode) {
			if (this.requestHelper != null) {
				this.requestHelper.onSendRequestUIClosed(resultCode);
			}
		}
		else if (requestCode == mShowRequestInboxRequestCode) {
			if (this.requestHelper != null) {
				this.requestHelper.onRequestInboxClosed(resultCode, data);
			}
		}
		else if (requestCode == mShowQuestsRequestCode) {
			if (this.questHelper != null) {
				this.questHelper.onQuestsUIClosed(resultCode, data);
			}
		}
		else if (requestCode == mShowQuestRequestCode) {
			if (this.questHelper != null) {
				this.questHelper.onQuestsUIClosed(resultCode, data);
			}
		}

		this.mGameHelper.checkForSignOut(resultCode);
	}

	/**
	 * Turns the GameHelper's UI-closed callback into the manager's UI-closed event for this
	 * module.
	 */
	@Override
	public void onClosedUI() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): onClosedUI()\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		SocialGamingManager.fireOnSocialGamingUIClosed(this.mModuleIdentifier);
	}

	/**
	 * Unregisters the shared listeners when Play services are stopping; the next onSignInSucceeded
	 * registers them again because the flags are cleared.
	 */
	@Override
	public void onPlayServicesWillStop() {
		detachGameListeners();
	}

	/**
	 * A failed sign-in becomes a login-failed event for this module.
	 */
	@Override
	public void onSignInFailed() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): onSignInFailed()\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		SocialGamingManager.fireOnLoginFailed(this.mModuleIdentifier);
	}

	/**
	 * Popup gravity and the shared listeners are set on the new client first and cached
	 * achievement state is dropped. Then the player is created, the requests collected by the
	 * GameHelper are handed to the request helper and the login event fires. Last comes the quest
	 * selected at sign-in, which is then cleared from the GameHelper so it is handed over once.
	 */
	@Override
	public void onSignInSucceeded(GameHelper gameHelper) {
		Games.setGravityForPopups(gameHelper.getApiClient(), mPopupGravity);
		attachGameListeners(gameHelper.getApiClient());
		this.achievementHelper.clearAchievementCache();
		// Player id, name and avatar come from separate calls; a missing icon URI is sent as an
		// empty string.
		String playerId = Games.Players.getCurrentPlayerId(gameHelper.getApiClient());
		String playerName = Games.Players.getCurrentPlayer(gameHelper.getApiClient()).getDisplayName();
		Uri playerAvatar = Games.Players.getCurrentPlayer(gameHelper.getApiClient()).getIconImageUri();
		String playerAvatarUrl = "";
		if (playerAvatar != null) {
			playerAvatarUrl = playerAvatar.toString();
		}

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): onSignInSucceeded()\n");
			errorMessage.append("    PlayerID: ").append(playerId).append("\n");
			errorMessage.append("    PlayerName: ").append(playerName).append("\n");
			errorMessage.append("    Avatar URL: ").append(playerAvatar).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		SocialGamingManager.fireOnCreatePlayer(this.mModuleIdentifier, playerId, playerName, playerAvatarUrl);

		// Requests reach the request helper before fireOnLogin, with the flag set to true.
		this.requestHelper.onRequestsSelected(gameHelper.getRequests(), true);

		SocialGamingManager.fireOnLogin(this.mModuleIdentifier, playerId);

		this.questHelper.onQuestSelected(gameHelper.getQuest());

		gameHelper.clearQuest();
	}

	/**
	 * Reports a logout for this module; unlike logout() it does not touch the GameHelper.
	 */
	@Override
	public void onSignOut() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): onSignOut()\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		SocialGamingManager.fireOnLogout(this.mModuleIdentifier);
	}

	/**
	 * Unlike the request and quest calls, achievement and score calls that cannot run fire a
	 * failure event, so callers waiting for results always get an answer.
	 */
	@Override
	public void requestAchievements() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): requestAchievements()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			achievementHelper.requestAchievements();
		} else {
			SocialGamingManager.fireOnFailedToReceiveAchievements(this.mModuleIdentifier);
		}
	}

	/**
	 * Each call gets its own LoadAvatarListener, kept in avatarListeners until it reports, so
	 * concurrent requests for different objects stay separate. init() must have run, since
	 * avatarListeners is created there, and url must be non-null because startsWith is called on
	 * it.
	 */
	@Override
	public void requestImage(String objectIdentifier, SocialGamingManager.ImageRequestType requestType, String url) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): requestAvatar()\n");
			errorMessage.append("    PlayerIdentifier: ").append(objectIdentifier).append("\n");
			errorMessage.append("    ImageURL: ").append(url).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());

		}

		LoadAvatarListener loadAvatarListener = new LoadAvatarListener(SocialGamingBackendGooglePlay.this.mModuleIdentifier, objectIdentifier, requestType);
		this.avatarListeners.add(loadAvatarListener);

		// content URIs are resolved by the Play services image manager, everything else is downloaded directly
		if (url.startsWith("content://")) {
			ImageManager imageManager = ImageManager.create(FrameworkWrapper.getActivity());
			imageManager.loadImage(loadAvatarListener, Uri.parse(url));

		} else {
			// Other schemes are fetched on an AsyncTask background thread, and onPostExecute
			// delivers the result to the same listener on the main thread.
			DownloadImageTask downLoadImageTask = new DownloadImageTask(loadAvatarListener);
			downLoadImageTask.execute(url);
		}
	}

	/**
	 * When not signed in, a failed-scores event naming the table replaces the helper call.
	 */
	@Override
	public void requestScores(String tableIdentifier, SocialGamingScore.Context scoreContext,
			SocialGamingScore.Timescope timescope, boolean includePlayer) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): requestScores()\n");
			errorMessage.append("    Leaderboard: ").append(tableIdentifier).append("\n");
			errorMessage.append("    Leaderboard Context: ").append(scoreContext).append("\n");
			errorMessage.append("    Leaderboard Timescope: ").append(timescope).append("\n");
			errorMessage.append("    Include Player: ").append(includePlayer).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			scoreHelper.requestScores(tableIdentifier, scoreContext, timescope, includePlayer);
		} else {
			SocialGamingManager.fireOnFailedToReceiveScores(this.mModuleIdentifier, tableIdentifier);
		}
	}

	/**
	 * incrementCount goes to the quest helper unchanged; dropped silently without sign-in.
	 */
	@Override
	public void sendQuestEvent(String eventIdentifier, int incrementCount) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): sendQuestEvent()\n");
			errorMessage.append("    Event Id: ").append(eventIdentifier).append("\n");
			errorMessage.append("    Increment: ").append(incrementCount).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			questHelper.sendQuestEvent(eventIdentifier, incrementCount);
		}
	}

	/**
	 * The debug log labels every type other than GIFT as TYPE_WISH and logs a null payload as size
	 * 0. Without sign-in nothing is sent and no event fires.
	 */
	@Override
	public void sendRequest(SocialGamingRequest.RequestType type, byte[] payload, byte[] previewImage, String description) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): sendRequest()\n");
			errorMessage.append("    RequestType: ")
					.append((type == SocialGamingRequest.RequestType.GIFT) ? "TYPE_GIFT" : "TYPE_WISH").append("\n");
			errorMessage.append("    Data Size: ").append(payload != null ? payload.length : 0).append("\n");
			errorMessage.append("    Description: ").append(description).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}
		if (isAuthorized()) {
			this.requestHelper.sendRequest(type, payload, previewImage, description);
		}
	}

	/**
	 * Without sign-in the failure event carries the table and value back, so a score of 1500
	 * yields fireOnFailedToSubmitScore(module, table, 1500).
	 */
	@Override
	public void sendScore(String tableIdentifier, long value) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): sendScore()\n");
			errorMessage.append("    Leaderboard: ").append(tableIdentifier).append("\n");
			errorMessage.append("    Score: ").append(value).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}
		if (isAuthorized()) {
			scoreHelper.sendScore(tableIdentifier, value);
		} else {
			SocialGamingManager.fireOnFailedToSubmitScore(this.mModuleIdentifier, tableIdentifier, value);
		}
	}

	/**
	 * progress is passed to the achievement helper as the step count; without sign-in a
	 * submit-failed event names the achievement.
	 */
	@Override
	public void setAchievementProgress(String achievementIdentifier, int progress, boolean finishedUnlocked) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): setAchievementProgress()\n");
			errorMessage.append("    AchievementId: ").append(achievementIdentifier).append("\n");
			errorMessage.append("    Steps: ").append(progress).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			achievementHelper.setAchievementProgress(achievementIdentifier, progress);
		} else {
			SocialGamingManager.fireOnFailedToSubmitAchievement(this.mModuleIdentifier, achievementIdentifier);
		}
	}

	/**
	 * Opens nothing and fires nothing when not signed in.
	 */
	@Override
	public void showAchievements() {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): showAchievements()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			achievementHelper.showAchievements();
		}
	}

	/**
	 * Only the table identifier reaches the score helper; context and timescope appear in the
	 * debug log.
	 */
	@Override
	public void showLeaderboard(String tableIdentifier, SocialGamingScore.Context scoreContext,
			SocialGamingScore.Timescope timescope) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): showLeaderboard()\n");
			errorMessage.append("    Leaderboard: ").append(tableIdentifier).append("\n");
			errorMessage.append("    Leaderboard Context: ").append(scoreContext).append("\n");
			errorMessage.append("    Leaderboard Timescope: ").append(timescope).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			scoreHelper.showLeaderboard(tableIdentifier);
		}
	}

	/**
	 * identifier is passed through to the quest helper; a no-op without sign-in.
	 */
	@Override
	public void showQuests(String identifier) {
		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): showQuest()\n");
			errorMessage.append("    Request Id: ").append(identifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			questHelper.showQuests(identifier);
		}
	}

	/**
	 * Forwards to the request helper only when signed in, otherwise nothing happens.
	 */
	@Override
	public void showRequests() {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): showRequests()\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			requestHelper.showRequests();
		}
	}

	/**
	 * Without sign-in it reports the same submit-failed event as setAchievementProgress.
	 */
	@Override
	public void unlockAchievement(String achievementIdentifier, boolean broadcastEvent) {

		if (mEnableDebugLogs) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("SocialGamingBackendGooglePlay(): unlockAchievement()\n");
			errorMessage.append("    AchievementId: ").append(achievementIdentifier).append("\n");
			errorMessage.append("    Authorized: ").append(isAuthorized()).append("\n");
			errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(errorMessage.toString());
		}

		if (isAuthorized()) {
			achievementHelper.unlockAchievement(achievementIdentifier);
		} else {
			SocialGamingManager.fireOnFailedToSubmitAchievement(this.mModuleIdentifier, achievementIdentifier);
		}
	}

	// AsyncTask to download an image
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The listener receives the result in onPostExecute. mBitmap and mImageUrl are set in
		 * doInBackground on the background thread and read afterwards on the main thread.
		 */
		private LoadAvatarListener mListener;
		private Bitmap mBitmap;
		private Uri mImageUrl;

		DownloadImageTask(LoadAvatarListener listener) {
			this.mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first URL is used; requestImage passes exactly one.
			String urlStr = urls[0];
			mImageUrl = Uri.parse(urlStr);

			try {
				URL url = new URL(urlStr);
				// Opening the stream and decoding happen in one step; a decode that returns null
				// is passed on as is.
				Bitmap avatar = BitmapFactory.decodeStream(url.openStream());
				this.mBitmap = avatar;
				return avatar;
			} catch (Exception e) {
				FrameworkWrapper.logError("SocialGamingBackendGooglePlay: DownloadImageTask Error "
						+ e.getMessage());
				return mBitmap;
			}
		}

		/**
		 * Wraps mBitmap, possibly null, in a BitmapDrawable and reports it as the requested
		 * drawable. A null bitmap ends in the listener's failure branch because getBitmap() then
		 * returns null.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			Drawable drawable = new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), mBitmap);
			mListener.onImageLoaded(mImageUrl, drawable, true);
		}
	}

	/**
	 * Bridges both image sources to the manager: ImageManager calls it for content URIs and
	 * DownloadImageTask for downloaded ones.
	 */
	private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {

		/**
		 * Identify which module, object and request kind the loaded image answers.
		 */
		private String mModuleIdentifier;
		private String mObjectIdentifier;
		private SocialGamingManager.ImageRequestType mRequestType;

		LoadAvatarListener(String moduleIdentifer, String objectIdentifier,
				SocialGamingManager.ImageRequestType requestType) {
			this.mModuleIdentifier = moduleIdentifer;
			this.mObjectIdentifier = objectIdentifier;
			this.mRequestType = requestType;
		}

		/**
		 * Success needs a non-null BitmapDrawable whose bitmap compresses to PNG; then the manager
		 * gets the pixel size and PNG bytes, so a 96 x 96 avatar yields (96, 96, bytes). A null
		 * drawable, another drawable type (the cast throws and is caught), a null bitmap or a
		 * failed compress all lead to the failure event with -1, -1 and null. Both outcomes remove
		 * the listener from avatarListeners.
		 */
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {

			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): onImageLoaded()\n");
				errorMessage.append("    URI: ").append(uri).append("\n");
				errorMessage.append("    Drawable: ").append(drawable).append("\n");
				errorMessage.append("    Is requested drawable: ").append(isRequestedDrawable).append("\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}

			if (drawable != null) {
				try {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 100 does not change the output.
					if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
						SocialGamingManager.fireOnImageLoaded(this.mModuleIdentifier, this.mObjectIdentifier,
								this.mRequestType, bitmap.getWidth(), bitmap.getHeight(),
								byteArrayOutputStream.toByteArray());
						avatarListeners.remove(this);
						return;
					}
				} catch (Exception e) {
					FrameworkWrapper.logError("Failed to process avatar image: " + e.getMessage());
					e.printStackTrace();
				}
			}
			SocialGamingManager.fireOnImageLoaded(this.mModuleIdentifier,
					this.mObjectIdentifier, this.mRequestType, -1, -1, null);
			avatarListeners.remove(this);
		}
	}

	/**
	 * Single Games request listener that fans each callback out to every attached RequestHelper,
	 * so several backend instances can share one registration.
	 */
	private class RequestReceivedListener implements OnRequestReceivedListener {

		private ArrayList<RequestHelper> mAttachedListeners;

		RequestReceivedListener() {
			this.mAttachedListeners = new ArrayList<RequestHelper>();
		}

		/**
		 * Ignores null and helpers already attached, so a helper is listed at most once and
		 * receives each callback once.
		 */
		void attachListener(RequestHelper requestHelper) {
			if (!this.mAttachedListeners.contains(requestHelper) && requestHelper != null) {
				this.mAttachedListeners.add(requestHelper);
			}
		}

		/**
		 * dispose() uses this count to decide whether the shared registration can be removed.
		 */
		int getListenerCount() {
			return this.mAttachedListeners.size();
		}

		@Override
		public void onRequestReceived(GameRequest request) {
			// A null request is ignored entirely, including the debug log; removals are forwarded
			// without such a check.
			if (request != null) {
				if (mEnableDebugLogs) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("SocialGamingBackendGooglePlay(): onRequestReceived()\n");
					errorMessage.append("    RequestID: ").append(request.getRequestId()).append("\n");
					errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
					FrameworkWrapper.logDebug(errorMessage.toString());
				}
				for (RequestHelper requestHelper : this.mAttachedListeners) {
					requestHelper.onRequestReceived(request);
				}
			}
		}

		@Override
		public void onRequestRemoved(String requestId) {
			if (mEnableDebugLogs) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("SocialGamingBackendGooglePlay(): onRequestRemoved()\n");
				errorMessage.append("    RequestID: ").append(requestId).append("\n");
				errorMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(errorMessage.toString());
			}
			for (RequestHelper requestHelper : this.mAttachedListeners) {
				requestHelper.onRequestRemoved(requestId);
			}
		}

		/**
		 * Removing a helper that is not attached leaves the list unchanged.
		 */
		void removeListener(RequestHelper requestHelper) {
			this.mAttachedListeners.remove(requestHelper);
		}
	}
}
