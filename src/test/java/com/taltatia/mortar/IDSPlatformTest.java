/*
 * Robolectric tests that call the static IDSPlatform helpers against a launched MortarGameActivity
 * and check the dialogs and side effects that result. Each test starts the activity in startGame
 * and calls an IDSPlatform method. It then drains the main looper with idle so that posted UI work
 * runs. Finally it reads the result from Robolectric's latest-dialog shadows, from log lines under
 * the MSDK tag, or from the static fields of APPayGameService. Feedback results are counted from
 * log lines, not return values, so feedbackSent depends on ShadowLog holding every MSDK line
 * written during the current test.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.pay.api.APPayGameService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IDSPlatformTest {
    @Before
    public void startGame() {
        // The helpers need a running activity to show dialogs on, so one is taken through its full
        // setup lifecycle before every test.
        Robolectric.buildActivity(MortarGameActivity.class).setup();
    }

    private static void idle() {
        // Dialog work is posted to the main thread. Without draining the paused main looper, the
        // dialogs would not exist yet when the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchDialogsNameThePlatformAndCancelCloses() {
        // The dialog for argument 1 is checked only by its exact message text and by the negative
        // button dismissing it.
        IDSPlatform.showDiffPlatformDialog(1);
        idle();
        AlertDialog platform = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到不同平台，是否切换至微信平台？", shadowOf(platform).getMessage().toString());

        platform.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(platform.isShowing());

        IDSPlatform.showDiffAccountDialog(2);
        idle();
        AlertDialog account = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到不同QQ帐号，是否切换帐号？", shadowOf(account).getMessage().toString());
        assertEquals("确定", account.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void feedbackYesHandsTheTextToTheSignInSdkForThePlatform() {
        IDSPlatform.showFeedback(2);
        idle();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback instanceof FeedbackDialog);
        assertTrue(feedback.isShowing());

        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("  more levels please ");
        // The typed text has spaces at both ends. The log assertion below expects them trimmed,
        // and expects argument 2 to be logged as platform=QQ.
        feedback.findViewById(R.id.feedback_button_yes).performClick();
        assertFalse(feedback.isShowing());
        assertEquals(1, feedbackSent());
        assertTrue(ShadowLog.getLogsForTag("MSDK").get(0).msg.endsWith("platform=QQ text=more levels please"));
    }

    @Test
    public void feedbackWithEmptyTextOrNoSendsNothing() {
        IDSPlatform.showFeedback(1);
        idle();
        Dialog empty = ShadowDialog.getLatestDialog();
        // Pressing yes with nothing typed still closes the dialog, but the final count shows that
        // it logs no Feedback line.
        empty.findViewById(R.id.feedback_button_yes).performClick();
        assertFalse(empty.isShowing());

        IDSPlatform.showFeedback(1);
        idle();
        Dialog no = ShadowDialog.getLatestDialog();
        ((EditText) no.findViewById(R.id.feedback_edit)).setText("text");
        // Pressing no closes the dialog and drops the typed text. Together with the empty case,
        // the log must hold zero Feedback lines.
        no.findViewById(R.id.feedback_button_no).performClick();
        assertFalse(no.isShowing());
        assertEquals(0, feedbackSent());
    }

    @Test
    public void rechargeReachesTheBillingServiceWhichAnswersUnpaid() {
        // sRequests is static and outlives single tests, so it is cleared first and the size check
        // then counts only this call.
        APPayGameService.sRequests.clear();
        IDSPlatform.launchSaveCurrencyView("open-1", "key", "sid", "kp_actoken", "1", "pf", "pfkey");
        idle();
        assertEquals(1, APPayGameService.sRequests.size());
        // The request text begins with the first, fourth and fifth arguments, labelled openId,
        // sessionType and zoneId. It ends with the account type and the resource id of the premium
        // drawable.
        assertTrue(APPayGameService.sRequests.get(0).startsWith("openId=open-1 sessionType=kp_actoken zoneId=1"));
        assertTrue(APPayGameService.sRequests.get(0).endsWith("acctType=common resId=" + R.drawable.premium));
        // sSavedCurrency stays 0 because the billing service records the request but reports
        // nothing as paid.
        assertEquals(0, APPayGameService.sSavedCurrency);
    }

    @Test
    public void mountedSdCard() {
        // isHaveMountedSDCard follows the shadowed external storage state: true for MEDIA_MOUNTED
        // and false once the state is MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(IDSPlatform.isHaveMountedSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(IDSPlatform.isHaveMountedSDCard());
    }

    /**
     * Counts the MSDK log items whose text starts with Feedback and ignores other MSDK lines. The
     * count covers every feedback dialog opened so far in the current test.
     */
    private static int feedbackSent() {
        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSDK")) {
            if (item.msg.startsWith("Feedback")) {
                sent++;
            }
        }
        return sent;
    }
}
