/*
 * Shows the academy's website in one full-screen WebView, with a toolbar, a thin progress bar, an
 * offline panel layered over the page and a three-button bottom bar, all built in code. Every
 * main-frame navigation, pop-up window and download is routed through intercept, isAcademyPage and
 * openExternal. Pages on the one HTTPS host load in place, PDFs offer a choice between opening and
 * downloading, and other links go to another app if their scheme is allowed. The WebView clients
 * show or hide errorView and progress as loads start, fail and advance. Back walks the WebView
 * history before finishing, and WebView state is saved and restored when the activity is
 * recreated.
 */
package org.jalvovio.academy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    private static final String HOME = "https://portal.example/";
    private static final String FATAWA = "https://portal.example/darul-ifta/";
    /**
     * Compared case-insensitively by isAcademyPage; together with the https scheme and default
     * port, it decides which URLs may load inside the WebView.
     */
    private static final String HOST = "portal.example";
    private static final String APP_NAME = "\u0646\u0645\u0648\u0646\u06c1 \u0627\u062f\u0627\u0631\u06c1";
    private static final int GREEN = Color.rgb(21, 58, 52), PAPER = Color.rgb(250, 246, 236);
    private WebView site;
    private ProgressBar progress;
    private LinearLayout errorView;
    private FrameLayout root;

    /**
     * Builds the whole view tree before configureWebView, so the clients can reach progress and
     * errorView. It loads HOME when there is no saved bundle or restoreState returns null;
     * otherwise the restored history stays as it was.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this); root.setBackgroundColor(GREEN);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        setContentView(root); applyInsets(content);
        content.addView(toolbar(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
        progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setContentDescription("\u0635\u0641\u062d\u06c1 \u06a9\u06be\u0644 \u0631\u06c1\u0627 \u06c1\u06d2");
        content.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT,dp(3)));
        FrameLayout pages = new FrameLayout(this); pages.setBackgroundColor(PAPER);
        site = new WebView(this); site.setBackgroundColor(PAPER);
        pages.addView(site, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        errorView = offlinePanel();
        // Added after the WebView so it draws on top of it; it starts GONE and covers the page
        // only when a main-frame error shows it.
        pages.addView(errorView, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Height 0 with weight 1 makes the page area take whatever height the toolbar, progress
        // bar and bottom bar leave.
        content.addView(pages, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        content.addView(bottomNav(),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        configureWebView();
        // On API 33+ the system back gesture reaches back() through the dispatcher; older versions
        // reach it through onBackPressed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back);
        if(saved == null || site.restoreState(saved) == null) navigate(HOME);
    }

    private void applyInsets(LinearLayout content){
        // Drawing edge to edge on API 30+ means the content must be padded for the bars by hand,
        // which the listener below does.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((v,insets) -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Bottom padding takes the larger of the bar and keyboard insets, e.g. a 48px bar
                // and an 800px keyboard give 800, so the bottom nav sits above the keyboard.
                content.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,ime.bottom));
                return insets;
            }
            //noinspection deprecation
            content.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            // Passing 0 as the value with both light flags as the mask clears them, so status and
            // navigation bar icons use the non-light appearance.
            if(c != null) c.setSystemBarsAppearance(
                0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }

    private LinearLayout toolbar(){
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12),0,dp(10),0); bar.setBackgroundColor(GREEN);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.academy_logo);
        // The logo is marked unimportant for accessibility, which leaves the title as the spoken
        // label of the toolbar.
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); bar.addView(logo,new LinearLayout.LayoutParams(dp(38),dp(38)));
        TextView title = new TextView(this); title.setText(APP_NAME); title.setTextSize(19);
        title.setTextColor(Color.WHITE); title.setPaddingRelative(dp(9),0,0,0); title.setSingleLine(true);
        bar.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); return bar;
    }

    private LinearLayout bottomNav(){
        // Holds three equal-width buttons (width 0, weight 1 each): home, the FATAWA page and
        // sharing the current page.
        LinearLayout nav = new LinearLayout(this); nav.setBackgroundColor(PAPER); nav.setPadding(dp(3),dp(3),dp(3),dp(3));
        navButton(nav,"\u0635\u0641\u062d\u06c2 \u0627\u0648\u0644",()->navigate(HOME)); navButton(nav,"\u0641\u062a\u0627\u0648\u06cc\u0670",()->navigate(FATAWA));
        navButton(nav,"\u0634\u06cc\u0626\u0631",this::sharePage); return nav;
    }
    private void navButton(LinearLayout nav,String text,Runnable action){ nav.addView(button(text,GREEN,action),new LinearLayout.LayoutParams(0,dp(52),1)); }
    private Button button(String text,int color,Runnable action){
        Button b = new Button(this,null,android.R.attr.borderlessButtonStyle); b.setText(text); b.setTextColor(color);
        // setMinWidth(0) and the narrow padding let the three labels fit side by side.
        b.setTextSize(14); b.setAllCaps(false); b.setMinWidth(0); b.setPadding(dp(2),0,dp(2),0); b.setOnClickListener(v->action.run()); return b;
    }

    private LinearLayout offlinePanel(){
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(18),dp(18),dp(18),dp(18)); panel.setBackgroundColor(PAPER); panel.setVisibility(View.GONE);
        TextView text = new TextView(this); text.setText("\u0635\u0641\u062d\u06c1 \u06a9\u06be\u0644 \u0646\u06c1\u06cc\u06ba \u0633\u06a9\u0627\u06d4 \u0627\u0646\u0679\u0631\u0646\u06cc\u0679 \u06a9\u0646\u06a9\u0634\u0646 \u062f\u06cc\u06a9\u06be \u06a9\u0631 \u062f\u0648\u0628\u0627\u0631\u06c1 \u06a9\u0648\u0634\u0634 \u06a9\u06cc\u062c\u06cc\u06d2\u06d4");
        text.setTextColor(GREEN); text.setTextSize(18); text.setGravity(Gravity.CENTER); panel.addView(text);
        // Retry reloads currentPage(), which falls back to HOME when the WebView has no URL or is
        // on another host.
        panel.addView(button("\u062f\u0648\u0628\u0627\u0631\u06c1 \u06a9\u0648\u0634\u0634 \u06a9\u06cc\u062c\u06cc\u06d2",GREEN,()->navigate(currentPage())),new LinearLayout.LayoutParams(WRAP_CONTENT,dp(52)));
        return panel;
    }

    private void configureWebView(){
        WebSettings s = site.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets target=_blank links and window.open reach onCreateWindow below instead of being
        // loaded in the current page.
        s.setSupportMultipleWindows(true);
        site.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                // Only main-frame requests are checked; true stops the load because intercept
                // already handled it elsewhere, false lets it load here.
                return request.isForMainFrame() && intercept(request.getUrl());
            }
            // Hiding the panel at each page start clears it once a retry succeeds.
            @Override public void onPageStarted(WebView view,String url,Bitmap icon){ errorView.setVisibility(View.GONE); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
                if(request.isForMainFrame()) errorView.setVisibility(View.VISIBLE);
            }
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){
                // Only 5xx responses on the main frame show the panel; a 4xx page is rendered as
                // the server sent it.
                if(request.isForMainFrame() && response.getStatusCode()>=500) errorView.setVisibility(View.VISIBLE);
            }
        });
        site.setWebChromeClient(new WebChromeClient(){
            // INVISIBLE rather than GONE keeps the bar's 3dp row, so the page does not shift when
            // loading ends.
            @Override public void onProgressChanged(WebView view,int value){ progress.setProgress(value); progress.setVisibility(value == 100 ? View.INVISIBLE : View.VISIBLE); }
            @Override public boolean onCreateWindow(WebView parent,boolean dialog,boolean gesture,Message result){
                // Pop-ups not started by a user gesture are refused.
                if(!gesture) return false;
                // This helper is never attached to the layout. It only catches the new window's
                // first URL, which intercept handles or navigate loads in the main WebView. It is
                // then destroyed on a later loop pass rather than inside its own callback.
                WebView helper = new WebView(MainActivity.this);
                helper.setWebViewClient(new WebViewClient(){
                    @Override public boolean shouldOverrideUrlLoading(WebView ignored,WebResourceRequest request){
                        Uri uri = request.getUrl();
                        if(!intercept(uri)) navigate(uri.toString());
                        site.post(helper::destroy); return true;
                    }
                });
                ((WebView.WebViewTransport)result.obj).setWebView(helper); result.sendToTarget(); return true;
            }
        });
        site.setDownloadListener((url,agent,disposition,mime,length) -> {
            // Only academy-host URLs whose path ends in .pdf go to DownloadManager; everything
            // else goes to openExternal, which drops disallowed schemes silently.
            Uri uri = Uri.parse(url); if(isAcademyPage(uri) && isPdf(uri)) downloadPdf(uri); else openExternal(uri);
        });
    }

    private boolean intercept(Uri uri){
        if(!isAcademyPage(uri)){ openExternal(uri); return true; }
        String path = uri.getPath();
        // "/admin" is matched exactly or with a trailing slash, so a path like /administration
        // still loads in the WebView.
        if(path != null && (path.equals("/admin") || path.startsWith("/admin/") || path.startsWith("/signin-with-chatgpt"))){ openExternal(uri); return true; }
        if(isPdf(uri)){
            new AlertDialog.Builder(this).setTitle("\u0641\u062a\u0648\u06d2 \u06a9\u06cc \u067e\u06cc \u0688\u06cc \u0627\u06cc\u0641")
                .setItems(new String[]{"\u067e\u06cc \u0688\u06cc \u0627\u06cc\u0641 \u06a9\u06be\u0648\u0644\u06cc\u06d2","\u067e\u06cc \u0688\u06cc \u0627\u06cc\u0641 \u0688\u0627\u0624\u0646 \u0644\u0648\u0688 \u06a9\u06cc\u062c\u06cc\u06d2"},
                (dialog,which) -> { if(which == 0) openExternal(uri); else downloadPdf(uri); }).show();
            // Returns at once; the choice is acted on later in the dialog callback, where item 0
            // opens the file externally and any other item downloads it.
            return true;
        }
        return false;
    }

    private boolean isAcademyPage(Uri u){
        return "https".equalsIgnoreCase(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443);
    }
    /**
     * Checks only the path, so a query such as ?f=a.pdf does not count.
     */
    private boolean isPdf(Uri u){ return u.getPath() != null && u.getPath().toLowerCase(Locale.ROOT).endsWith(".pdf"); }
    private void openExternal(Uri uri){
        String scheme = uri.getScheme();
        // Schemes outside the four allowed ones are dropped without feedback; an allowed scheme
        // with no app to handle it shows a toast instead.
        if(!("https".equalsIgnoreCase(scheme)||"mailto".equalsIgnoreCase(scheme)||"tel".equalsIgnoreCase(scheme)||"whatsapp".equalsIgnoreCase(scheme))) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW,uri)); }
        catch(ActivityNotFoundException ignored){ toast("\u0627\u0633 \u0644\u0646\u06a9 \u06a9\u06d2 \u0644\u06cc\u06d2 \u0645\u0648\u0632\u0648\u06ba \u0627\u06cc\u067e \u0646\u06c1\u06cc\u06ba \u0645\u0644\u06cc\u06d4"); }
    }

    private void downloadPdf(Uri uri){
        // Below API 29 the PDF is opened externally instead of downloaded.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){ openExternal(uri); return; }
        // The last path segment is kept only if it consists of ASCII letters, digits, dots,
        // underscores or hyphens and ends in lower-case .pdf; otherwise a fixed name is used. The
        // millisecond prefix added below keeps repeated downloads of a.pdf from sharing one file
        // name.
        String name = uri.getLastPathSegment(); name = name != null && name.matches("[A-Za-z0-9._-]+\\.pdf") ? name : "academy-fatwa.pdf";
        // Any runtime failure while building or enqueuing the request falls back to opening the
        // link externally.
        try{
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(name).setMimeType("application/pdf").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,System.currentTimeMillis()+"-"+name);
            getSystemService(DownloadManager.class).enqueue(request); toast("\u067e\u06cc \u0688\u06cc \u0627\u06cc\u0641 \u0688\u0627\u0624\u0646 \u0644\u0648\u0688 \u0634\u0631\u0648\u0639 \u06c1\u0648\u06af\u06cc\u0627\u06d4");
        }catch(RuntimeException ignored){ openExternal(uri); }
    }

    /**
     * Silently ignores URLs off the academy host; the buttons, pop-ups, retry and onCreate all
     * load pages through here.
     */
    private void navigate(String url){
        Uri uri = Uri.parse(url); if(!isAcademyPage(uri)) return;
        errorView.setVisibility(View.GONE); site.loadUrl(url);
    }
    private String currentPage(){
        String url = site.getUrl(); return url != null && isAcademyPage(Uri.parse(url)) ? url : HOME;
    }
    private void sharePage(){
        // Shares currentPage(), so an empty or foreign URL is replaced by HOME.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,currentPage());
        startActivity(Intent.createChooser(send,"\u0635\u0641\u062d\u06c1 \u0634\u06cc\u0626\u0631 \u06a9\u06cc\u062c\u06cc\u06d2"));
    }
    /**
     * When no WebView history is left, back closes the activity.
     */
    private void back(){ if(site.canGoBack()) site.goBack(); else finish(); }
    @Override public void onBackPressed(){ back(); }
    /**
     * The WebView writes its state before super, so the bundle later passed to onCreate holds the
     * history that restoreState reads.
     */
    @Override protected void onSaveInstanceState(Bundle state){ site.saveState(state); super.onSaveInstanceState(state); }
    @Override protected void onDestroy(){ site.destroy(); super.onDestroy(); }
    /**
     * Converts dp to pixels, rounded to the nearest pixel, e.g. 58 dp at density 2.75 gives 159.5,
     * which rounds to 160.
     */
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String text){ Toast.makeText(this,text,Toast.LENGTH_SHORT).show(); }
}
