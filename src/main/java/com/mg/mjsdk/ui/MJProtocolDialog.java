/*
 * Shows a full-screen policy consent dialog that cannot be closed with back or an outside touch.
 * Its body is built at runtime from a fixed list of titled sections. The three buttons report the
 * user's choice through callbacks passed to the constructor. Agree and disagree dismiss the dialog
 * before running their callback, while opening the protocol leaves it showing so the user can come
 * back and choose.
 */
package com.mg.mjsdk.ui;

import app.ui.listener.ProtocolDialogClickListener;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mg.mjsdk.R;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class MJProtocolDialog extends Dialog {
    /**
     * Callbacks supplied by the caller; each runs on a button click and receives no information
     * about the click.
     */
    private final Function0<Unit> onAgree;
    private final Function0<Unit> onDisagree;
    private final Function0<Unit> onOpenProtocol;

    /**
     * Leaves the dialog open, so after the opened protocol is closed the user still has to agree
     * or disagree.
     */
    public static final void handleProtocolClick(MJProtocolDialog dialog, View view) {
        dialog.onOpenProtocol.invoke();
    }

    public static final void handleAgreeClick(MJProtocolDialog dialog, View view) {
        // Dismissing first means the callback runs with the dialog already closed, so it can start
        // other UI without this dialog on top.
        dialog.dismiss();
        dialog.onAgree.invoke();
    }

    public static final void handleDisagreeClick(MJProtocolDialog dialog, View view) {
        // Same order as agreeing: close the dialog, then report the refusal.
        dialog.dismiss();
        dialog.onDisagree.invoke();
    }

    /**
     * Each pair is a section title and its body text, shown in list order; the "\n" in a body
     * becomes a line break in the TextView.
     */
    private static final List<Pair<String, String>> POLICY_SECTIONS = CollectionsKt.listOf(new Pair[]{
        new Pair("一、我们收集的信息", "在您使用本服务时，我们会收集以下信息：\n1. 设备标识信息：Android ID（设备唯一标识）；\n2. 设备信息：设备型号、品牌、系统版本、是否模拟器、充电状态；\n3. 网络信息：网络类型、运营商、IP 地址、Wi-Fi 名称与 MAC 地址；\n4. 应用安装情况：是否安装微信、支付宝（用于判断登录与支付方式是否可用）；\n5. 账号与交易信息：您主动提供的账号、角色及订单信息。\n其中 OAID（匿名设备标识符）由我们接入的渠道 SDK 在本机读取，用于渠道侧账号鉴权与防作弊。"),
        new Pair("二、信息的使用", "上述信息用于：创建并管理账号，完成登录验证与账号安全风控（设备标识用于识别设备、防止盗号与重复注册）；处理支付订单、到账核销与售后；防范异常交易与作弊行为；统计推广效果以改进服务。除为实现登录、支付及防作弊功能所必需向渠道方、支付服务方提供外，我们不会将您的个人信息提供给其他第三方。"),
        new Pair("三、信息的存储与保护", "您的个人信息将通过加密传输与加密存储方式进行保护。我们会采取合理的安全措施，防止信息被未经授权的访问、披露或篡改。"),
        new Pair("四、您的权利", "您有权查询、更正、删除您的个人信息。如需行使上述权利，可通过客服渠道联系我们，我们将在核实身份后及时处理。"),
        new Pair("五、未成年人保护", "我们高度重视未成年人个人信息保护。若您是未满 18 周岁的未成年人，请在监护人陪同下阅读本政策，并在取得监护人同意后使用相关服务。")
    });

    public MJProtocolDialog(Activity activity, Function0<Unit> onAgree, Function0<Unit> onDisagree, Function0<Unit> onOpenProtocol) {
        // The policy_dialog style supplies the dialog theme; the window settings in onCreate then
        // override its size, background and dim.
        super(activity, R.style.policy_dialog);
        this.onAgree = onAgree;
        this.onDisagree = onDisagree;
        this.onOpenProtocol = onOpenProtocol;
        // Back presses and outside touches no longer close the dialog, so the shown way out is
        // through the buttons.
        setCancelable(false);
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or the lookups below return null.
        setContentView(R.layout.protocol_dialog);
        Window window = getWindow();
        // getWindow can return null, so the window adjustments are skipped in that case.
        if (window != null) {
            // With a transparent background and no dim, only the layout's own drawing shows.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.0f);
        }
        // The layout must contain a LinearLayout with this id, or addSection fails on a null
        // container.
        LinearLayout linearLayout = findViewById(R.id.pd_policy_content);
        for (Pair<String, String> policySection : POLICY_SECTIONS) {
            String title = policySection.getFirst();
            String content = policySection.getSecond();
            addSection(linearLayout, title, content);
        }
        // The listener gets this dialog and an index that tells the three buttons apart.
        findViewById(R.id.btnOpenProtocol).setOnClickListener(new ProtocolDialogClickListener(this, 0));
        findViewById(R.id.btnAgree).setOnClickListener(new ProtocolDialogClickListener(this, 1));
        findViewById(R.id.btnDisagree).setOnClickListener(new ProtocolDialogClickListener(this, 2));
    }

    // Appends a titled text block to the policy container.
    private final void addSection(LinearLayout container, String title, String body) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin scales with density, for example dp(14) is 28 pixels at density 2.0.
        lp.topMargin = dp(14);
        section.setLayoutParams(lp);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(titleView.getContext().getColor(R.color.color_000000));
        // SP units make the text follow the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        titleView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        section.addView(titleView);
        TextView bodyView = new TextView(getContext());
        bodyView.setText(body);
        bodyView.setTextColor(bodyView.getContext().getColor(R.color.color_484848));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        // Adds a fixed dp(4) of extra space between body lines, with a multiplier of 1.0 that
        // leaves normal spacing unchanged.
        bodyView.setLineSpacing(dp(4), 1.0f);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = dp(6);
        bodyView.setLayoutParams(lp2);
        section.addView(bodyView);
        container.addView(section);
    }

    // Converts dp to pixels using the dialog context's display density.
    private final int dp(int value) {
        // Adding 0.5 before the int cast rounds to nearest instead of truncating; at density
        // 2.625, dp(6) gives 15.75 + 0.5 = 16.25, which becomes 16.
        return (int) ((value * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }
}
