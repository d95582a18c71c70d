/*
 * Runs MainActivity and FCMIDService under Robolectric against a local Portal server. It checks
 * the splash-to-WebView handoff, deep links, back navigation and when the push token reaches
 * /account/fcmid. The Portal starts once for the class, and reset() clears the registered flag and
 * the portal's tokens before each test. Page loads are faked by calling onPageFinished directly,
 * and await() keeps idling the main looper until a send's result shows up.
 */
package com.valvivex.rattrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is shared by every test, and its token list grows across requests, which is why reset()
     * clears it.
     */
    private static Portal portal;
    /**
     * The stub's token is fixed for the process, so this one-element list is what the portal
     * should hold after exactly one accepted send. List.equals compares it with the portal's list
     * by contents.
     */
    private final Object sent = Collections.singletonList(FirebaseInstanceId.getInstance().getToken());

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new Portal();
        System.setProperty("rattrap.base_url", portal.url);
    }

    @Before
    public void reset() {
        // This uses a throwaway instance, so the tests rely on the registered flag being held
        // outside any one service object.
        new FCMIDService().setRegistered(false);
        portal.tokens.clear();
    }

    private static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first URL has already been requested.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until done, or for five seconds. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds, and a condition already true returns at once.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private static void finish(MainActivity activity, String url) {
        WebView web = activity.findViewById(R.id.webView);
        // Calling the client's callback directly acts as if the page at url had loaded, so the
        // activity's page-finished logic runs synchronously.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void launchShowsSplashUntilLoginPageLoads() {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.webView);
        View image = activity.findViewById(R.id.imageView2);
        assertEquals(Constants.LOGIN_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        finish(activity, Constants.LOGIN_URL);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void linkOpensThatLink() {
        String link = Constants.BASE_URL + "/account/alerts";
        WebView web = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).findViewById(R.id.webView);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInWebViewElseLeaves() {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.webView);
        shadowOf(web).pushEntryToHistory(Constants.LOGIN_URL);
        shadowOf(web).pushEntryToHistory(Constants.BASE_URL + "/account");
        // With two entries in the history, the first press calls goBack. The second press has
        // nothing left behind, so the activity finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInRegistersTokenOnceUnderAccount() throws Exception {
        MainActivity activity = launch();
        CookieManager cookies = CookieManager.getInstance();
        // The first three loads each lack something: no cookies, then a session without
        // _csrfToken, then _csrfToken while on the login page. Only the account page with
        // _csrfToken set is expected to register.
        finish(activity, Constants.BASE_URL + "/account");
        cookies.setCookie(Constants.BASE_URL, "session=xyz");
        finish(activity, Constants.BASE_URL + "/account");
        cookies.setCookie(Constants.BASE_URL, "_csrfToken=abc");
        cookies.setCookie(Constants.BASE_URL, "theme=dark");
        finish(activity, Constants.LOGIN_URL);
        finish(activity, Constants.BASE_URL + "/account");
        assertTrue(await(activity.fcmidService::isRegistered));
        finish(activity, Constants.BASE_URL + "/account/profile");
        // This waits the full five seconds on purpose, so a second, unwanted send from the profile
        // page would have time to arrive before the count is checked.
        await(() -> false);
        assertEquals(sent, portal.tokens);
    }

    @Test
    public void refreshSendsTokenWithKeptCookiesUnlessRefused() throws Exception {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        assertEquals(FCMIDService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);
        FCMIDService service = Robolectric.setupService(FCMIDService.class);
        service.setCookies("_csrfToken=abc; session=xyz");
        service.setCSRFToken("abc");
        service.onTokenRefresh();
        assertTrue(await(service::isRegistered));
        assertEquals(sent, portal.tokens);
        // The cookie's _csrfToken stays abc, so Portal answers 403 and the service is expected to
        // drop its flag.
        service.setCSRFToken("stale");
        service.onTokenRefresh();
        assertTrue(await(() -> !service.isRegistered()));
    }
}
