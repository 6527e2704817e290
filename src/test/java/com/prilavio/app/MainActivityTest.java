/*
 * Robolectric tests launch MainActivity from a launcher intent and drive its WebView by calling
 * the captured WebViewClient, WebChromeClient, JavaScript bridge and refresh listener directly,
 * instead of running a real browser engine. Before each test, the activity is built through setup
 * and the WebView, its shadow, the swipe layout and the progress bar are cached. Assertions then
 * read what the shadow recorded: loaded URLs, evaluated scripts, goBack counts and destroy calls.
 * Scroll positions reach the activity only through the bridge object, so tests that depend on them
 * call scrollTo first.
 */
package com.prilavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Each job of MainActivity, started from the launcher intent; the tests play the WebView engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView engine;
  private SwipeRefreshLayout swipe;
  private ProgressBar progress;

  @Before
  public void launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.prilavio.app");
    // setup runs the lifecycle through resume, so the activity's first load has already happened
    // before any test reads the shadow.
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
    web = activity.findViewById(R.id.webview);
    engine = shadowOf(web);
    swipe = activity.findViewById(R.id.swipe);
    progress = activity.findViewById(R.id.progress);
  }

  @Test
  public void launchLoadsSiteAfterClearingAndCloseDestroysWebView() {
    assertTrue(engine.wasClearCacheCalled());
    assertTrue(engine.wasClearHistoryCalled());
    String url = engine.getLastLoadedUrl();
    assertTrue(url, url.matches("https://webapp\\.example/\\?app=1&t=\\d+"));
    System.out.println("MainActivity loaded " + url);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" PrilavioApp/1.0"));

    // The lifecycle is walked in order so destroy comes last; the assertion shows the activity
    // destroys its WebView then.
    controller.pause().stop().destroy();
    assertTrue(engine.wasDestroyCalled());
  }

  @Test
  public void navigationStaysOnSiteAndItsSubdomains() {
    WebViewClient client = engine.getWebViewClient();
    // Returning false lets the WebView load the page itself, and true keeps it out.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://webapp.example/shop")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.webapp.example/")));
    // This host ends with the site name but is still rejected, so the rule is not a plain suffix
    // match.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://notwebapp.example/")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/webapp.example")));
    // A non-web scheme is rejected even though the address names the site.
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:help@webapp.example")));
  }

  @Test
  public void progressBarFollowsLoadingAndFinishInjectsScrollGuard() {
    WebViewClient client = engine.getWebViewClient();
    // Refreshing is switched on first so that onPageFinished can be shown to turn it off.
    swipe.setRefreshing(true);
    client.onPageStarted(web, "https://webapp.example/", null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    engine.getWebChromeClient().onProgressChanged(web, 40);
    assertEquals(40, progress.getProgress());
    assertEquals(View.VISIBLE, progress.getVisibility());
    engine.getWebChromeClient().onProgressChanged(web, 100);
    // Reaching 100 hides the bar without waiting for onPageFinished.
    assertEquals(View.GONE, progress.getVisibility());

    client.onPageStarted(web, "https://webapp.example/", null);
    client.onPageFinished(web, "https://webapp.example/");
    assertEquals(View.GONE, progress.getVisibility());
    assertFalse(swipe.isRefreshing());
    assertTrue(engine.getLastEvaluatedJavascript().contains("SmonNative.onScroll("));
  }

  @Test
  public void scrollBridgeDecidesWhetherPullMayStart() throws Exception {
    // A reported position of 2 still counts as the top and lets a pull start, while 3 blocks it.
    scrollTo(2);
    assertFalse(swipe.canChildScrollUp());
    scrollTo(3);
    assertTrue(swipe.canChildScrollUp());
    // Starting a new page resets the stored position, so the previous page's scroll no longer
    // blocks a pull.
    engine.getWebViewClient().onPageStarted(web, "https://webapp.example/next", null);
    assertFalse(swipe.canChildScrollUp());
  }

  @Test
  public void pullToRefreshRunsPageHookOnlyAtTop() throws Exception {
    SwipeRefreshLayout.OnRefreshListener listener = refreshListener();
    scrollTo(50);
    swipe.setRefreshing(true);
    listener.onRefresh();
    assertFalse(swipe.isRefreshing());
    // Away from the top, onRefresh only stops the spinner, and no script is evaluated at all.
    assertNull(engine.getLastEvaluatedJavascript());

    scrollTo(0);
    swipe.setRefreshing(true);
    listener.onRefresh();
    assertTrue(engine.getLastEvaluatedJavascript().contains("window.__smonRefresh()"));
    engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    // The spinner stays on at 699 ms and stops one millisecond later, which pins the delay after
    // the page hook answers at 700 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
    assertTrue(swipe.isRefreshing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertFalse(swipe.isRefreshing());
  }

  @Test
  public void backGoesThroughHistoryThenLeaves() {
    engine.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, engine.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    engine.setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // The count stays at 1, so without history the press finishes the activity instead of going
    // back.
    assertEquals(1, engine.getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  /** What the injected script does: report the page's scroll position through the bridge. */
  private void scrollTo(int y) throws Exception {
    Object bridge = engine.getJavascriptInterface("SmonNative");
    // The bridge is known here only as an Object, so its onScroll method is found and called by
    // reflection.
    bridge.getClass().getMethod("onScroll", int.class).invoke(bridge, y);
  }

  private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
    // The private mListener field yields the listener the activity registered, so a refresh can be
    // fired without a touch gesture.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
  }

  private static WebResourceRequest request(String url) {
    // Every method of the proxy answers with the same parsed Uri, so only getUrl gives a
    // meaningful value.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }
}
