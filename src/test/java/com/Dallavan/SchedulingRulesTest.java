/*
 * Device-free checks of the scheduling helpers: the MD5 sig source text, query and JSON encoding,
 * query parsing, the rejected-address test, the nonce, the binary-string line format, the apn type
 * mapping and the ping-time parse. Each expected value is built by hand from the rule under test,
 * so any change to a helper's format shows up as a mismatch.
 */
package com.Dallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.StrBinaryTurn;
import com.Dallavan.common.Domain;
import com.Dallavan.common.ScheMapListParams;
import com.Dallavan.communication.ScheAPNUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SchedulingRulesTest {
    /**
     * The same zero-padded, lower-case 32-digit hex MD5 that CommonUtil computes, so each sig test
     * can state its source text directly.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void sigSignsTheKeysInOrderThenTheSecret() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("b", "1&2");
        params.put("a", "x y");
        params.put("appkey", "k3y");
        params.put("ignored", "z");
        // keyOrder a, b overrides insertion order and leaves out "ignored". Encoding turns "x y"
        // into "x+y" and "1&2" into "1%262", and the appkey value closes the text.
        assertEquals(md5("a=x+y&b=1%262&k3y"),
                CommonUtil.generateSigFromParamsByListMap(params, Arrays.asList("a", "b"), null, "appkey", true));
        // A non-null secret argument wins over the value params holds under appkey.
        assertEquals(md5("a=x+y&b=1%262&given"),
                CommonUtil.generateSigFromParamsByListMap(params, Arrays.asList("a", "b"), "given", "appkey", true));
        // Without encoding the raw values go in, so the signed text itself holds extra '&' and
        // space characters.
        assertEquals(md5("a=x y&b=1&2&k3y"),
                CommonUtil.generateSigFromParamsByListMap(params, Arrays.asList("a", "b"), null, "appkey", false));
    }

    @Test
    public void theBuiltInEndpointIsHttps() {
        assertEquals("https://dispatch.example", Domain.getApiEndpoint(false));
    }

    @Test
    public void queryStringAndJsonCarryEveryField() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "1 2");
        params.put("b=", "&中");
        // Keys are encoded too: "b=" becomes "b%3D", '&' becomes "%26" and 中 becomes its three
        // UTF-8 bytes %E4%B8%AD. LinkedHashMap keeps a before b.
        assertEquals("a=1+2&b%3D=%26%E4%B8%AD", CommonUtil.generateQueryString(params));
        JSONObject json = new JSONObject(CommonUtil.generateQueryJson(params));
        assertEquals("&中", json.getString("b="));
        assertEquals(2, json.length());
    }

    @Test
    public void parametersAreDecodedInOrder() {
        // The three fields are "b=2"; "a=x+y%26z", which decodes to "x y&z"; and "c", which has no
        // '=' and so gives key c with an empty value.
        ScheMapListParams params = CommonUtil.getParameters("b=2&a=x+y%26z&c");
        assertEquals(3, params.size());
        assertEquals("b", params.getKey(0));
        assertEquals("x y&z", params.getValue("a"));
        assertEquals("", params.getValue(2));
        // An empty query returns early with no fields, rather than one empty field.
        assertEquals(0, CommonUtil.getParameters("").size());
    }

    @Test
    public void anIpPassesUnlessTheRejectedListHoldsIt() {
        assertTrue(CommonUtil.strIsInList("127.0.0.1", null));
        assertTrue(CommonUtil.strIsInList("127.0.0.1", Arrays.asList("127.0.0.2")));
        // An address is rejected wherever it stands in the list, not only in first place.
        assertFalse(CommonUtil.strIsInList("127.0.0.1", Arrays.asList("127.0.0.2", "127.0.0.1")));
    }

    @Test
    public void nonceIsARandomNumber() {
        String nonce = CommonUtil.generateNonce();
        assertTrue(nonce.matches("\\d+"));
        // Two draws below Integer.MAX_VALUE could match, but only about once in two billion runs.
        assertNotEquals(nonce, CommonUtil.generateNonce());
    }

    @Test
    public void ipFileLinesAreBinaryCodesSeparatedBySpaces() {
        // 'A' is 65, which is 1000001, and 'b' is 98, which is 1100010. toBinaryString drops
        // leading zeros, so codes differ in width and only the spaces separate them.
        assertEquals("1000001 1100010", StrBinaryTurn.StrToBinstr("Ab"));
        assertEquals("Ab", StrBinaryTurn.BinstrToStr("1000001 1100010"));
        String line = "{\"ip\":\"127.0.0.1\",\"名\":\"列表\"}";
        // Characters outside ASCII such as 名 round-trip, because each code is the full 16-bit char
        // value.
        assertEquals(line, StrBinaryTurn.BinstrToStr(StrBinaryTurn.StrToBinstr(line)));
    }

    @Test
    public void apnTypesMapToTheirOwnNames() {
        assertEquals(ScheAPNUtil.JCE_APNTYPE_CTNET, ScheAPNUtil.NormalapnTypeTojceApnType(ScheAPNUtil.APNTYPE_CTNET));
        assertEquals(ScheAPNUtil.JCE_APNTYPE_CTWAP, ScheAPNUtil.NormalapnTypeTojceApnType(ScheAPNUtil.APNTYPE_CTWAP));
        assertEquals(ScheAPNUtil.JCE_APNTYPE_3GWAP, ScheAPNUtil.NormalapnTypeTojceApnType(ScheAPNUtil.APNTYPE_3GWAP));
        // Each apn type from 0 to 12 must survive the trip to its jce value and back; 13 lies
        // outside that range and gets the unknown jce type.
        for (int apnType = 0; apnType <= 12; apnType++) {
            assertEquals(apnType, ScheAPNUtil.jceApnTypeToNormalapnType(ScheAPNUtil.NormalapnTypeTojceApnType(apnType)));
        }
        assertEquals(ScheAPNUtil.JCE_APNTYPE_UNKNOWN, ScheAPNUtil.NormalapnTypeTojceApnType(13));
    }

    @Test
    public void pingTimeIsTheMeanOfEveryReply() {
        String three = "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=1.0 ms\n"
                + "64 bytes from 127.0.0.1: icmp_seq=2 ttl=64 time=2.0 ms\n"
                + "64 bytes from 127.0.0.1: icmp_seq=3 ttl=64 time=6.0 ms\n\n"
                + "--- 127.0.0.1 ping statistics ---\n"
                + "3 packets transmitted, 3 received, 0% packet loss, time 2003ms\n";
        // Replies of 1.0, 2.0 and 6.0 ms average (1+2+6)/3 = 3, so the statistics line's "time
        // 2003ms" must not be counted as a reply.
        assertEquals(3, reportSpeedThread.splitTimesFromStr(three));
        String one = "PING 127.0.0.1\n64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=4.0 ms\n\n"
                + "1 packets transmitted, 1 received, 0% packet loss, time 0ms\n";
        assertEquals(4, reportSpeedThread.splitTimesFromStr(one));
        // Output with no reply line gives -1, which is also the expected result of getCallIpTime
        // for "-f".
        assertEquals(-1, reportSpeedThread.splitTimesFromStr("ping: unknown host"));
        assertEquals(-1, reportSpeedThread.getCallIpTime("-f"));
    }
}
