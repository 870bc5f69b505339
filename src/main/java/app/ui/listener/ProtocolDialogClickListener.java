package app.ui.listener;

import android.view.View;

import com.mg.mjsdk.ui.MJProtocolDialog;

/**
 * 基于 MJProtocolDialog 字段 + View 参数的简单委托点击分发器
 */
public final class ProtocolDialogClickListener implements View.OnClickListener {
    public final MJProtocolDialog dialog;
    public final int mode;

    public ProtocolDialogClickListener(MJProtocolDialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        // Modes 0 and 1 select the protocol and agree handlers. Any other value, not only 2, reaches
        // handleDisagreeClick with the clicked view.
        switch (mode) {
            case 0:
                MJProtocolDialog.handleProtocolClick(dialog, v);
                break;
            case 1:
                MJProtocolDialog.handleAgreeClick(dialog, v);
                break;
            default:
                MJProtocolDialog.handleDisagreeClick(dialog, v);
                break;
        }
    }
}
