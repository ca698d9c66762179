/*
 * Tests how WhiteListMng asks a local StandInServer whether the stored login's open id is on the
 * white list, and what it then tells the game. setUp starts a server that accepts only "on-list",
 * points UrlManager.BASE_URL at it, sets both app ids, and clears the stored logins and the last
 * notification. Each test stores a login and sends the QQ or Weixin request. gameWasTold then
 * polls WeGameNotifyGame.lastLoginRet, which is set from another thread. Results are checked on
 * the notified flag, platform and desc, and on the platform of the last stored login.
 */
package com.tencent.msdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.WeGameNotifyGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.communicator.UrlManager;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.db.LoginInfoManager;
import com.tencent.msdk.handle.MsdkThreadManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WhiteListMngTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, new File("stubs/standin/dispatch-lists.json"), Arrays.asList("on-list"));
        UrlManager.BASE_URL = server.getBaseUrl();
        WeGame.getInstance().qq_appid = "qq-app";
        WeGame.getInstance().wx_appid = "wx-app";
        // Stored logins and the last notification live in shared singletons. Clearing them stops
        // one test's login or answer from being seen in the next.
        LoginInfoManager.getInstance().deleteAllLoginRecord();
        WeGameNotifyGame.getInstance().lastLoginRet = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void login(EPlatform platform, String openId) {
        LoginRet login = new LoginRet();
        login.platform = platform.val();
        login.open_id = openId;
        LoginInfoManager.getInstance().insertLoginRecord(login);
    }

    private static LoginRet gameWasTold() throws InterruptedException {
        // Polls up to 200 times at 25 ms intervals, about five seconds, and fails if nothing
        // arrived.
        for (int i = 0; i < 200 && WeGameNotifyGame.getInstance().lastLoginRet == null; i++) {
            Thread.sleep(25);
        }
        assertNotNull("the game was told nothing", WeGameNotifyGame.getInstance().lastLoginRet);
        return WeGameNotifyGame.getInstance().lastLoginRet;
    }

    /**
     * Platform of the last stored login. ePlatform_None after a failed check shows that the stored
     * logins were wiped.
     */
    private static int stored() {
        return LoginInfoManager.getInstance().getLastLoginUserInfo().platform;
    }

    @Test
    public void qqLoginOnTheListGoesOnToThePfKeyStep() throws Exception {
        // QQHall logins go through the same sendQQReq path as QQ and are notified with their own
        // platform value.
        for (EPlatform platform : new EPlatform[] {EPlatform.ePlatform_QQ, EPlatform.ePlatform_QQHall}) {
            WeGameNotifyGame.getInstance().lastLoginRet = null;
            login(platform, "on-list");
            WhiteListMng.gDefault.get().sendQQReq();
            LoginRet told = gameWasTold();
            assertEquals(platform.val(), told.platform);
            assertEquals(0, told.flag);
            assertEquals("pf key ready", told.desc);
        }
        // Each check sends one request to /whitename/query/, so the loop made exactly two.
        assertEquals(Arrays.asList("/whitename/query/", "/whitename/query/"), server.getRequests());
    }

    @Test
    public void weChatLoginOnTheListIsNotified() throws Exception {
        login(EPlatform.ePlatform_Weixin, "on-list");
        WhiteListMng.gDefault.get().sendWXReq();
        LoginRet told = gameWasTold();
        assertEquals(EPlatform.ePlatform_Weixin.val(), told.platform);
        assertEquals(0, told.flag);
        // A Weixin login on the list is reported as a plain login success, with no pf key step.
        assertEquals("login success", told.desc);
    }

    @Test
    public void notOnTheListTellsTheGameAndWipesTheLogins() throws Exception {
        login(EPlatform.ePlatform_QQ, "stranger");
        WhiteListMng.gDefault.get().sendQQReq();
        LoginRet told = gameWasTold();
        // A refused open id produces FLAG_NOT_IN_WHITE_LIST, the QQPLATID platform and the same
        // open id. The desc ends with the app id set in setUp.
        assertEquals(MsdkThreadManager.FLAG_NOT_IN_WHITE_LIST, told.flag);
        assertEquals(WeGame.QQPLATID, told.platform);
        assertEquals("stranger", told.open_id);
        assertTrue(told.desc.endsWith("qq-app"));
        assertEquals(EPlatform.ePlatform_None.val(), stored());

        WeGameNotifyGame.getInstance().lastLoginRet = null;
        login(EPlatform.ePlatform_Weixin, "stranger");
        WhiteListMng.gDefault.get().sendWXReq();
        told = gameWasTold();
        assertEquals(WeGame.WXPLATID, told.platform);
        assertTrue(told.desc.endsWith("wx-app"));
        assertEquals(EPlatform.ePlatform_None.val(), stored());
    }

    @Test
    public void noServerTellsTheGameTheLoginFailed() throws Exception {
        // Binding and then closing a socket leaves a local port with nothing listening, so the
        // request cannot connect.
        ServerSocket closed = new ServerSocket(0);
        UrlManager.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        for (EPlatform platform : new EPlatform[] {EPlatform.ePlatform_QQ, EPlatform.ePlatform_Weixin}) {
            WeGameNotifyGame.getInstance().lastLoginRet = null;
            login(platform, "on-list");
            if (platform == EPlatform.ePlatform_QQ) {
                WhiteListMng.gDefault.get().sendQQReq();
            } else {
                WhiteListMng.gDefault.get().sendWXReq();
            }
            LoginRet told = gameWasTold();
            // A failed connection produces flag -1 on both platforms and also wipes the stored
            // logins.
            assertEquals(-1, told.flag);
            assertEquals(platform.val(), told.platform);
            assertEquals(EPlatform.ePlatform_None.val(), stored());
        }
    }

    @Test
    public void noLoginOrAnotherPlatformSendsNothing() throws Exception {
        // With no stored login, sendQQReq sends nothing. A stored login with platform 9, which is
        // neither QQ nor Weixin, makes sendWXReq send nothing too.
        WhiteListMng.gDefault.get().sendQQReq();
        LoginRet other = new LoginRet();
        other.platform = 9;
        LoginInfoManager.getInstance().insertLoginRecord(other);
        WhiteListMng.gDefault.get().sendWXReq();
        // The sleep gives any request that was started time to reach the server before the check
        // that none arrived.
        Thread.sleep(200);
        assertTrue(server.getRequests().isEmpty());
        assertEquals(null, WeGameNotifyGame.getInstance().lastLoginRet);
    }

    @Test
    public void anEmptyOrUnreadableBodyIsNotOnTheList() throws Exception {
        // WhiteListRsp turns an empty, null or non-JSON body into ret -1 and reads ret from a JSON
        // body.
        assertEquals(-1, new WhiteListRsp(new byte[0]).ret);
        assertEquals(-1, new WhiteListRsp(null).ret);
        assertEquals(-1, new WhiteListRsp("<html>".getBytes()).ret);
        assertEquals(0, new WhiteListRsp("{\"ret\":0}".getBytes()).ret);

        login(EPlatform.ePlatform_QQ, "on-list");
        // Calling onSuccess directly with a body that is not JSON counts as not on the list. It
        // produces the same notification and the same wipe as a refusal from the server.
        WhiteListMng.gDefault.get().onSuccess("not json".getBytes(), 200, 2014);
        assertEquals(MsdkThreadManager.FLAG_NOT_IN_WHITE_LIST, gameWasTold().flag);
        assertEquals(EPlatform.ePlatform_None.val(), stored());
    }
}
