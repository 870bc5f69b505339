package app.dispatch;

import com.mg.mjsdk.MainActivity;

/**
 * 按 mode 分发到 MainActivity 静态方法的 Runnable
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 runs awaitChannelReady. Any other value runs onChannelReady, so no mode is rejected.
        switch (mode) {
            case 0:
                MainActivity.awaitChannelReady(activity);
                break;
            default:
                MainActivity.onChannelReady(activity);
                break;
        }
    }
}
