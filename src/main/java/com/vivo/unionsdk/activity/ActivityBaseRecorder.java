/*
 * Keeps a map from each activity's hash code to an ActivityInfo holding its latest lifecycle
 * state, fed by one application-wide lifecycle callback. registerCallbacks must run before
 * anything is recorded, and unregisterCallbacks detaches that same callback instance. Every
 * callback funnels into recordState, which subclasses may override, and getActivities hands out
 * the live map itself.
 */
package com.vivo.unionsdk.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.vivo.unionsdk.open.shared.ActivityInfo;
import com.vivo.unionsdk.utils.LOG;

/**
 * 只记录Activity的生命周期
 */

public class ActivityBaseRecorder {

    /**
     * Keyed by Activity.hashCode(). An entry is added on an activity's first non-destroy event and
     * removed on its destroy event.
     */
    protected SparseArray<ActivityInfo> activities = new SparseArray<>();

    // 生命周期状态：1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
            recordState(activity, 5);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            recordState(activity, 2);
        }

        // Saving instance state leaves the recorded lifecycle state unchanged, so nothing is done
        // here.
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            recordState(activity, 3);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            recordState(activity, 4);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            recordState(activity, 6);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            recordState(activity, 1);
        }
    };

    /**
     * 注册监听
     */
    public void registerCallbacks(Context context) {
        // The cast requires the application context to be an Application. Registration is
        // process-wide, so events from every activity arrive here.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * 注销监听
     */
    public void unregisterCallbacks(Context context) {
        Application app = (Application) context.getApplicationContext();
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void recordState(Activity activity, int state) {
        int key = activity.hashCode();
        LOG.d("ActivityBaseRecorder", "record activity " + key + ", " + state);
        // State 6 drops the entry instead of storing it. Other states update an existing entry in
        // place, so one ActivityInfo object lives through the whole cycle; for example, created
        // (1) then resumed (3) leaves one entry with mState 3.
        if (state == 6) {
            activities.remove(key);
        } else {
            if (activities.get(key) != null) {
                activities.get(key).mState = state;
            } else {
                activities.put(key, new ActivityInfo(activity, state));
            }
        }
    }

    public SparseArray<ActivityInfo> getActivities() {
        return activities;
    }
}
