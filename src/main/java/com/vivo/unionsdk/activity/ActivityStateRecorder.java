/*
 * Extends the base recorder to track which activity counts as current and to push derived states
 * into the shared ActivityStateManager. restorePrevActivities seeds the map from an earlier
 * recording and subscribes to the manager. onStateChanged then unsubscribes on state 2 and replays
 * states 3 and 4 when activities are known. Each lifecycle event goes through the overriding
 * recordState, which updates resumedKey or pausedKey, lets the base class update the map, then
 * sets manager states unless the manager reports state 1.
 */
package com.vivo.unionsdk.activity;

import android.app.Activity;
import android.util.SparseArray;

import com.vivo.unionsdk.ActivityNameChecker;
import com.vivo.unionsdk.open.shared.ActivityInfo;
import com.vivo.unionsdk.core.lifecycle.ActivityStateListener;
import com.vivo.unionsdk.core.lifecycle.ActivityStateManager;
import com.vivo.unionsdk.utils.LOG;

public class ActivityStateRecorder extends ActivityBaseRecorder implements
        ActivityStateListener {

    /**
     * Hash-code keys of the last resumed activity that ActivityNameChecker tracks and of the last
     * resumed one it does not. Both start at 0 and are only ever reassigned, so a lookup can miss
     * after that activity is destroyed.
     */
    private int resumedKey;
    private int pausedKey;

    /**
     * 恢复之前记录的列表，并注册状态监听
     */
    public void restorePrevActivities(SparseArray<ActivityInfo> prevActivities) {
        for (int i = 0; i < prevActivities.size(); ++i) {
            int key = prevActivities.keyAt(i);
            LOG.d("ActivityStateRecorder", "record prev activity " + key);
            // Entries already recorded live win over restored ones with the same key. A restored
            // entry in state 3 becomes resumedKey, and the last such entry in iteration order
            // wins.
            if (activities.get(key) == null) {
                activities.put(key, prevActivities.valueAt(i));
                if (prevActivities.valueAt(i).mState == 3) {
                    resumedKey = key;
                }
            }
        }

        // Subscribes so that onStateChanged can replay the recorded states once the manager
        // reaches state 2.
        ActivityStateManager.getInstance().addListener(this);
    }

    /**
     * 获取当前的Activity
     */
    public Activity getCurrentActivity() {
        // Prefers the tracked resumed activity and falls back to the last untracked resumed one
        // when that entry is gone. Returns null when neither key maps to an entry.
        ActivityInfo info = activities.get(resumedKey);
        LOG.d("ActivityStateRecorder", "key=" + resumedKey + ", activity=" + info);
        if (info != null) {
            return info.mActivity;
        }

        // 未找到时从pausedKey获取
        ActivityInfo pausedInfo = activities.get(pausedKey);
        return pausedInfo != null ? pausedInfo.mActivity : null;
    }

    @Override
    public void recordState(Activity activity, int state) {
        int key = activity.hashCode();
        // Sampled before super.recordState adds the entry, so it is true only for an event that
        // arrives while the map is empty.
        boolean isFirstActivity = activities.size() == 0;
        boolean isAboutToPause = false;
        boolean isAboutToStop = false;

        // A resume uses the class name to choose which key to update. A pause (4) or stop (5) of
        // the activity at resumedKey sets a flag that is acted on after the base update.
        if (state == 3) {
            if (ActivityNameChecker.isTrackedActivity(activity.getClass().getCanonicalName())) {
                LOG.d("ActivityStateRecorder", "ensure resumed");
                resumedKey = key;
            } else {
                LOG.d("ActivityStateRecorder", "ensure paused");
                pausedKey = key;
            }
        } else if (resumedKey == key) {
            if (state == 4) {
                LOG.d("ActivityStateRecorder", "predict pause");
                isAboutToPause = true;
            } else if (state == 5) {
                LOG.d("ActivityStateRecorder", "predict stop");
                isAboutToStop = true;
            }
        }

        LOG.i("ActivityStateRecorder", "record, key = " + key + ", life = " + state);
        super.recordState(activity, state);

        // Manager state 1 suppresses all derived updates, but the map and keys above have already
        // been updated.
        int currentState = ActivityStateManager.getInstance().getState();
        if (currentState == 1) {
            return;
        }

        // 根据具体的生命周期变更，主动向ActivityState设置参数
        if (isFirstActivity) {
            // Several setState calls can fire for one event, in this order. For example, resuming
            // a tracked activity into an empty map sets 3 and then 4.
            ActivityStateManager.getInstance().setState(3);
        }
        if (isAboutToStop) {
            ActivityStateManager.getInstance().setState(7);
        }
        if (isAboutToPause) {
            ActivityStateManager.getInstance().setState(5);
        } else if (state == 3
            && ActivityNameChecker.isTrackedActivity(activity.getClass().getCanonicalName())) {
            ActivityStateManager.getInstance().setState(4);
        }
        if (activities.size() == 0) {
            // Reached when a destroy has just emptied the map.
            ActivityStateManager.getInstance().setState(6);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // On state 2 the recorder stops listening, then sets 3 if any activity is recorded and 4
        // if resumedKey still maps to an entry.
        if (state == 2) {
            ActivityStateManager.getInstance().removeListener(this);

            // 有已记录的Activity时补发对应状态
            if (activities.size() > 0) {
                ActivityStateManager.getInstance().setState(3);
            }

            if (activities.get(resumedKey) != null) {
                ActivityStateManager.getInstance().setState(4);
            }
        }
    }
}
