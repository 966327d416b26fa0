/*
 * Drives MainActivity under Robolectric and checks its WebView wiring by calling the shadow
 * WebView's clients directly: URL routing, pop-up windows whose product links become fragments,
 * back-button order, file chooser results, and location and page permissions. Each test gets a
 * fresh activity from start(), which also captures the main WebView and its WebChromeClient. The
 * helpers openWindow and openProduct fake the engine's window creation and a product link click.
 * The tests that use openProduct rely on fragments being tagged "fragment-tag-" plus a counter
 * starting at zero.
 */
package com.example.amoosabzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shop origin the activity is expected to load first. Tests build page URLs by appending
     * paths, and the permission tests treat it, with or without ":443", as the one allowed origin.
     */
    static final String HOME = "https://m.vendor.example";
    /**
     * A payment-host URL, which the routing test expects to leave the WebView as an ACTION_VIEW
     * intent.
     */
    static final String PAYMENT = "https://payment.vendor.example/Payment/RedirectToBank/42";

    MainActivity activity;
    WebView webView;
    WebChromeClient chrome;

    @Before
    public void start() {
        // setup() runs create, start, resume and makes the activity visible, so the WebView exists
        // and its first load has happened before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // Tests invoke this client's callbacks themselves, taking the place of the web engine.
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void startLoadsTheShopWithItsSettings() {
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        // The cast is needed because WebSettings has a setter for geolocation but no getter, and
        // Robolectric's fake settings record the value.
        assertTrue(((org.robolectric.fakes.RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
    }

    @Test
    public void paymentLinksOpenOutsideAndOtherLinksLoadInPlace() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Both overloads of shouldOverrideUrlLoading, the String one and the WebResourceRequest
        // one, are checked, because the engine may call either depending on API level.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAYMENT));
        assertView(PAYMENT, shadow.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(PAYMENT)));
        assertView(PAYMENT, shadow.getNextStartedActivity());
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "/cart"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "/cart")));
        // The two payment intents were already taken off the queue, so a null here proves neither
        // cart link started anything.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void productLinksInANewWindowOpenProductFragments() {
        WebView window = openWindow();
        // The new window is expected to be added as a child of the main WebView, not of the
        // activity layout.
        assertSame(webView, window.getParent());
        WebViewClient client = shadowOf(window).getWebViewClient();
        // Links in the pop-up that are not product links return false, so they load in that
        // window.
        assertFalse(client.shouldOverrideUrlLoading(window, HOME + "/about"));
        // Two product links from the same window give two fragments, tagged fragment-tag-0 and
        // fragment-tag-1, each showing its own product URL.
        assertEquals(HOME + "/products/1", openProduct(window, 1).webView.getUrl());
        assertEquals(HOME + "/products/2", openProduct(window, 2).webView.getUrl());
    }

    @Test
    public void backWalksTheProductThenTheMainHistoryThenFinishes() {
        ProductDetailFragment fragment = openProduct(openWindow(), 1);
        // Robolectric's WebView keeps a history only of the pages pushed to it.
        shadowOf(fragment.webView).pushEntryToHistory(HOME + "/products/1");
        shadowOf(fragment.webView).pushEntryToHistory(HOME + "/products/1/reviews");
        // The main WebView also gets two entries, so it can go back exactly once before nothing is
        // left.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "/cart");

        // First back: the fragment's WebView still has history, so it goes from the reviews page
        // to the product page.
        activity.onBackPressed();
        assertEquals(HOME + "/products/1", fragment.webView.getOriginalUrl());
        // Second back: the fragment has no history left, so it is popped. The idle lets the
        // fragment manager run its pending pop before the count is checked.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(fragment.isAdded());
        // Third back reaches the main WebView's own history, going from the cart to HOME.
        activity.onBackPressed();
        assertEquals(HOME, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
        // Fourth back: no history is left anywhere, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultsReachThePage() {
        List<Uri[]> received = new ArrayList<>();
        // Three result shapes are fed in: one data URI, an ACTION_SEND_MULTIPLE intent carrying an
        // EXTRA_STREAM list, and a ClipData with two items. The last two are both expected to give
        // the two URIs in order.
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        Intent single = new Intent().setData(one);
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two)));
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);

        // Returning true tells the WebView that the callback will be answered later.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The test expects request code 12 to be the one the activity's result handling matches
        // for files.
        assertEquals(12, chooser.requestCode);
        // The started intent is a chooser that wraps the actual GET_CONTENT intent under
        // EXTRA_INTENT.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, single);
        chrome.onShowFileChooser(webView, received::add, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, multiple);
        chrome.onShowFileChooser(webView, received::add, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        chrome.onShowFileChooser(webView, received::add, null);
        // A cancelled result must still answer the callback, with null, which WebChromeClient
        // treats as a cancelled file request.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, received.size());
        assertEquals(Arrays.asList(one), Arrays.asList(received.get(0)));
        assertEquals(Arrays.asList(one, two), Arrays.asList(received.get(1)));
        assertEquals(Arrays.asList(one, two), Arrays.asList(received.get(2)));
        assertNull(received.get(3));
    }

    @Test
    public void locationIsAllowedForTheAppOriginOnly() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Map<String, Boolean> allowed = new HashMap<>();
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> allowed.put(origin, allow);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted and GPS on, the origin is allowed without a permission request
        // or a settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        chrome.onGeolocationPermissionsShowPrompt(HOME + ":443", answer);
        assertTrue(allowed.get(HOME + ":443"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With permission denied and GPS off, the app origin is still allowed. The activity is
        // also expected to request the permission with code 10 and open the location settings
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        chrome.onGeolocationPermissionsShowPrompt(HOME, answer);
        assertTrue(allowed.get(HOME));
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Any other origin is refused, and so is a null origin.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", answer);
        assertFalse(allowed.get("https://other.example"));
        chrome.onGeolocationPermissionsShowPrompt(null, answer);
        assertFalse(allowed.get(null));
    }

    @Test
    public void pagePermissionsAreGrantedToTheAppOriginOnly() {
        List<String> answers = new ArrayList<>();
        // The second and third origins differ from HOME only by scheme or by a longer host, so
        // only an exact origin match gets the grant.
        for (String origin : new String[]{HOME, "http://m.vendor.example", "https://m.vendor.example.other"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                // grant records the resources it is handed, which shows the request's own
                // resources are passed through unchanged.
                public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
                public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny"), answers);
    }

    WebView openWindow() {
        // WebChromeClient.onCreateWindow expects message.obj to be a WebViewTransport. The
        // main-looper handler gives the message a target, so the client's sendToTarget has
        // somewhere to go.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        // The arguments mean not a dialog and a user gesture. Returning true says the client took
        // the new window.
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    ProductDetailFragment openProduct(WebView window, int number) {
        String url = HOME + "/products/" + number;
        // A product link must be overridden, returning true, because it opens a fragment instead
        // of loading in the window. Idling runs the fragment transaction so findFragmentByTag can
        // see the fragment.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url));
        shadowOf(Looper.getMainLooper()).idle();
        // The tag index is number minus one, so this lookup only holds when products are opened as
        // 1, 2, and so on in a fresh activity.
        return (ProductDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment-tag-" + (number - 1));
    }

    static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    static WebResourceRequest request(String url) {
        // The other methods return fixed values describing a main-frame GET with a user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
