/*
 * Connects Google Play Games quests to native code through SocialGamingManager events tagged with
 * the backend's module identifier. Accepting, claiming and loading each issue an asynchronous
 * Games.Quests request; the result callback first pushes the full quest data through
 * updateNativeQuest and then fires a success or failure event. mapQuestState turns Play quest and
 * milestone states into the integer state codes sent to native code. showQuests opens the Play
 * quest UI with the backend's request code, onQuestsUIClosed handles a returned result code and
 * quest extra, and the nested UpdateListener forwards quest completions to each attached helper.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;

class QuestHelper {
  /**
   * Integer state codes passed to native code as the state argument of fireOnQuestReceived;
   * UNKNOWN (0) is sent whenever no Play state matches.
   */
  private static final int CC_QUEST_STATE_ACCEPTED = 3;

  private static final int CC_QUEST_STATE_CLAIMED = 5;
  private static final int CC_QUEST_STATE_COMPLETED = 4;
  private static final int CC_QUEST_STATE_EXPIRED = 6;
  private static final int CC_QUEST_STATE_FAILED = 7;
  private static final int CC_QUEST_STATE_OPEN = 2;
  private static final int CC_QUEST_STATE_UNKNOWN = 0;
  private static final int CC_QUEST_STATE_UPCOMING = 1;
  private SocialGamingBackendGooglePlay mBackend;
  private boolean mEnableDebugLogs;

  QuestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLogs) {
    mBackend = backend;
    mEnableDebugLogs = enableDebugLogs;
  }

  /**
   * The current milestone's state is checked first and wins over the quest state. For example, a
   * quest in QUEST_STATE_ACCEPTED whose milestone is STATE_COMPLETED_NOT_CLAIMED maps to 4
   * (completed), not 3 (accepted). Any other milestone state falls through to the quest-state
   * switch. A null quest, or a quest state not listed, yields 0.
   */
  private int mapQuestState(Quest quest) {
    int state = CC_QUEST_STATE_UNKNOWN;
    if(quest != null) {
      Milestone milestone = quest.getCurrentMilestone();
      if(milestone != null) {
        switch(milestone.getState()) {
        case Milestone.STATE_CLAIMED: // milestone claimed
          return CC_QUEST_STATE_CLAIMED;
        case Milestone.STATE_COMPLETED_NOT_CLAIMED:
          return CC_QUEST_STATE_COMPLETED;
        default:
          break;
        }
      }
      switch(quest.getState()) {
      case Quest.QUEST_STATE_COMPLETED:
        state = CC_QUEST_STATE_COMPLETED;
        break;
      case Quest.QUEST_STATE_ACCEPTED:
        state = CC_QUEST_STATE_ACCEPTED;
        break;
      case Quest.QUEST_STATE_OPEN:
        state = CC_QUEST_STATE_OPEN;
        break;
      case Quest.QUEST_STATE_UPCOMING:
        state = CC_QUEST_STATE_UPCOMING;
        break;
      case Quest.QUEST_STATE_FAILED:
        state = CC_QUEST_STATE_FAILED;
        break;
      case Quest.QUEST_STATE_EXPIRED:
        state = CC_QUEST_STATE_EXPIRED;
        break;
      default:
        break;
      }
    }
    return state;
  }

  /**
   * Refreshes the native copy of the quest before firing the completion event. Reads the current
   * milestone's id directly, so the quest must have a current milestone.
   */
  private void onQuestCompleted(Quest quest) {
    updateNativeQuest(quest);
    SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
  }

  /**
   * Sends every quest and milestone field to native code in one call. The milestone is
   * dereferenced without a check, so callers must pass a quest with a current milestone.
   */
  private void updateNativeQuest(Quest quest) {
    Milestone milestone = quest.getCurrentMilestone();
    SocialGamingManager.fireOnQuestReceived(
        mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getName(), quest.getDescription(),
        milestone.getMilestoneId(), milestone.getCurrentProgress(), milestone.getTargetProgress(),
        quest.getIconImageUrl(), quest.getBannerImageUrl(), quest.getStartTimestamp(), quest.getEndTimestamp(),
        mapQuestState(quest), milestone.getCompletionRewardData()
      );
  }

  /**
   * A null or empty identifier fails at once without contacting the API. Any exception thrown
   * while issuing the request is also reported as a failed accept, so callers always get exactly
   * one outcome event.
   */
  void acceptQuest(String identifier) {
    if(identifier == null || identifier.length() == 0) {
      SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), identifier);
    } else {
      try {
        Games.Quests.accept(mBackend.getApiClient(), identifier).setResultCallback(new ResultCallback<Quests.AcceptQuestResult>() {
          @Override
          public void onResult(@NonNull Quests.AcceptQuestResult result) {
            if(mEnableDebugLogs) {
              StringBuilder sb = new StringBuilder();
              sb.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestAccepted()\n");
              sb.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
              sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
              FrameworkWrapper.logDebug(sb.toString());
            }

            int status = result.getStatus().getStatusCode();
            Quest quest = result.getQuest();
            // Success needs both STATUS_OK and a returned quest. The quest data goes to native
            // code before the accepted event, so native code already knows the quest when it
            // handles acceptance.
            if(status == GamesStatusCodes.STATUS_OK && quest != null) {
              updateNativeQuest(quest);
              SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
            } else {
              SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), identifier);
            }
          }
        });
      } catch(Exception e) {
        SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), identifier);
      }
    }
  }

  void claimQuest(String identifier, String milestoneId) {
    // Both the quest identifier and the milestone id must be non-empty, otherwise failure is
    // reported without a request.
    if(identifier == null || identifier.length() == 0 || milestoneId == null || milestoneId.length() == 0) {
      SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), identifier, milestoneId);
    } else {
      Games.Quests.claim(mBackend.getApiClient(), identifier, milestoneId).setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
        @Override
        public void onResult(@NonNull Quests.ClaimMilestoneResult result) {
          if(mEnableDebugLogs) {
            StringBuilder sb = new StringBuilder();
            sb.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestClaimed()\n");
            sb.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
            sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(sb.toString());
          }

          int status = result.getStatus().getStatusCode();
          Quest quest = result.getQuest();
          Milestone milestone = result.getMilestone();
          // A claim counts as successful only when the status is OK and both the quest and the
          // claimed milestone came back.
          if(status == GamesStatusCodes.STATUS_OK && quest != null && milestone != null) {
            updateNativeQuest(quest);
            SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
          } else {
            SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), identifier, milestoneId);
          }
        }
      });
    }
  }

  /**
   * Requests quests in every state, ordered by those ending soonest first. Each quest is pushed to
   * native code, and the loaded event follows only after all of them.
   */
  void loadQuests() {
    Games.Quests.load(mBackend.getApiClient(), Quest.QUEST_STATE_ALL, Quests.SORT_ORDER_ENDING_SOON_FIRST, false).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
      @Override
      public void onResult(@NonNull Quests.LoadQuestsResult result) {
        // The debug text is built only when logging is enabled; details of each quest are appended
        // in the loop and the whole text is logged once afterwards.
        StringBuffer sb = null;
        if(mEnableDebugLogs) {
          sb = new StringBuffer();
          sb.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestsLoaded()\n");
          sb.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
          sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        }

        // On a non-OK status only the failure event is fired and the result's buffer is not read.
        if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
          SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
        } else {
          QuestBuffer buffer = result.getQuests();
          int len = buffer.getCount();
          for(int i = 0; i < len; ++i) {
            Quest quest = buffer.get(i);

            if(mEnableDebugLogs && sb != null) {
              sb.append("\n    Quest: ").append(quest.getQuestId());
              sb.append("\n      Name: ").append(quest.getName());
              sb.append("\n      Description: ").append(quest.getDescription());
              sb.append("\n      State: ").append(mapQuestState(quest));
            }

            updateNativeQuest(quest);
          }

          if(mEnableDebugLogs && sb != null) {
            FrameworkWrapper.logDebug(sb.toString());
          }

          // The buffer is released after every quest in it has been forwarded, since objects taken
          // from a released data buffer must not be read; the loaded event comes last.
          buffer.release();
          SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
        }
      }
    });
  }

  /**
   * Accepted quests are reported as accepted, completed quests trigger a claim of their current
   * milestone, and quests in other states only refresh native data. A null quest is ignored.
   */
  void onQuestSelected(Quest quest) {
    if(quest != null) {
      updateNativeQuest(quest);

      if(quest.getState() == Quest.QUEST_STATE_ACCEPTED) {
        SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
      } else if(quest.getState() == Quest.QUEST_STATE_COMPLETED) {
        claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
      }
    }
  }

  /**
   * resultCode is compared with Activity.RESULT_OK, so callers pass the activity's result code
   * here. The UI-closed notice is sent first, whatever the result.
   */
  void onQuestsUIClosed(int resultCode, Intent data) {
    if(mEnableDebugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onActivityResult()\n");
      sb.append("    StatusCode: ").append(resultCode).append("\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // The UI-closed event is sent before the result is inspected, so native code hears of the
    // closed UI even when the user cancels.
    SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

    if(resultCode == Activity.RESULT_OK) {
      // On RESULT_OK the intent data must be non-null, since its extras are read directly; the
      // selected quest is expected as a parcelable under the key "quest".
      QuestEntity quest = data.getExtras().getParcelable("quest");
      if(quest != null) {
        if(quest.getState() == Quest.QUEST_STATE_ACCEPTED) {
          // pass the quest information to native code and report the acceptance
          updateNativeQuest(quest);
          SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
        } else if(quest.getState() == Quest.QUEST_STATE_COMPLETED) {
          // claim quest
          claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
        }
      }
    }
  }

  /**
   * Increments the given Play Games event by incrementValue. No result callback is set, so no
   * success or failure is reported.
   */
  void sendQuestEvent(String instanceIdentifier, int incrementValue) {
    Games.Events.increment(mBackend.getApiClient(), instanceIdentifier, incrementValue);
  }

  /**
   * A non-empty quest identifier opens that single quest; otherwise the list of quests in every
   * state is shown. The activity is started for a result with the backend's request code.
   */
  void showQuests(String questIdentifier) {
    Intent intent;
    if(questIdentifier != null && questIdentifier.length() != 0) {
      intent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questIdentifier);
    } else {
      intent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
    }

    Activity currentActivity = FrameworkWrapper.getActivity();
    currentActivity.startActivityForResult(intent, mBackend.getShowQuestsRequestCode());
  }

  /**
   * Receives Play quest-completion notices and passes each non-null completed quest to every
   * attached helper, which refreshes the native quest data and fires the completion event.
   */
  static class UpdateListener implements QuestUpdateListener {
    static boolean isAttached = false;
    private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();
    private boolean mEnableDebugLogs = false;

    UpdateListener(boolean enableDebugLogs) {
      mEnableDebugLogs = enableDebugLogs;
    }

    void attachListener(QuestHelper listener) {
      // Null helpers and helpers already in the list are ignored, so each helper is notified at
      // most once per completion.
      if(!mAttachedListeners.contains(listener) && listener != null) {
        mAttachedListeners.add(listener);
      }
    }

    void removeListener(QuestHelper listener) {
      mAttachedListeners.remove(listener);
    }

    @Override
    public void onQuestCompleted(Quest quest) {
      if(quest != null) {
        if(mEnableDebugLogs) {
          StringBuilder sb = new StringBuilder();
          sb.append("SocialGamingBackendGooglePlay(): onQuestCompleted()\n");
          sb.append("    QuestID: ").append(quest.getQuestId()).append("\n");
          sb.append("    Name: ").append(quest.getName()).append("\n");
          sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
          FrameworkWrapper.logDebug(sb.toString());
        }

        for(QuestHelper helper : mAttachedListeners) {
          helper.onQuestCompleted(quest);
        }
      }
    }
  }
}
