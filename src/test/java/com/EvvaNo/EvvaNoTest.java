/*
 * Drives the SDK end to end under Robolectric against a local StandInServer on a free port that
 * serves the lists in LISTS. setUp clears EvvaNo's and ipListUtil's state and points
 * Domain.API_BASE_ENDPOINT at that server; tearDown stops the server and clears the endpoint, so
 * each test starts as a fresh install. The tests cover the first and later init, storing each list
 * type in the encoded ip file, getBestIp's pick order and speed report, getIpList, error answers,
 * and the config file that generateConfigHandler writes. Answers that come back through the main
 * looper are awaited by idling the looper in a loop.
 */
package com.EvvaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.Dallavan.Utils.Pair;
import com.Dallavan.Utils.StrBinaryTurn;
import com.Dallavan.common.Domain;
import com.Dallavan.common.FileService;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.Dallavan.generateConfigFile;
import com.Dallavan.generateConfigHandler;
import com.Dallavan.refreshIpHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EvvaNoTest {
    /**
     * Holds both list types the server answers. Several tests copy and edit this file so that a
     * second server gives different lists.
     */
    private static final File LISTS = new File("stubs/standin/dispatch-lists.json");
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Called before each test so that no init or cached list from an earlier test carries
        // over; the first test asserts isFirstInit right after this.
        EvvaNo.reset();
        ipListUtil.reset();
        server = start(LISTS);
    }

    @After
    public void tearDown() {
        server.stop();
        Domain.API_BASE_ENDPOINT = null;
    }

    private StandInServer start(File lists) throws Exception {
        // Port 0 asks for any free port, and setting API_BASE_ENDPOINT to getBaseUrl sends every
        // SDK request to this server.
        StandInServer started = new StandInServer(0, lists, Collections.<String>emptyList());
        Domain.API_BASE_ENDPOINT = started.getBaseUrl();
        return started;
    }

    private void firstLaunch() {
        // On a fresh install this takes the synchronous first-launch path; calling it again takes
        // the asynchronous one.
        EvvaNo.init(context, false, "game", "1001", "app-key");
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, which the report test expects to show up as apn "8".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so that getTypeName reports WIFI to any code that
        // reads the name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The ip file's lines, decoded, by list type. */
    private static JSONObject line(String type) throws Exception {
        // The lines come back already decoded from the binary-string form, since each is parsed as
        // JSON directly. The method gives null when no line has the type.
        for (String line : FileService.readIpFile()) {
            JSONObject json = new JSONObject(line);
            if (json.getString("type").equals(type)) {
                return json;
            }
        }
        return null;
    }

    private static void awaitOnMainLooper(CountDownLatch latch) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Posted answers run only when the test
        // idles the looper, so waiting on the latch alone would never see them.
        for (int i = 0; i < 500 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("no answer", 0, latch.getCount());
    }

    /** refreshIpHandler, counting its answers. */
    private static ScheSdkHandler refreshHandler(final String type, final CountDownLatch done) {
        // The real handler does its work before countDown, so the ip file is already written when
        // the latch opens.
        final refreshIpHandler handler = new refreshIpHandler(RuntimeEnvironment.getApplication(), type, false);
        return new ScheSdkHandler() {
            public void onSuccess(String rspContent, int statusCode) {
                handler.onSuccess(rspContent, statusCode);
                done.countDown();
            }

            public void onFailure(ScheSdkCallException scee) {
                handler.onFailure(scee);
                done.countDown();
            }
        };
    }

    @Test
    public void firstLaunchCopiesTheBundledListAndRefreshesSynchronously() throws Exception {
        assertTrue(EvvaNo.isFirstInit(context));
        firstLaunch();

        // A first launch makes exactly one request, for the apn-sorted list, and finishes it
        // before init returns, because the server log is read straight after.
        assertEquals(Arrays.asList("/v4/getAppIPListByAPN.q"), server.getRequests());
        // The server's sorted list has 12 apn keys, against one in the bundled copy.
        assertEquals(12, line("sortByApn").getJSONObject("iplist").length());
        assertFalse(line("sortByApn").getBoolean("isTestStatus"));
        // The disordered line is still the bundled one.
        assertEquals("[{\"ip\":\"127.0.0.1\",\"port\":8001,\"apn\":1}]", line("disort").getJSONArray("iplist").toString());
        assertFalse(EvvaNo.isFirstInit(context));
    }

    @Test
    public void firstLaunchWithoutServerKeepsTheBundledList() throws Exception {
        server.stop();
        firstLaunch();
        assertEquals("{\"1\":[{\"ip\":\"127.0.0.1\",\"port\":8001,\"apn\":1}]}", line("sortByApn").getJSONObject("iplist").toString());
    }

    @Test
    public void laterLaunchRefreshesAsynchronously() throws Exception {
        firstLaunch();
        server.stop();
        File lists = File.createTempFile("lists", ".json");
        Files.write(lists.toPath(), new String(Files.readAllBytes(LISTS.toPath()), "UTF-8")
                .replace("127.0.0.2", "127.0.0.77").getBytes("UTF-8"));
        server = start(lists);

        EvvaNo.init(context, false, "game", "1001", "app-key");
        // Right after init the old list is still on disk, which shows this init did not wait for
        // its refresh.
        assertTrue(line("sortByApn").toString().contains("127.0.0.2"));
        // Polls for about five seconds, idling the looper so the asynchronous answer can be
        // stored.
        for (int i = 0; i < 500 && !line("sortByApn").toString().contains("127.0.0.77"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(line("sortByApn").toString().contains("127.0.0.77"));
    }

    @Test
    public void refreshStoresEachTypeEncodedAndKeepsTheOther() throws Exception {
        firstLaunch();
        JSONObject sorted = line("sortByApn");
        CountDownLatch done = new CountDownLatch(1);
        // 0 means the request went out; the answer arrives later through the handler.
        assertEquals(0, EvvaNo.getInstance().refreshIpList("game", "1001", "app-key",
                SchedulingConfig.getJsonTypeDisort(), refreshHandler(SchedulingConfig.getJsonTypeDisort(), done)));
        awaitOnMainLooper(done);

        // The disordered list comes from its own endpoint, requested after the sorted one from
        // first launch.
        assertEquals(Arrays.asList("/v4/getAppIPListByAPN.q", "/v4/getAppIPList.q"), server.getRequests());
        assertEquals(12, line("disort").getJSONArray("iplist").length());
        // Refreshing one type rewrites only that type's line, so the sorted line's JSON text is
        // unchanged.
        assertEquals(sorted.toString(), line("sortByApn").toString());
        // Stored encoded: each line is the binary-string form.
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "ip.data").toPath()));
        for (String encoded : stored.split("\n")) {
            // Every line holds only 0, 1 and spaces, and each one decodes to valid JSON.
            assertTrue(encoded.matches("[01 ]+"));
            new JSONObject(StrBinaryTurn.BinstrToStr(encoded));
        }
    }

    @Test
    public void anAnswerWithAnEmptyApnListDoesNotReplaceTheFile() throws Exception {
        firstLaunch();
        byte[] before = Files.readAllBytes(new File(context.getFilesDir(), "ip.data").toPath());
        server.stop();
        File lists = File.createTempFile("lists", ".json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(LISTS.toPath()), "UTF-8"));
        // Apn 512 with no addresses and an empty disordered list: neither answer is expected to be
        // stored.
        data.getJSONObject("sortByApn").put("512", new JSONArray());
        data.put("disort", new JSONArray());
        Files.write(lists.toPath(), data.toString().getBytes("UTF-8"));
        server = start(lists);

        for (String type : new String[] {SchedulingConfig.getJsonTypeSort(), SchedulingConfig.getJsonTypeDisort()}) {
            CountDownLatch done = new CountDownLatch(1);
            EvvaNo.getInstance().refreshIpList("game", "1001", "app-key", type, refreshHandler(type, done));
            awaitOnMainLooper(done);
        }
        // Both requests reached the server, so the unchanged file comes from the answers
        // themselves and not from a failed call.
        assertEquals(2, server.getRequests().size());
        assertTrue(Arrays.equals(before, Files.readAllBytes(new File(context.getFilesDir(), "ip.data").toPath())));
    }

    @Test
    public void getBestIpPicksTheCurrentApnAndReportsItsPingTime() throws Exception {
        firstLaunch();
        onWifi();
        Pair<String, String> best = new Pair<String, String>(null, null);
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, "player-9"));
        assertEquals("127.0.0.5", best.first);
        assertEquals("9003", best.second);

        // Report threads of earlier tests may still reach this server: take this one's.
        JSONObject report = null;
        // The report may arrive only after getBestIp returns, so the test polls for up to about 15
        // seconds (300 × 50 ms) for this uid.
        for (int i = 0; i < 300 && report == null; i++) {
            Thread.sleep(50);
            for (JSONObject each : server.getReports()) {
                if (each.getString("uid").equals("player-9")) {
                    report = each;
                }
            }
        }
        assertEquals("127.0.0.5", report.getString("svrip"));
        assertEquals("9003", report.getString("svrport"));
        assertEquals("player-9", report.getString("uid"));
        // Apn 8 is the Wi-Fi type set by onWifi.
        assertEquals("8", report.getString("apn"));
        assertEquals("0", report.getString("stat"));
        assertTrue(Long.parseLong(report.getString("costtime")) >= 0);
    }

    @Test
    public void getBestIpFallsBackPastRejectedAddresses() throws Exception {
        firstLaunch();
        onWifi();
        Pair<String, String> best = new Pair<String, String>(null, null);

        // Rejecting the first Wi-Fi address gives the next address of the same apn.
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, Arrays.asList("127.0.0.5"), "u"));
        assertEquals("127.0.0.1:8001", best.first + ":" + best.second);
        // Every address of the current apn rejected: apn 1's white list.
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, Arrays.asList("127.0.0.5", "127.0.0.1"), "u"));
        assertEquals("127.0.0.2:9000", best.first + ":" + best.second);
        // Everything rejected: the first of apn 1.
        best.first = null;
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, Arrays.asList("127.0.0.5", "127.0.0.1", "127.0.0.2"), "u"));
        assertEquals("127.0.0.2:9000", best.first + ":" + best.second);
        // A list as long as maxIpListSize forces apn 1.
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, Arrays.asList("127.0.0.2"), 1, "u"));
        // A rejected list of one with maxIpListSize 1 skips the Wi-Fi apn and gives apn 1's first
        // address that is not rejected.
        assertEquals("127.0.0.1:8001", best.first + ":" + best.second);
        // No sorted list at all: apn 1 finds nothing.
        FileService.writeIpFileData(StrBinaryTurn.StrToBinstr(line("disort").toString()));
        // The file now holds only the disordered line, so apn 1 has nothing to give and the call
        // returns -1.
        assertEquals(-1, EvvaNo.getInstance().getBestIp(best, Arrays.asList("127.0.0.2"), 1, "u"));
    }

    @Test
    public void getBestIpRejectsAMaxIpListSizeWithoutAList() throws Exception {
        firstLaunch();
        onWifi();
        Pair<String, String> best = new Pair<String, String>(null, null);
        // A size limit given without a rejected list is refused with -1, and best is left as it
        // was.
        assertEquals(-1, EvvaNo.getInstance().getBestIp(best, 3));
        assertEquals(-1, EvvaNo.getInstance().getBestIp(best, 3, "u"));
        assertEquals(null, best.first);
        // A limit of 0 is accepted even without a list.
        assertEquals(0, EvvaNo.getInstance().getBestIp(best, 0));
        assertEquals("127.0.0.2", best.first);
    }

    @Test
    public void getIpListGivesEachTypeAsJson() throws Exception {
        firstLaunch();
        StringBuffer sorted = new StringBuffer();
        assertEquals(0, EvvaNo.getInstance().getIpList(sorted, SchedulingConfig.getJsonTypeSort()));
        // The sorted list comes back as a JSON object with one key per apn, 12 here; the
        // disordered list comes back as an array.
        assertEquals(12, new JSONObject(sorted.toString()).length());

        StringBuffer disordered = new StringBuffer();
        assertEquals(0, EvvaNo.getInstance().getIpList(disordered, SchedulingConfig.getJsonTypeDisort()));
        assertEquals(1, new JSONArray(disordered.toString()).length());

        StringBuffer either = new StringBuffer();
        // With no type given, the sorted list is returned.
        assertEquals(0, EvvaNo.getInstance().getIpList(either));
        assertEquals(sorted.toString(), either.toString());

        // A type name that is neither list type gives -2.
        assertEquals(-2, EvvaNo.getInstance().getIpList(new StringBuffer(), "byName"));

        // Without a sorted list, null gives the disordered one.
        FileService.writeIpFileData(StrBinaryTurn.StrToBinstr(line("disort").toString()));
        StringBuffer fallback = new StringBuffer();
        // With no type given and no sorted line, the disordered list takes its place.
        assertEquals(0, EvvaNo.getInstance().getIpList(fallback));
        assertEquals(disordered.toString(), fallback.toString());
        // Asking for the sorted type by name, with only the disordered line present, gives -1
        // instead.
        assertEquals(-1, EvvaNo.getInstance().getIpList(new StringBuffer(), SchedulingConfig.getJsonTypeSort()));
    }

    @Test
    public void getIpListGivesTheCurrentApnsAddressesThenApnOnesWithoutRepeats() throws Exception {
        firstLaunch();
        onWifi();
        List<String> ips = EvvaNo.getInstance().getIpList();
        // The current apn's addresses come first, then apn 1's, and each address appears once.
        assertEquals(Arrays.asList("127.0.0.5", "127.0.0.1", "127.0.0.2"), ips);

        FileService.writeIpFileData(StrBinaryTurn.StrToBinstr(line("disort").toString()));
        // With no sorted line the result is empty, not the disordered addresses.
        assertEquals(Collections.<String>emptyList(), EvvaNo.getInstance().getIpList());
    }

    @Test
    public void noPreferredApnGivesAnUnknownApnName() {
        // Only the context is set, without init; with no preferred apn, the unknown apn name is
        // expected.
        EvvaNo.mContext = context;
        assertEquals(ScheAPNUtil.APN_NAME_UNKNOWN, ScheAPNUtil.getApnName());
    }

    @Test
    public void aWrongSigOrAMissingFieldGetsAnErrorRetThatRefreshIgnores() throws Exception {
        firstLaunch();
        byte[] before = Files.readAllBytes(new File(context.getFilesDir(), "ip.data").toPath());
        final String[] answers = new String[2];
        final CountDownLatch done = new CountDownLatch(2);

        // Six fields set to "1" plus a well-formed but wrong sig. The copy without tsc tests the
        // missing-field answer.
        java.util.HashMap<String, String> badSig = new java.util.HashMap<String, String>();
        for (String key : new String[] {"apptype", "appid", "appkey", "apn", "version", "tsc"}) {
            badSig.put(key, "1");
        }
        badSig.put("sig", "0123456789abcdef0123456789abcdef");
        java.util.HashMap<String, String> missing = new java.util.HashMap<String, String>(badSig);
        missing.remove("tsc");

        // Its own latch is never awaited; it only runs refreshIpHandler on each error answer to
        // show the file stays unchanged.
        final ScheSdkHandler refresh = refreshHandler(SchedulingConfig.getJsonTypeSort(), new CountDownLatch(2));
        for (final int i : new int[] {0, 1}) {
            // Both requests are posted to the sorted-list URL. A failure would leave done open,
            // and the wait would fail with "no answer".
            EvvaNo.getInstance().httpAsynSend(Domain.getIPListUrlByApn(), "post", i == 0 ? badSig : missing, true,
                    new ScheSdkHandler() {
                        public void onSuccess(String rspContent, int statusCode) {
                            answers[i] = rspContent;
                            refresh.onSuccess(rspContent, statusCode);
                            done.countDown();
                        }

                        public void onFailure(ScheSdkCallException scee) {
                        }
                    }, false);
        }
        awaitOnMainLooper(done);
        // The bad sig gets ret 1002 and the missing tsc gets ret 1001.
        assertEquals(ScheSdkCallException.RET_SIG_ERROR, new JSONObject(answers[0]).getInt("ret"));
        assertEquals(ScheSdkCallException.RET_MISSING_PARAM, new JSONObject(answers[1]).getInt("ret"));
        assertTrue(Arrays.equals(before, Files.readAllBytes(new File(context.getFilesDir(), "ip.data").toPath())));

        assertEquals("签名校验失败", ScheSdkCallException.getErrMessageByErrCode(ScheSdkCallException.RET_SIG_ERROR));
        assertEquals("缺少请求参数", ScheSdkCallException.getErrMessageByErrCode(ScheSdkCallException.RET_MISSING_PARAM));
        // An unknown code gets the generic text followed by the number.
        assertEquals("未知错误 77", ScheSdkCallException.getErrMessageByErrCode(77));
    }

    @Test
    public void generateConfigHandlerPrependsSuccessAnswersToTheConfigFile() throws Exception {
        EvvaNo.mContext = context;
        // External storage is reported as mounted, to show the config file still goes under the
        // app's files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        generateConfigHandler handler = new generateConfigHandler(context, SchedulingConfig.getJsonTypeDisort(), true);
        // Two good answers, then a non-zero ret, then status 500.
        handler.onSuccess("{\"ret\":0,\"iplist\":[{\"ip\":\"127.0.0.1\"}]}", 200);
        handler.onSuccess("{\"ret\":0,\"iplist\":[{\"ip\":\"127.0.0.3\"}]}", 200);
        handler.onSuccess("{\"ret\":1002}", 200);
        handler.onSuccess("{\"ret\":0,\"iplist\":[{\"ip\":\"127.0.0.4\"}]}", 500);

        File config = new File(generateConfigFile.GetConfigFilePath(SchedulingConfig.getIpFileName()));
        // Kept in the app's own files even with an sd card.
        assertTrue(config.getPath().startsWith(context.getFilesDir().getPath()));
        String[] lines = new String(Files.readAllBytes(config.toPath())).split("\n");
        // Four answers leave two lines: the ret 1002 answer and the status 500 answer are not
        // written, and the newest kept answer comes first.
        assertEquals(2, lines.length);
        JSONObject newest = new JSONObject(StrBinaryTurn.BinstrToStr(lines[0]));
        assertEquals("127.0.0.3", newest.getJSONArray("iplist").getJSONObject(0).getString("ip"));
        assertEquals("disort", newest.getString("type"));
        // The handler was built with true, and this line's isTestStatus shows it.
        assertTrue(newest.getBoolean("isTestStatus"));
        assertTrue(StrBinaryTurn.BinstrToStr(lines[1]).contains("127.0.0.1"));
    }
}
