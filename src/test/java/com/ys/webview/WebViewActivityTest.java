/*
 * Runs the in-game web page end to end. UtilApi.openWebView starts WebViewActivity from a game
 * activity, and the test builds the page from the intent it captured. It then acts as the page,
 * posting JSON messages through the "Android" JavaScript interface, and as the game, through
 * UtilApi.callWebView. Answers to the page come back as evaluated javascript calls carrying the
 * message's callback tag. Messages the page does not handle itself, and the close event, reach the
 * game's WebViewMsgCallback, which records them in the fields shared by each test.
 */
package com.ys.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.pridevel.azurlane.R;
import com.pridevel.azurlane.base.BaseUnityActivity;
import com.ys.util.impl.UtilApi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The in-game web page, opened and answered as the game and the page would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Base64 data posted with the image actions; getImage must store exactly its decoded bytes.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    final List<String> msgs = new ArrayList<>();
    final List<Uri[]> chosen = new ArrayList<>();
    int closed;
    Activity game;
    ActivityController<WebViewActivity> page;

    @Before
    public void game() {
        // FileProvider keeps its roots across tests; each test has its own folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // UtilApi needs the game activity before openWebView, because the page is started from
        // that activity and is then read back from its shadow.
        game = Robolectric.buildActivity(BaseUnityActivity.class).setup().get();
        UtilApi.getInstance().setActivity(game);
        UtilApi.getInstance().setWebViewMsgCallback(new WebViewMsgCallback() {
            public void receiveWebViewMsg(String jsonStr) { msgs.add(jsonStr); }
            public void webViewClose() { closed++; }
        });
    }

    /**
     * Orientation 0 asks for landscape and 1 for portrait. Both this helper and the ones after it
     * work through the page field.
     */
    WebViewActivity open(boolean closeBtn, int orientation) {
        UtilApi.getInstance().openWebView("https://example.com/p", closeBtn, orientation);
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        return page.get();
    }

    ShadowWebView web() {
        return shadowOf((WebView) page.get().findViewById(R.id.myWeb));
    }

    /**
     * The JSON is built by plain concatenation, so data must hold no quote or backslash. The fixed
     * tag "t1" is the one the answers echo.
     */
    void post(String action, String data) {
        ((WebViewActivity.AndroidtoJs) web().getJavascriptInterface("Android")).postMessage(
                "{\"action\":\"" + action + "\",\"callbackTag\":\"t1\",\"data\":\"" + data + "\"}");
    }

    /**
     * Image actions answer later, off the main thread. The loop sleeps 10 ms and runs the main
     * looper up to 1000 times, about ten seconds. It returns null if no answer has come by then.
     */
    String js() throws InterruptedException {
        for (int i = 0; i < 1000 && web().getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web().getLastEvaluatedJavascript();
    }

    int shown(int id) {
        return page.get().findViewById(id).getVisibility();
    }

    @Test
    public void opensThePageWithCloseButtonInLandscape() {
        WebViewActivity a = open(true, 0);
        assertEquals("https://example.com/p", web().getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, shown(R.id.imgClose));
        a.findViewById(R.id.imgClose).performClick();
        assertTrue(a.isFinishing());
        // The close counter only rises once the page is destroyed, not when it starts finishing.
        page.destroy();
        assertEquals(1, closed);
    }

    @Test
    public void portraitWithoutCloseButtonAndNoPageWithoutUrl() {
        WebViewActivity a = open(false, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.GONE, shown(R.id.imgClose));
        // An empty URL starts no activity at all.
        UtilApi.getInstance().openWebView("", true, 0);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void pageAsksToClose() {
        open(true, 0);
        post("webview:close", "");
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void getImageSavesToAlbumAndAnswers() throws Exception {
        ShadowContentResolver album = shadowOf(open(true, 0).getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // the device's MediaStore, in memory: the first insert gets row 1
        album.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), saved);
        post("webview:getImage", PNG);
        assertEquals("javascript:callByWebview(\"t1\",{\"result\":\"success\"})", js());
        // The stored bytes must equal the Base64-decoded data, unchanged.
        assertArrayEquals(Base64.decode(PNG, 0), saved.toByteArray());
    }

    @Test
    public void getImageBelowAndroid10WithoutStoragePermissionAnswersFailure() throws Exception {
        open(true, 0);
        // At API 28, below Android 10, saving to the album needs the storage permission. So the
        // page asks for it first and answers only once the permission result arrives.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        post("webview:getImage", PNG);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page.get()).getLastRequestedPermission().requestedPermissions[0]);
        // If the permission is denied, the pending getImage is answered with failure.
        page.get().onRequestPermissionsResult(400, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:callByWebview(\"t1\",{\"result\":\"failure\"})", js());
    }

    @Test
    public void jumpOutOpensTheUrlOutside() {
        open(true, 0);
        post("webview:jumpOut", "https://example.com/out");
        Intent i = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/out", i.getDataString());
    }

    @Test
    public void shareImgSharesThroughTheProvider() throws Exception {
        open(true, 0);
        post("webview:shareImg", PNG);
        assertEquals("javascript:callByWebview(\"t1\",{\"result\":\"success\"})", js());
        // The page starts a chooser, and the real ACTION_SEND intent is inside it as EXTRA_INTENT.
        Intent send = shadowOf(page.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pridevel.azurlane.toolsprovider", uri.getAuthority());
        // With no projection, FileProvider returns the display name and the size. Column 1 is the
        // size, so a value above 0 means the shared file has content.
        try (Cursor c = page.get().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst() && c.getLong(1) > 0); // the provider finds the written picture
        }
    }

    @Test
    public void shareImgOfNoPictureAnswersFailure() throws Exception {
        open(true, 0);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture, no bitmap
        // These bytes do not decode to a bitmap, so shareImg answers failure.
        post("webview:shareImg", "aGVsbG8=");
        assertEquals("javascript:callByWebview(\"t1\",{\"result\":\"failure\"})", js());
    }

    @Test
    public void otherActionsReachTheGameAndTheGameCallsThePage() {
        open(true, 0);
        post("game:share", "x");
        // An action the page does not handle is passed to the game as the same JSON string.
        assertEquals("{\"action\":\"game:share\",\"callbackTag\":\"t1\",\"data\":\"x\"}", msgs.get(0));
        // callWebView quotes the tag but inserts the JSON argument raw, and it posts the call to
        // the main looper, which is why the looper is idled.
        UtilApi.getInstance().callWebView("onGame", "t2", "{\"a\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onGame(\"t2\",{\"a\":1})", web().getLastEvaluatedJavascript());
    }

    @Test
    public void fullScreenVideoShowsAndHides() {
        open(true, 0);
        View video = new View(page.get());
        boolean[] hidden = {false};
        // Showing a custom view puts it into mLayout and makes mLayout visible. Hiding it makes
        // mLayout gone and runs the callback that came with the view.
        web().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, shown(R.id.mLayout));
        assertSame(page.get().findViewById(R.id.mLayout), video.getParent());
        web().getWebChromeClient().onHideCustomView();
        assertEquals(View.GONE, shown(R.id.mLayout));
        assertTrue(hidden[0]);
    }

    /**
     * Each call appends exactly one result to chosen, so the first chooser's answer is at index 0
     * and the second's at index 1.
     */
    void choose() {
        web().getWebChromeClient().onShowFileChooser(null, chosen::add, null);
        assertEquals(View.VISIBLE, shown(R.id.layChoose));
    }

    @Test
    public void fileChooserAlbumAndCancel() {
        WebViewActivity a = open(true, 0);
        choose();
        a.findViewById(R.id.tvCancel).performClick();
        assertEquals(View.GONE, shown(R.id.layChoose));
        // Cancel answers the chooser with null.
        assertNull(chosen.get(0));
        choose();
        a.findViewById(R.id.tvAlbum).performClick();
        Uri pic = Uri.parse("content://media/external/images/media/7");
        // An album pick answers with the URI that the picker returned.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
        assertEquals(pic, chosen.get(1)[0]);
    }

    @Test
    public void fileChooserCameraBehindItsPermission() {
        WebViewActivity a = open(true, 0);
        choose();
        a.findViewById(R.id.tvCamera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // If the camera permission is denied under request code 300, the chooser is answered with
        // null.
        a.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(chosen.get(0));
        choose();
        // Once the permission is granted, the click goes straight to the capture intent. Its
        // output URI comes from the app's FileProvider, and a result with no data answers with
        // that same URI.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.tvCamera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pridevel.azurlane.toolsprovider", out.getAuthority());
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(out, chosen.get(1)[0]);
    }
}
