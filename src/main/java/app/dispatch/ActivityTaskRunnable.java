/*
 * Runs one of three actions when the Runnable runs, chosen by the mode fixed at construction.
 */
package app.dispatch;

import android.content.Context;

import com.mg.mjsdk.BaseMainActivity;
import com.mg.mjsdk.util.VivoChannelUtil;

/**
 * 按 mode 分发的 Runnable：前两种把 context 当作 BaseMainActivity 使用，其余交给 VivoChannelUtil
 */
public final class ActivityTaskRunnable implements Runnable {
    public final Context context;
    public final int mode;

    public ActivityTaskRunnable(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // For modes 0 and 1, context must be a BaseMainActivity, or this cast throws
                // ClassCastException.
                BaseMainActivity.onLaunchCoverTimeout((BaseMainActivity) context);
                break;
            case 1:
                BaseMainActivity.onLoginTimeout((BaseMainActivity) context);
                break;
            // Every mode other than 0 and 1, negatives included, runs the channel task.
            default:
                VivoChannelUtil.runChannelTask(context);
                break;
        }
    }
}
