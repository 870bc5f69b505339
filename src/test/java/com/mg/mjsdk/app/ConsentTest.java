/*
 * Covers the privacy consent gate. launch() starts MainActivity without the mj_sdk_protocol_agreed
 * flag, so the consent dialog shows and no WebView exists yet; startGame() sets the flag first and
 * skips the dialog. Tests click dialog buttons by view id, or tap AlertDialog buttons through tap,
 * which idles the main looper so the click is delivered. They then check the stored flag, the
 * started intents and the loaded game URL.
 */
package com.mg.mjsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.R;
import com.mg.mjsdk.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ConsentTest extends AppTestBase {

    /**
     * false is the default, so an unset preference counts as not agreed.
     */
    private boolean agreed() {
        return PreferenceUtil.INSTANCE.getBoolean(app, "mj_sdk_protocol_agreed", false);
    }

    @Test
    public void firstLaunchAsksConsentAndAgreeStartsTheGame() throws Exception {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // pd_policy_content holds one ViewGroup per section, and the first child of each is the
        // title TextView; the loop collects these titles in display order.
        ViewGroup sections = dialog.findViewById(R.id.pd_policy_content);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) sections.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        assertEquals(Arrays.asList("一、我们收集的信息", "二、信息的使用", "三、信息的存储与保护",
                "四、您的权利", "五、未成年人保护"), titles);
        // No WebView is found yet, so the game view isn't built before consent.
        assertNull("no game before consent", web(activity));

        // Agree must dismiss the dialog, store consent and load the jump URL with gid and package,
        // with the launch cover shown over it.
        dialog.findViewById(R.id.btnAgree).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(agreed());
        assertEquals("https://api.game-sdk.example/jump/?gid=1001&package=android",
                shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(coverShown(activity));
    }

    @Test
    public void disagreeAsksAgainUntilReviseOrExit() {
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDisagree).performClick();

        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您需要同意隐私政策后才能进入游戏。", shadowOf(reject).getMessage().toString());
        // The refusal can't be dismissed by cancelling, so the user has to pick one of its
        // buttons.
        assertFalse(shadowOf(reject).isCancelable());
        // Positive means revise: it closes the refusal and shows a fresh consent dialog rather
        // than finishing.
        tap(AlertDialog.BUTTON_POSITIVE);
        Dialog again = ShadowDialog.getLatestDialog();
        // Guards against getLatestDialog still returning the refusal dialog.
        assertNotSame(reject, again);
        assertTrue("revise shows the protocol again", again.isShowing());
        assertFalse(activity.isFinishing());

        again.findViewById(R.id.btnDisagree).performClick();
        // Negative on the second refusal exits: the activity finishes and consent stays false.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void agreementButtonOpensTheAgreementPage() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opening the agreement starts an ACTION_VIEW intent for its URL, while the consent dialog
        // stays up and consent is unchanged.
        dialog.findViewById(R.id.btnOpenProtocol).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://api.game-sdk.example/jump/agreement?game_id=1001&ext_id=7",
                intent.getDataString());
        assertTrue(dialog.isShowing());
        assertFalse(agreed());
    }

    @Test
    public void laterLaunchGoesStraightToTheGame() {
        MainActivity activity = startGame();
        // With consent stored, no dialog of any kind is created.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://api.game-sdk.example/jump/?gid=1001&package=android",
                shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void instanceBroughtToFrontFinishesAtOnce() {
        PreferenceUtil.INSTANCE.putBoolean(app, "mj_sdk_protocol_agreed", true);
        // This flag marks an intent that brought an already running task forward. The activity
        // must finish at once without building a second game view.
        Intent intent = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull("the running game is not started again", web(activity));
    }
}
