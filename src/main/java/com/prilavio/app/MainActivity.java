package com.prilavio.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {

  private WebView webView;
  private SwipeRefreshLayout swipe;
  private ProgressBar progress;

  // Whether the page last reported (via the JS bridge) that it is scrolled
  // to the very top. A page is only "at the top" if it says so.
  private volatile boolean pageAtTop = true;

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    webView = findViewById(R.id.webview);
    swipe = findViewById(R.id.swipe);
    progress = findViewById(R.id.progress);

    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setLoadWithOverviewMode(true);
    ws.setUseWideViewPort(true);
    ws.setMediaPlaybackRequiresUserGesture(false);
    ws.setAllowFileAccess(false);

    // Append an app marker to the user agent.
    ws.setUserAgentString(ws.getUserAgentString() + " PrilavioApp/1.0");

    // JS -> native bridge: the page tells us its real scroll position so the
    // native pull-to-refresh never fights an in-page gesture.
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void onScroll(int y) {
        // The value comes from the injected script already truncated to an integer. A position of
        // up to 2 px still counts as the top, so a slight overscroll does not block refresh.
        pageAtTop = y <= 2;
      }
    }, "SmonNative");

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Keep navigation to the site's own domain inside the WebView;
        // any other destination is blocked.
        String host = request.getUrl().getHost();
        // Returning true cancels the load. URLs with no host are blocked too. The leading dot
        // means only real subdomains match, so a host like "notwebapp.example" is rejected.
        if (host == null || !(host.equals("webapp.example") || host.endsWith(".webapp.example"))) {
          return true;
        }
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.setVisibility(View.VISIBLE);
        pageAtTop = true; // fail open: never block native refresh while loading
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        // Also ends the spinner after the location.reload() fallback finishes.
        swipe.setRefreshing(false);
        injectScrollGuard(view);
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progress.setProgress(newProgress);
        // Progress reaches 100 on completion, so the bar hides even if onPageFinished is late.
        progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }
    });

    // --- Brand-matched orange spinner ---
    swipe.setColorSchemeResources(R.color.wb_orange);

    // The system pull-to-refresh must ONLY start when we are at the very top
    // of the page. Two signals must agree: the page's own reported position
    // (SmonNative bridge) and the root WebView's reported scrollY.
    swipe.setOnChildScrollUpCallback((parent, child) -> {
      // Page says it's scrolled down -> it owns the gesture -> report "can
      // scroll up" so we do NOT start a native refresh.
      if (!pageAtTop) return true;
      // Otherwise defer to the WebView's real scroll state.
      return webView.canScrollVertically(-1);
    });

    swipe.setOnRefreshListener(() -> {
      // Belt and suspenders: only act if truly at top, else just stop spinning.
      if (!pageAtTop || webView.canScrollVertically(-1)) {
        swipe.setRefreshing(false);
        return;
      }
      // Prefer the page's own refresh hook; fall back to a full reload.
      String js = "(function(){try{"
        + "if(window.__smonRefresh){window.__smonRefresh();return 'ok';}"
        + "location.reload();return 'reload';"   // fallback when no hook exists
        + "}catch(e){location.reload();return 'err';}})();";
      // The script's result string is ignored. The spinner stops 700 ms after the script returns,
      // whichever branch ran.
      webView.evaluateJavascript(js, value -> {
        // Stop the native spinner after a short delay.
        swipe.postDelayed(() -> swipe.setRefreshing(false), 700);
      });
    });

    // --- Back button navigates WebView history before closing the app ---
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          // Disable this callback before re-dispatching; otherwise the dispatcher would call it
          // again and loop instead of running the default back action.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
        }
      }
    });

    // Clear cached content and history before loading the page.
    webView.clearCache(true);
    // With history cleared, the first page has nothing to go back to, so Back leaves the app from
    // there.
    webView.clearHistory();

    // app=1 tells the website it's inside the app; t busts caches.
    webView.loadUrl(getString(R.string.site_url) + "?app=1&t=" + System.currentTimeMillis());
  }

  /** Injects (once per page) the page->native scroll bridge so native
   *  pull-to-refresh never hijacks an in-page scroll gesture. */
  private void injectScrollGuard(WebView view) {
    // The window flag makes repeat injection a no-op, because onPageFinished can run more than
    // once for one document. tell() runs once immediately, so native state matches the current
    // position before any scroll. Passive listeners never delay in-page scrolling.
    String js = "(function(){"
      + "if(window.__smonScrollGuard)return;window.__smonScrollGuard=1;"
      + "function tell(){try{var y=window.scrollY||document.documentElement.scrollTop||document.body.scrollTop||0;"
      + "if(window.SmonNative&&SmonNative.onScroll)SmonNative.onScroll(y|0);}catch(e){}}"
      + "window.addEventListener('scroll',tell,{passive:true});"
      + "document.addEventListener('touchend',tell,{passive:true});"
      + "tell();})();";
    view.evaluateJavascript(js, null);
  }

  @Override
  protected void onDestroy() {
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }
}
