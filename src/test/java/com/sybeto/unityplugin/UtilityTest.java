/*
 * Exercises the smaller utility entry points through UnityHost.call: sleep-exit scheduling, toasts
 * and their gravity, alert and confirm dialogs, app and network info, and the web view laid over
 * the game. setUp starts the host and keeps its activity, which the tests use to reach the
 * application, content resolver, system services and view tree. The sleep-exit run that ends a
 * process is done in a child JVM, so only that child ends.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.android.services.SleepExitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    @Test
    public void sleepExitEndsTheProcessWithZeroAfterTheDelay() throws Exception {
        // Each line is one step for the child host: class, method and arguments separated by tabs,
        // or wait with a number of milliseconds.
        File calls = File.createTempFile("calls", ".txt");
        Files.write(calls.toPath(), Arrays.asList(
                "com.sybeto.android.utils.AndroidSleepExitUtil\tstartSleepExitService\t300",
                "wait\t5000",
                "com.sybeto.unityplugin.AppUtils\t_getVersionName"));
        // The child runs UnityHost as a JUnit class on the same class path and reads its steps
        // from the calls property; the service ends that process, which would end this run if it
        // ran in place.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-Dcalls=" + calls, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", "example.UnityHost").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        // The host prints each step after a > mark, so seeing wait but never AppUtils shows the
        // process ended with code 0 during the 5000 ms wait, after the 300 ms delay.
        assertTrue(output.contains("> wait"));
        assertFalse(output, output.contains("> com.sybeto.unityplugin.AppUtils"));
    }

    @Test
    public void sleepExitRestartsOrStopsTheServiceAndAnInterruptedSleepStaysAlive() throws Exception {
        String util = "com.sybeto.android.utils.AndroidSleepExitUtil";
        // Stopping with nothing started is allowed; each start sends its delay in the millis
        // extra, and two stops are expected to be recorded for this sequence.
        call(util, "stopSleepExitServcie");
        call(util, "startSleepExitService", "60000");
        call(util, "startSleepExitService", "30000");
        call(util, "stopSleepExitServcie");
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(60000, started.getLongExtra("millis", 0));
        assertEquals(30000, shadowOf(activity.getApplication()).getNextStartedService().getLongExtra("millis", 0));
        assertEquals(SleepExitService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.getApplication()).getNextStoppedService() != null);

        SleepExitService service = Robolectric.buildService(SleepExitService.class).create().get();
        // onHandleIntent is called reflectively on its own thread with the 60000 ms intent, so its
        // wait shows as TIMED_WAITING and can be interrupted; the thread must then end while this
        // process lives on.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ClassParameter.from(Intent.class, started)));
        worker.start();
        UnityHost.waitUntil(5000, () -> worker.getState() == Thread.State.TIMED_WAITING);
        worker.interrupt();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void toastsShowWithTheirLengthGravityAndDebugSwitch() throws Exception {
        String toasts = "com.sybeto.android.utils.AndroidToastUtil";
        // The second argument picks the length: 1 gives LENGTH_LONG and 7 gives LENGTH_SHORT.
        call(toasts, "showToast", "long", "1");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        call(toasts, "showToast", "short", "7");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // showToastDebug shows a toast only while AndroidInterfaceBridge.debug is true, so three
        // toasts are counted: two plain ones and the shown debug one.
        call(toasts, "showToastDebug", "hidden");
        AndroidInterfaceBridge.debug = true;
        call(toasts, "showToastDebug", "shown");
        AndroidInterfaceBridge.debug = false;
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());

        String alert = "com.sybeto.unityplugin.AndroidShowAlert";
        call(alert, "showToast", "plain");
        int plainGravity = ShadowToast.getLatestToast().getGravity();
        // Gravity codes 0, 1 and 2 give centre, bottom and top; code 3 matches a toast shown with
        // no gravity argument.
        int[] expected = {Gravity.CENTER, Gravity.BOTTOM, Gravity.TOP, plainGravity};
        for (int gravity = 0; gravity < 4; gravity++) {
            call(alert, "showToast", "at " + gravity, "" + gravity);
            assertEquals(expected[gravity], ShadowToast.getLatestToast().getGravity());
        }
        assertEquals("at 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsCallBackOnlyWithBothNamesAndOnlyForOk() throws Exception {
        String alert = "com.sybeto.unityplugin.AndroidShowAlert";
        call(alert, "showAlert", "Title", "Message", "OK", "Dialogs", "OnOk");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The neutral button of an alert with both names sends OnOk; the next alert has no method
        // name, so its click sends nothing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AndroidShowAlert.showAlert("T", "M", "OK", "Dialogs", null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        call(alert, "showConfirm", "Sure?", "Really", "No", "Yes", "Dialogs", "OnYes");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // In a confirm only the positive button calls back; the negative click sends nothing, so
        // just OnYes follows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        call(alert, "showConfirm", "Sure?", "Really", "No", "Yes", "Dialogs", "OnYes");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UnityHost.settle();
        assertEquals(Arrays.asList("Dialogs\tOnOk\t", "Dialogs\tOnYes\t"), messages());
    }

    @Test
    public void appInfoComesFromTheManifestAndNetworkCheckHints() throws Exception {
        String app = "com.sybeto.unityplugin.AppUtils";
        // These values come from the test app's manifest.
        assertEquals("com.sybeto.magikidchinese", call(app, "_getPackageName"));
        assertEquals("1.0", call(app, "_getVersionName"));
        assertEquals(1, call(app, "_getVersionCode"));
        // While connected, the check returns true and shows no toast.
        assertEquals(true, call(app, "_isNetConn"));
        assertEquals(0, ShadowToast.shownToastCount());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertEquals(false, call(app, "_isNetConn"));
        assertEquals("Please turn off Airplane mode", ShadowToast.getTextOfLatestToast());
        // Airplane mode is still on here, yet the expected text is the network one, so a missing
        // network is reported ahead of airplane mode.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(false, call(app, "_isNetConn"));
        assertEquals("Network is not available, Please check out", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The web view is looked for as the first child of the content view's last child; an empty
     * layout, as after _destroy, gives null.
     */
    private WebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return layout.getChildCount() == 0 ? null : (WebView) layout.getChildAt(0);
    }

    @Test
    public void webViewLaysOverTheGameAndReportsNavigation() throws Exception {
        String web = "com.sybeto.unityplugin.AndroidWebView";
        call(web, "_initWebView", "Browser");
        WebView view = webView();
        ShadowWebView shadow = shadowOf(view);
        call(web, "_gotoUrl", "data:text/html,<a href='http://127.0.0.1/next'>next</a>");
        assertEquals("data:text/html,<a href='http://127.0.0.1/next'>next</a>", shadow.getLastLoadedUrl());
        // The link is not overridden, so the WebView loads it itself, while its URL is still sent
        // to Browser as ShouldOverrideUrlLoading, the single message checked at the end.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/next"));
        call(web, "_setVisibility", "false");
        assertEquals(View.GONE, view.getVisibility());
        call(web, "_setVisibility", "true");
        assertEquals(View.VISIBLE, view.getVisibility());
        call(web, "_cleanCache");
        assertTrue(shadow.wasClearCacheCalled());
        call(web, "_destroy");
        assertNull(webView());
        assertTrue(shadow.wasDestroyCalled());
        // Initializing again after _destroy builds a new WebView rather than bringing back the
        // destroyed one.
        call(web, "_initWebView", "Browser");
        assertNotSame(view, webView());
        List<String> sent = messages();
        assertEquals(Collections.singletonList("Browser\tShouldOverrideUrlLoading\thttp://127.0.0.1/next"), sent);
    }
}
