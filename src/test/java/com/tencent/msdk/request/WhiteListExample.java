/*
 * Sends one white-list request against a local StandInServer and prints what the game was told,
 * without asserting anything. It points UrlManager.BASE_URL at the server, stores a QQ login for
 * an open id the server allows, sends the QQ request and polls WeGameNotifyGame for the answer.
 */
package com.tencent.msdk.request;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.communicator.UrlManager;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.db.LoginInfoManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Start: the white-list check after a QQ login, against the stand-in white-list server on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port. The file supplies the server's dispatch
        // lists, and the list holds the open ids it accepts.
        StandInServer server = new StandInServer(0, new File("stubs/standin/dispatch-lists.json"),
                Arrays.asList("allowed-open-id"));
        try {
            UrlManager.BASE_URL = server.getBaseUrl();
            WeGame.getInstance().qq_appid = "100703379";
            // Clearing lastLoginRet makes the polling loop wait for this request's answer.
            WeGameNotifyGame.getInstance().lastLoginRet = null;

            LoginRet login = new LoginRet();
            login.platform = EPlatform.ePlatform_QQ.val();
            login.open_id = "allowed-open-id";
            LoginInfoManager.getInstance().insertLoginRecord(login);

            WhiteListMng.gDefault.get().sendQQReq();
            // Polls up to 100 times at 50 ms intervals, about five seconds, because the answer
            // arrives from another thread.
            for (int i = 0; i < 100 && WeGameNotifyGame.getInstance().lastLoginRet == null; i++) {
                Thread.sleep(50);
            }
            LoginRet told = WeGameNotifyGame.getInstance().lastLoginRet;
            System.out.println("The game was told: platform " + told.platform + ", flag " + told.flag
                    + ", open id " + told.open_id + ", " + told.desc);
        } finally {
            // The server is stopped even when the request or the print fails.
            server.stop();
        }
    }
}
