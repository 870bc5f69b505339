package app.dispatch;

import android.content.DialogInterface;

import com.mg.mjsdk.BaseMainActivity;

/**
 * 按 mode 把对话框点击分发到 BaseMainActivity 的静态处理方法
 */
public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final BaseMainActivity activity;
    public final int mode;

    public DialogClickDispatcher(BaseMainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only mode 0 goes to onReviseClick. Every other value, negatives included, falls to
        // onExitClick, so an unexpected mode never throws.
        switch (mode) {
            case 0:
                BaseMainActivity.onReviseClick(activity, dialog, which);
                break;
            default:
                BaseMainActivity.onExitClick(activity, dialog, which);
                break;
        }
    }
}
