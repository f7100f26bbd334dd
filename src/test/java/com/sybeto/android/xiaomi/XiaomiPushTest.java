/*
 * Calls the Xiaomi login, Xiaomi pay, TV statistics, TV pay and Tencent push entry points the way
 * Unity does, by class and method name through UnityHost.call, and checks what comes back. Answers
 * to Unity are read from messages() as tab-separated object, method and argument, and calls into
 * the Xiaomi SDKs are read from logs(tag). Some answers only show up after settle() runs the work
 * they queue, so the order of calls and settles decides what each assertion sees. Before each test
 * the host is started and the bridge's receiver is set to Main Camera and OnAndroid, where the
 * OnAndroid answers below arrive.
 */
package com.sybeto.android.xiaomi;

import android.util.Log;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.mitv.osspay.sdk.proxy.ThirdPayProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.logs;
import static example.UnityHost.messages;
import static example.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XiaomiPushTest {
    /**
     * Classes are named as strings because UnityHost.call finds them by name, so renaming a class
     * or moving its package must update these.
     */
    private static final String LOGIN = "com.sybeto.android.xiaomi.AndroidMiGameLogin";
    private static final String PAY = "com.sybeto.android.xiaomi.AndroidMiGamePay";
    private static final String TV_PAY = "com.sybeto.unityplugin.AndroidXiaoMiPay";

    @Before
    public void setUp() {
        UnityHost.start();
        AndroidInterfaceBridge.setUnityReceiver("Main Camera", "OnAndroid");
    }

    @Test
    public void loginAnswersReachUnityOnTheMainThread() throws Exception {
        call(LOGIN, "initializeMiStat", "2882303761517", "5571751");
        call(LOGIN, "requestMiLogin");
        // No answer has reached Unity yet; the expected answers only appear once settle() has run
        // the queued work.
        assertTrue(messages().isEmpty());
        settle();
        // With a signed-in uid set on MiCommplatform, the next request is expected to answer
        // SUCCESS carrying that uid, 4217.
        MiCommplatform.signedInUid = 4217L;
        call(LOGIN, "requestMiLogin");
        settle();
        // A fresh instance is handed result codes directly, so each code's answer can be checked
        // without driving the SDK.
        AndroidMiGameLogin login = new AndroidMiGameLogin();
        login.finishLoginProcess(-18006, null);
        login.finishLoginProcess(-1, new MiAccountInfo(1));
        login.finishLoginProcess(-12, null);
        settle();
        assertEquals(Arrays.asList(
                "Main Camera\tOnAndroid\tAndroidMiGameLogin|FAIL|",
                "Main Camera\tOnAndroid\tAndroidMiGameLogin|SUCCESS|4217",
                "Main Camera\tOnAndroid\tAndroidMiGameLogin|EXECUTED|",
                "Main Camera\tOnAndroid\tAndroidMiGameLogin|FAIL|"), messages());
    }

    @Test
    public void payStartsOnlyForAWholeOrderAndMapsEachAnswer() throws Exception {
        call(PAY, "initializeMiStat", "2882303761517", "5571751");
        // Only a JSON order holding both order_id and product_code starts a purchase: the log
        // shows one miUniPay with count 1, while the order without product_code and the text that
        // is not JSON start none.
        call(PAY, "requestUnRepeatPayMiBuy", "{\"order_id\":\"o-1\",\"product_code\":\"gold\"}");
        call(PAY, "requestUnRepeatPayMiBuy", "{\"order_id\":\"o-2\"}");
        call(PAY, "requestUnRepeatPayMiBuy", "not json");
        settle();
        assertEquals(Collections.singletonList("miUniPay cpOrderId=o-1 productCode=gold count=1"), logs("MiCommplatform"));
        AndroidMiGamePay pay = new AndroidMiGamePay();
        // The six expected answers below are matched in the order they arrive.
        for (int code : new int[] {0, -18004, -12, -18005, -18006, 1}) {
            pay.finishPayProcess(code);
        }
        settle();
        assertEquals(Arrays.asList(
                "Main Camera\tOnAndroid\tAndroidMiGamePay|FAILURE|",
                "Main Camera\tOnAndroid\tAndroidMiGamePay|SUCCESS|",
                "Main Camera\tOnAndroid\tAndroidMiGamePay|CANCEL|",
                "Main Camera\tOnAndroid\tAndroidMiGamePay|CANCEL|",
                "Main Camera\tOnAndroid\tAndroidMiGamePay|REPEAT|",
                "Main Camera\tOnAndroid\tAndroidMiGamePay|EXECUTED|"), messages());
    }

    @Test
    public void statisticsRecordEachEventAndSwallowPagesOutOfOrder() throws Exception {
        String stats = "com.sybeto.android.xiaomi.AndroidMiTvAppStatistics";
        // With only the device type, initialization falls back to the placeholder id and key seen
        // in the first log line, and each initialization also logs setUploadPolicy 0 0.
        call(stats, "initializeMiStat", "TV");
        call(stats, "initializeMiStat", "id", "key", "TV");
        // An end with no page open logs nothing, and a second start while home is open is dropped,
        // so the later end closes home.
        call(stats, "recordPageEnd");
        call(stats, "recordPageStart", "home");
        call(stats, "recordPageStart", "shop");
        call(stats, "recordPageEnd");
        AndroidMiTvAppStatistics statistics = new AndroidMiTvAppStatistics();
        // LinkedHashMap keeps insertion order, which is why the logged maps read {level=3,
        // mode=easy} and the latest toast from testMap is expected to be mode.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("level", "3");
        params.put("mode", "easy");
        statistics.recordCountEvent("game", "start");
        statistics.recordCountEvent("game", "start", params);
        statistics.recordCalculateEvent("game", "time", 90);
        statistics.recordCalculateEvent("game", "time", 91, params);
        statistics.recordStringPropertyEvent("user", "name", "ann");
        statistics.recordNumericPropertyEvent("user", "age", 7);
        statistics.testMap(params);
        settle();
        // This second statistics class also enables the exception catcher when initialized and
        // logs XiaoMiRecord as a calculate event with 12 as its value.
        call("com.sybeto.unityplugin.AndroidMiaoMIRecord", "initXiaomMIRecord", "id2", "key2");
        call("com.sybeto.unityplugin.AndroidMiaoMIRecord", "XiaoMiRecord", "song", "play", "12");
        call("com.sybeto.unityplugin.AndroidMiaoMIRecord", "recordPageStart", "video");
        call("com.sybeto.unityplugin.AndroidMiaoMIRecord", "recordPageEnd");
        assertEquals(Arrays.asList(
                "initialize YOUR_MI_APP_ID YOUR_MI_APP_KEY TV", "setUploadPolicy 0 0",
                "initialize id key TV", "setUploadPolicy 0 0",
                "pageStart home", "pageEnd home",
                "count game start", "count game start {level=3, mode=easy}",
                "calculate game time 90", "calculate game time 91 {level=3, mode=easy}",
                "property user name ann", "property user age 7",
                "initialize id2 key2 TV", "setUploadPolicy 0 0", "enableExceptionCatcher true",
                "calculate song play 12", "pageStart video", "pageEnd video"), logs("MiStat"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvPayAnswersUnpaidUnlessPaid() throws Exception {
        call(TV_PAY, "SetCpOrderId", "cp-9");
        call(TV_PAY, "Pay", "p1", "Gold", "600", "100 gold");
        // Before Initxiaomi, IsLogin is false and Pay answers Cancel to Main Camera with no reason
        // suffix; after it, answers go to the object set by setCallBackObjName.
        assertEquals(false, call(TV_PAY, "IsLogin"));
        call(TV_PAY, "Initxiaomi", "2882303761517");
        call(TV_PAY, "setCallBackObjName", "Shop");
        assertEquals(true, call(TV_PAY, "IsLogin"));
        call(TV_PAY, "Pay", "p1", "Gold", "600", "100 gold");
        // While ThirdPayProxy.paid was false, Pay answered Cancel with the sunpaid suffix; once it
        // is true, Login answers PayDone with the order id given to SetCpOrderId.
        ThirdPayProxy.paid = true;
        call(TV_PAY, "Login", "p1", "Gold", "600", "100 gold");
        call(TV_PAY, "Pay2", "p1");
        assertEquals(Arrays.asList(
                "Main Camera\tCancel\t购买失败",
                "Shop\tCancel\t购买失败:sunpaid",
                "Shop\tPayDone\tcp-9",
                "Shop\tmessgae\tbuy_test"), messages());
    }

    @Test
    public void pushRegistrationSendsTheSameTokenForTheApp() throws Exception {
        // Registering twice must give the same 32-character token both times, so the token stays
        // the same for the app rather than being made anew per call.
        call("com.sybeto.android.tencent.AndroidPush", "register");
        call("com.sybeto.android.tencent.AndroidPush", "register");
        List<String> sent = messages();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).matches("Main Camera\tOnAndroid\tAndroidPush\\|TOKEN\\|\\w{32}"));
        assertEquals(sent.get(0), sent.get(1));
    }
}
