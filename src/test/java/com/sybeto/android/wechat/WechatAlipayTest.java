/*
 * Checks the WeChat and Alipay bridges against installs faked in Robolectric's package manager.
 * Sharing is expected to start an Intent for com.tencent.mm, which the test takes from the
 * application's queue of started activities. Callback activities built straight from Intents
 * forward login and pay results to the receiver that setUp names. The Alipay result classes are
 * checked for the keys they read.
 */
package com.sybeto.android.wechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.pinyin1.wxapi.WXEntryActivity;
import com.sybeto.pinyin1.wxapi.WXPayEntryActivity;
import com.sybeto.unityplugin.AuthResult;
import com.sybeto.unityplugin.PayResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WechatAlipayTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        AndroidInterfaceBridge.setUnityReceiver("Main Camera", "OnAndroid");
    }

    /**
     * Registers a package with a single fixed signature, so that the app appears installed.
     */
    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature("0badcafe")};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Takes the oldest started activity Intent not yet taken, so each call consumes one. If none
     * is queued, the getPackage call throws instead of failing an assertion.
     */
    private Intent sentToWechat() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    /**
     * Writes a real 40×20 PNG to a temp file, so a thumbnail path decodes to a bitmap.
     */
    private String imageFile() throws Exception {
        File file = File.createTempFile("thumb", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void bridgeSharesToWechatOnlyWhenInstalled() throws Exception {
        // Setting the code on AndroidWechatPay also stores it in the static appCode that the
        // assertion reads.
        call(AndroidWechatPay.class.getName(), "setAppCode", "wx123");
        assertEquals("wx123", AndroidWechatPay.appCode);
        // Until installApp adds the package, the bridge reports WeChat as missing.
        assertEquals(false, call(AndroidWechatPay.class.getName(), "isWXAppInstalled"));
        installApp("com.tencent.mm");
        assertEquals(true, call(AndroidWechatPay.class.getName(), "isWXAppInstalled"));

        // Lowercase "moments" is expected to give scene 1, while "Moments" below gives 0, so the
        // match is case-sensitive.
        assertEquals(true, call(AndroidWechatPay.class.getName(), "shareLink", "Title", "http://a.b/c", imageFile(), "moments"));
        Intent link = sentToWechat();
        assertEquals("Title", link.getStringExtra("title"));
        assertEquals("http://a.b/c", link.getStringExtra("webpageUrl"));
        assertEquals(1, link.getIntExtra("scene", -1));
        assertNotNull(link.getByteArrayExtra("thumbData"));

        // thumbnail from an APK asset, any scene but "moments" goes to a chat
        call(AndroidWechatPay.class.getName(), "shareMusic", "Song", "http://m/1.mp3", "http://m/low", "desc", "/x/base.apk!/assets/thumb.png", "Moments");
        Intent music = sentToWechat();
        assertEquals("http://m/low", music.getStringExtra("musicLowBandUrl"));
        assertEquals(0, music.getIntExtra("scene", -1));
        assertNotNull(music.getByteArrayExtra("thumbData"));

        // a missing thumbnail: the image goes without one
        call(AndroidWechatPay.class.getName(), "shareImage", "Pic", "desc", "/no/such.png", "session");
        assertNull(sentToWechat().getByteArrayExtra("thumbData"));
    }

    @Test
    public void assetFallsBackToTheMainExpansionFile() throws Exception {
        String pkg = activity.getPackageName();
        // Places a zip at the main expansion-file path on external storage, with the image under
        // assets/ inside it.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/img/only-in-obb.png"));
            zip.write(Files.readAllBytes(new File(imageFile()).toPath()));
        }
        // The name is given without the assets/ prefix. It is expected to be found only in the
        // zip, and a name found nowhere gives null.
        assertNotNull(AndroidWechat.getBitmapFromAsset("img/only-in-obb.png"));
        assertNull(AndroidWechat.getBitmapFromAsset("img/nowhere.png"));
    }

    @Test
    public void getParametersDecodesPairs() {
        // Values are URL-decoded, so "x%20y" becomes "x y", and a key with no "=" maps to "".
        Map<String, String> map = AndroidWechat.getParameters("a=1&b=x%20y&c");
        assertEquals("1", map.get("a"));
        assertEquals("x y", map.get("b"));
        assertEquals("", map.get("c"));
    }

    /**
     * Builds and sets up the given callback activity from an Intent carrying a response type, an
     * error code and one extra. It returns the activity so the caller can check that it finished.
     */
    private Activity respond(Class<? extends Activity> type, int respType, int errCode, String key, String value) {
        Intent intent = new Intent(activity, type).putExtra("type", respType).putExtra("errCode", errCode).putExtra(key, value);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void loginAndPayResponsesReachTheNamedReceiver() {
        // Type 1 is expected to report a login and type 5 a payment. errCode 0 sends success with
        // the extra, and a nonzero code sends failure with that code.
        assertTrue(respond(WXEntryActivity.class, 1, 0, "code", "c0de").isFinishing());
        respond(WXEntryActivity.class, 1, -4, "code", null);
        respond(WXPayEntryActivity.class, 5, 0, "openId", "o1");
        respond(WXPayEntryActivity.class, 5, -1, "openId", null);
        // a response of another type closes the activity and tells Unity nothing
        assertTrue(respond(WXEntryActivity.class, 5, 0, "openId", "o2").isFinishing());
        assertTrue(respond(WXPayEntryActivity.class, 1, 0, "code", "c1").isFinishing());
        // The two mismatched responses add nothing, so exactly four lines arrive, in the order
        // they were sent.
        assertEquals(Arrays.asList(
                "Main Camera\tOnAndroid\tAndroidWechatAuth|LOGIN_SUCCESS|c0de",
                "Main Camera\tOnAndroid\tAndroidWechatAuth|LOGIN_FAIL|-4",
                "Main Camera\tOnAndroid\tAndroidWechatPay|PAY_SUCCESS|o1",
                "Main Camera\tOnAndroid\tAndroidWechatPay|PAY_FAIL|-1"), messages());
    }

    @Test
    public void staticWechatShares() throws Exception {
        // This class's "_" methods are called on the class itself, with no instance.
        String wechat = "com.ralvonix.androidplugins.Wechat";
        assertEquals(false, call(wechat, "_isWXAppInstalled"));
        // Without an app code the share returns false.
        assertEquals(false, call(wechat, "_shareLink", "T", "http://a", "", "moments"));
        call(wechat, "_setAppCode", "wx1");
        // Once an app code is set, this class reports installed even before the package is added.
        assertEquals(true, call(wechat, "_isWXAppInstalled"));
        installApp("com.tencent.mm");
        assertEquals(true, call(wechat, "_shareLink", "T", "http://a", "apk!/assets/thumb.png", "moments"));
        Intent link = sentToWechat();
        assertEquals(1, link.getIntExtra("scene", -1));
        assertNotNull(link.getByteArrayExtra("thumbData"));
        // A missing thumbnail still lets the share go out, only without thumbData.
        assertEquals(true, call(wechat, "_shareMusic", "S", "http://m", "http://d", "x", "/none.png", "chat"));
        Intent music = sentToWechat();
        assertEquals("http://m", music.getStringExtra("musicUrl"));
        assertNull(music.getByteArrayExtra("thumbData"));
    }

    @Test
    public void openSdkSendsNothingWithoutGenuineWechat() throws Exception {
        // Even with the package added, this class is expected to report WeChat missing and to
        // start no activity for login or sharing.
        installApp("com.tencent.mm");
        String weChat = "com.sybeto.unityplugin.AndroidWeChat";
        call(weChat, "SetAppId", "wx9");
        assertEquals(false, call(weChat, "IsWeChatInstalled"));
        call(weChat, "Login");
        call(weChat, "ShareLink", "T", "http://a", imageFile());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void alipayPaysUnpaidHereThenTellsUnity() throws Exception {
        String aliPay = "com.sybeto.unityplugin.AndroidAliPay";
        // The check is expected to pass only after an activity with a VIEW filter for the alipays
        // scheme is registered below.
        assertEquals(false, call(aliPay, "IsAliPayInstalled"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.eg.android.AlipayGphone", "Pay"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.eg.android.AlipayGphone", "Pay"), filter);
        assertEquals(true, call(aliPay, "IsAliPayInstalled"));

        // The test waits up to 5 s for the first message. It then expects the failure toast and an
        // empty payload sent to method IsAliPayDone rather than OnAndroid.
        call(aliPay, "Pay", "app_id=1&biz_content=x");
        UnityHost.waitUntil(5000, () -> !messages().isEmpty());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Main Camera\tIsAliPayDone\t"), messages());
    }

    @Test
    public void alipayResultsAreReadByTheirKeys() {
        Map<String, String> pay = new HashMap<>();
        pay.put("resultStatus", "9000");
        pay.put("result", "{\"ok\":1}");
        assertEquals("9000", new PayResult(pay).getResultStatus());
        assertEquals("{\"ok\":1}", new PayResult(pay).getResult());
        Map<String, String> auth = new HashMap<>();
        auth.put("resultStatus", "9000");
        // removeBrackets is true, so the quoted values are unwrapped to result_code 200 and
        // auth_code A1.
        auth.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"A1\"");
        AuthResult authResult = new AuthResult(auth, true);
        assertEquals("9000", authResult.getResultStatus());
        assertEquals("200", authResult.getResultCode());
        assertEquals("A1", authResult.getAuthCode());
        // Without removeBrackets the quotes stay, so the code read is "A1" with its quotes, not
        // A1.
        assertFalse(new AuthResult(auth, false).getAuthCode().equals("A1"));
    }
}
