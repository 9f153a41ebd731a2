/*
 * Drives MainActivity under Robolectric and checks its behaviour from outside, through the
 * WebView's shadow. It covers which URLs stay in the WebView and which leave as intents, PDF and
 * download handling, pop-up windows, progress and the offline panel, the bottom bar, back handling
 * and restoring after recreation. Each test starts from a freshly set-up activity. bind then finds
 * views by type and position with Start.views, so the tests depend on the order views appear in
 * the layout. Routing is exercised by calling the installed WebViewClient and WebChromeClient
 * directly, then reading the last loaded URL or the next started intent.
 */
package org.jalvovio.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The expected start page and the FATAWA page; tests compare loaded and shared URLs against
     * these exact strings.
     */
    private static final String HOME = "https://portal.example/", FATAWA = "https://portal.example/darul-ifta/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View screen, errorView;
    private WebView site;
    private ProgressBar progress;
    /** Retry, then the bottom bar's home, FATAWA and share. */
    private List<Button> buttons;

    /**
     * setup runs create, start and resume, so HOME has already been loaded when a test body
     * begins.
     */
    @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); bind(); }

    /**
     * Re-reads every view reference from the current activity. It must run again after recreate or
     * a new start, since those produce a new activity and view tree. The offline panel is taken as
     * the parent of the first button, the retry button.
     */
    private void bind() {
        activity = controller.get();
        screen = activity.findViewById(android.R.id.content);
        site = Start.views(screen, WebView.class).get(0);
        progress = Start.views(screen, ProgressBar.class).get(0);
        buttons = Start.views(screen, Button.class);
        errorView = (View) buttons.get(0).getParent();
    }

    /**
     * A request stub with a fixed GET method, no redirect, a user gesture and no headers; only the
     * URL and main-frame flag vary, which is what the routing and error handlers are tested on.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private WebViewClient client() { return shadowOf(site).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(site).getWebChromeClient(); }
    /**
     * True means the client kept the URL out of the WebView (another app, a dialog, a download or
     * a block); false means the WebView loads it itself.
     */
    private boolean open(String url) { return client().shouldOverrideUrlLoading(site, request(url, true)); }
    private String loaded() { return shadowOf(site).getLastLoadedUrl(); }
    /**
     * Pops the next started intent, or null if there is none, so each call consumes one intent.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    private void assertOpenedOutside(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Fails unless exactly one download was enqueued, then returns that request.
     */
    private DownloadManager.Request onlyDownload() {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        return shadowOf(downloads).getRequest(0);
    }

    @Test public void launchShowsTheAcademyScreenAndLoadsHome() {
        assertEquals(R.style.AcademyTheme, activity.getApplicationInfo().theme);
        ImageView logo = Start.views(screen, ImageView.class).get(0);
        assertEquals(R.drawable.academy_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.app_name), Start.views(screen, TextView.class).get(0).getText().toString());
        assertEquals(4, buttons.size());
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(HOME, loaded());

        // Insets are dispatched to the content's parent. Left, top and right padding come from the
        // system bars (1, 40, 2), while the bottom is the 800 keyboard inset rather than the 48
        // system-bar inset.
        View content = (View) progress.getParent();
        ((View) content.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 40, 2, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(List.of(1, 40, 2, 800),
            List.of(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test public void linksOnTheHostLoadInPlaceAndOthersGoOut() {
        assertFalse(open(HOME + "page"));
        assertNull(started());
        assertTrue(open("https://other.example/x"));
        assertOpenedOutside("https://other.example/x");
        // A sub-frame request to another host is not overridden and starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(site, request("https://other.example/ad", false)));
        assertNull(started());
    }

    @Test public void onlyHttpsOnTheHostAtItsDefaultPortIsAnAcademyPage() {
        // The scheme and host match regardless of case, and an explicit 443 counts as the default
        // port. Port 8443 turns the same host into an outside link.
        assertFalse(open("HTTPS://Portal.Example:443/a"));
        assertTrue(open("https://portal.example:8443/a"));
        assertOpenedOutside("https://portal.example:8443/a");
        // Plain http on the host is overridden but opens nothing, so it is neither loaded nor sent
        // out.
        assertTrue(open("http://portal.example/a"));
        assertNull(started());
    }

    @Test public void adminAndSignInPagesGoOut() {
        // admin, paths below it and the sign-in path with a query all go out.
        for (String page : new String[] {"admin", "admin/users", "signin-with-chatgpt?next=1"}) {
            assertTrue(open(HOME + page));
            assertOpenedOutside(HOME + page);
        }
        // A longer word that only starts with admin stays in place, so the match is on whole path
        // segments, not a string prefix.
        assertFalse(open(HOME + "administration"));
    }

    @Test public void allowedSchemesGoOutAndAMissingAppShowsAToast() {
        assertTrue(open("mailto:office@portal.example"));
        assertOpenedOutside("mailto:office@portal.example");
        // checkActivities makes startActivity fail when no activity resolves the intent, so tel:
        // has no handler here. The link is still consumed, and a toast appears instead of a
        // launch.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(open("tel:123"));
        assertNull(started());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void aPdfOnTheHostAsksWhetherToOpenOrDownloadIt() {
        String pdf = HOME + "files/a.pdf";
        assertTrue(open(pdf));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 opens the PDF in another app; item 1 downloads it.
        assertEquals(2, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);
        assertOpenedOutside(pdf);

        assertTrue(open(pdf));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DownloadManager.Request request = onlyDownload();
        assertEquals("a.pdf", shadowOf(request).getTitle());
        // The file lands in a Download directory under its own name with a numeric prefix, and a
        // toast confirms the download.
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Download/\\d+-a\\.pdf"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test public void aPdfQueryIsAPageAndAFailedDownloadOpensOutside() {
        // A .pdf that appears only in the query string is a page: it loads in place and no dialog
        // appears.
        assertFalse(open(HOME + "view?f=a.pdf"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(site).getDownloadListener().onDownloadStart(HOME + "a.pdf", "agent", "", "application/pdf", 1);
        assertOpenedOutside(HOME + "a.pdf");
    }

    @Test public void pageDownloadsFetchHostPdfsAndSendTheRestOut() {
        DownloadListener listener = shadowOf(site).getDownloadListener();
        // For this escaped name, the download title is the fixed academy-fatwa.pdf rather than the
        // file name.
        listener.onDownloadStart(HOME + "a%20b.pdf", "agent", "", "application/pdf", 1);
        assertEquals("academy-fatwa.pdf", shadowOf(onlyDownload()).getTitle());
        // A non-PDF download is not fetched; it is handed to another app.
        listener.onDownloadStart(HOME + "book.zip", "agent", "", "application/zip", 1);
        assertOpenedOutside(HOME + "book.zip");
    }

    @Test public void aPopUpNeedsAGestureAndItsFirstUrlIsRouted() {
        // Without a user gesture, onCreateWindow refuses the pop-up.
        assertFalse(chrome().onCreateWindow(site, false, false, Message.obtain()));
        for (String url : new String[] {FATAWA, "https://other.example/"}) {
            // This mirrors what the WebView supplies for a new window: a main-looper message
            // carrying a WebViewTransport, into which the activity puts a helper WebView.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()));
            WebView.WebViewTransport transport = site.new WebViewTransport();
            message.obj = transport;
            assertTrue(chrome().onCreateWindow(site, false, true, message));
            WebView helper = transport.getWebView();
            // The helper's first URL is routed like a normal link, and the helper never loads it.
            assertTrue(shadowOf(helper).getWebViewClient().shouldOverrideUrlLoading(helper, request(url, true)));
            // Idling the main looper lets queued work run before the helper is checked for
            // destruction.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(helper).wasDestroyCalled());
        }
        // The host URL from the pop-up loaded in the main WebView, and the other host went out as
        // an intent.
        assertEquals(FATAWA, loaded());
        assertOpenedOutside("https://other.example/");
    }

    @Test public void progressAndTheOfflinePanelFollowTheLoad() {
        // Progress below 100 shows the bar with that value; 100 hides it as INVISIBLE, not GONE.
        chrome().onProgressChanged(site, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome().onProgressChanged(site, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // A main-frame host-lookup error shows the panel, and the next page start hides it again.
        client().onReceivedError(site, request(FATAWA, true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, errorView.getVisibility());
        client().onPageStarted(site, FATAWA, null);
        assertEquals(View.GONE, errorView.getVisibility());
        // Retry reloads the WebView's current URL when that URL is on the host.
        site.loadUrl(FATAWA);
        buttons.get(0).performClick();
        assertEquals(FATAWA, loaded());
    }

    @Test public void onlyMainFrameFailuresAndServerErrorsShowTheOfflinePanel() {
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null);
        // A sub-frame error, a main-frame 404 and a sub-frame 503 all leave the panel hidden; only
        // the main-frame 503 shows it.
        client().onReceivedError(site, request(HOME + "ad.js", false), null);
        client().onReceivedHttpError(site, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client().onReceivedHttpError(site, request(HOME + "ad.js", false), unavailable);
        assertEquals(View.GONE, errorView.getVisibility());
        client().onReceivedHttpError(site, request(HOME, true), unavailable);
        assertEquals(View.VISIBLE, errorView.getVisibility());
    }

    @Test public void theBottomBarOpensHomeAndFatawaAndSharesThePage() {
        // Button 2 loads FATAWA, button 1 loads HOME, and button 3 shares the current URL through
        // a chooser wrapping a plain-text SEND intent.
        buttons.get(2).performClick();
        assertEquals(FATAWA, loaded());
        buttons.get(1).performClick();
        assertEquals(HOME, loaded());
        site.loadUrl(FATAWA + "q/1");
        buttons.get(3).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(FATAWA + "q/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void retryAndShareFallBackToHomeOffTheHost() {
        // Off the host, retry loads HOME instead of the current page, and share sends HOME instead
        // of the outside URL.
        site.loadUrl("https://other.example/");
        buttons.get(0).performClick();
        assertEquals(HOME, loaded());
        site.loadUrl("https://other.example/");
        buttons.get(3).performClick();
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(HOME, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With two history entries, the first back step returns to HOME without finishing. The second
     * finds no earlier entry and finishes the activity.
     */
    private void assertBackStepsThenCloses(Runnable back) {
        shadowOf(site).pushEntryToHistory(HOME);
        shadowOf(site).pushEntryToHistory(FATAWA);
        back.run();
        assertEquals(HOME, site.getUrl());
        assertFalse(activity.isFinishing());
        back.run();
        assertTrue(activity.isFinishing());
    }

    @Test public void backPressedWalksTheHistoryThenCloses() {
        assertBackStepsThenCloses(activity::onBackPressed);
    }

    @Test public void theBackDispatcherCallbackWalksTheHistoryThenCloses() {
        // The flag must be set before the activity is built, so start builds a new one that
        // registers on the dispatcher. The test then invokes the top callback directly.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        start();
        assertBackStepsThenCloses(() -> screen.getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked());
    }

    @Test public void recreatingRestoresTheHistoryInsteadOfLoadingHome() {
        shadowOf(site).pushEntryToHistory(FATAWA);
        // Recreation restores the saved history, so the WebView shows FATAWA instead of loading
        // HOME. bind must follow to pick up the new views.
        controller.recreate();
        bind();
        assertEquals(FATAWA, site.getUrl());
    }
}
