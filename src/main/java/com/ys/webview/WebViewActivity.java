/*
 * Hosts a web page in a WebView opened through startWebViewActivity, whose extras carry the URL, a
 * close-button flag and an orientation. The page reaches native code through the "Android"
 * JavaScript object: postMessage closes the screen, saves or shares base64 images, opens external
 * links, or forwards any other message to the WebViewMsgCallback held by WebViewListenerUtils.
 * Results go back to the page by calling its callByWebview function with the most recent
 * callbackTag. File inputs on the page open the album/camera panel, and the pending uploadCallback
 * is later answered from onActivityResult or cleared with null.
 */
package com.ys.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.ys.util.impl.PhotoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity implements View.OnClickListener {
    /**
     * Overlay container for full-screen custom views such as video; it is made visible only while
     * mCustomView is set.
     */
    private FrameLayout mLayout;
    private WebView mWebView;
    private ImageView imgClose;
    private LinearLayout layChoose;
    private TextView tvAlbum;
    private TextView tvCamera;
    private TextView tvCancel;

    /**
     * Ids are resolved by name at runtime and kept so onClick can compare a clicked view's id
     * against them.
     */
    private int imgCloseId;
    private int tvAlbumId;
    private int tvCameraId;
    private int tvCancelId;

    /**
     * The view the page asked to show full screen and its callback, held from onShowCustomView
     * until onHideCustomView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private String url;

    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_BTN = "KEY_BTN";
    public static final String KEY_ORIENTATION = "KEY_ORIENTATION";

    private boolean isNeedCloseBtn;

    /**
     * Request codes link each startActivityForResult or requestPermissions call to the branch that
     * handles its answer.
     */
    private final int CODE_CAMERA = 100;
    private final int CODE_ALBUM = 200;
    private final int CODE_PERMISSION_CAMERA = 300;
    private final int CODE_SAVE_PICTURE = 400;
    /**
     * Pending file-chooser callback from the page; each path either hands it a result or passes
     * null through setUploadCallbackNull, then drops it.
     */
    private ValueCallback<Uri[]> uploadCallback;
    private File photoFile;
    /**
     * Content URI given to the camera as its output target in takePhoto and returned to the page
     * for CODE_CAMERA results.
     */
    private Uri imageUri;

    /**
     * picBase64 is kept so savePicture can still run once the storage-permission answer arrives.
     * callbackTag comes from the latest postMessage, so a newer message replaces it before an
     * older result is reported.
     */
    private String picBase64;
    private String callbackTag;
    /**
     * -1 means no forced orientation; initData maps 0 to landscape and 1 to portrait.
     */
    private int screenOrientation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras the activity sets no content view and never loads a page.
        if (bundle == null) {
            return;
        }

        setContentView(getResources().getIdentifier("ys_utils_webview", "layout", getPackageName()));

        // initView must find mWebView before initWebView configures it; cookies and storage are
        // cleared and clients installed before initData loads the URL, so the first page sees
        // them.
        initView();
        clearWebViewData();
        initWebView();
        initData(bundle);

    }

    /**
     * Builds a javascript: URL. For example, function "f", tag abc and data {"a":1} give
     * javascript:f("abc",{"a":1}). The tag is quoted as a JS string while data is inserted as is,
     * so it must already be valid JS such as JSON; a null tag becomes the string "null".
     */
    private void callJs(String functionName, String callbackTag, String data) {
        final String mUrl = String.format("javascript:%1$s(%2$s,%3$s)", functionName, JSONObject.quote(String.valueOf(callbackTag)), data);
        log(mUrl);
        // Posted to the WebView's thread because callers include the JavaScript bridge thread and
        // the image worker thread, while evaluateJavascript has to run on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(mUrl, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        log("收到的回调: " + s);
                    }
                });
            }
        });
    }

    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                log("shouldOverrideUrlLoading   2222222222222-:  " + request.getUrl());
                String url = request.getUrl().toString();
                // Only http and https links are loaded into this WebView; returning true for every
                // URL means links with other schemes are not opened.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    mWebView.loadUrl(url);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("shouldOverrideUrlLoading   111111111111-: " + url);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    mWebView.loadUrl(url);
                }
                return true;
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                mLayout.removeView(mCustomView);
                mCustomView = null;
                mLayout.setVisibility(View.GONE);
                // An exception from the callback is ignored; by then the overlay has already been
                // removed and hidden.
                try {
                    mCustomViewCallback.onCustomViewHidden();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                log("onJsAlert    message:" + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                log("onJsConfirm    message:" + message);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                log("onJsPrompt    message:" + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                log("onProgressChanged    newProgress:" + newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                log("onReceivedTitle    title:" + title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (mCustomView != null) {// 不为空，表示现在已经处于全屏模式
                    callback.onCustomViewHidden();
                    return;
                }
                // The overlay holds the page's view and is brought in front of the WebView.
                mCustomView = view;
                mCustomView.setVisibility(View.VISIBLE);
                mCustomViewCallback = callback;
                mLayout.addView(mCustomView);
                mLayout.setVisibility(View.VISIBLE);
                mLayout.bringToFront();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A new request first answers any earlier pending one with null.
                setUploadCallbackNull();
                uploadCallback = filePathCallback;
                showSelect();
                // Returning true means the app answers the callback itself, later, from
                // onActivityResult, onRequestPermissionsResult or onClick.
                return true;
            }
        });
        // The page calls native code as Android.postMessage(json).
        mWebView.addJavascriptInterface(new AndroidtoJs(), "Android");
        WebSettings webSettings = mWebView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // Appends " gameweb" to the default user agent, e.g. "... Mobile Safari/537.36 gameweb",
        // so the page can tell it is running in this host.
        String newUserAgent = userAgent + " gameweb";

        webSettings.setUserAgentString(newUserAgent);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 调整缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // 设置编码
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * Decodes the base64 text and lets PhotoUtils store it in the album under a name such as
     * "<millis>.jpg". The outcome is reported to the page with the current callbackTag.
     */
    private void savePicture(String picBase64) {
        byte[] bytes = Base64.decode(picBase64, Base64.DEFAULT);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        PhotoUtils.savePhotoToAlbum(
                this,
                System.currentTimeMillis() + ".jpg",
                bis,
                new PhotoUtils.SavePhotoCallback() {
                    @Override
                    public void onFailure(String msg) {
                        log("保存图片失败");
                        callJSFailure();
                    }

                    @Override
                    public void onSuccess() {
                        log("保存图片成功");
                        callJSSuccess();
                    }
                });
    }


    /**
     * 启动当前界面的唯一入口
     *
     * @param activity
     * @param url      子界面需要加载的 URL
     * @param hasBtn   是否显示关闭按钮
     */
    public static void startWebViewActivity(Activity activity, String url, boolean hasBtn, int orientation) {
        // A null or empty URL starts nothing. Orientation 0 forces landscape, 1 forces portrait,
        // and any other value leaves it free.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putBoolean(KEY_BTN, hasBtn);
        bundle.putInt(KEY_ORIENTATION, orientation);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 从相册选择图片
     */
    public void album() {
        // Hides the panel and opens a chooser offering ACTION_GET_CONTENT, with a gallery
        // ACTION_PICK added as an extra choice; the picked image returns under CODE_ALBUM.
        layChoose.setVisibility(View.GONE);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        Intent i2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i2.setType("image/*");
        Intent chooser = Intent.createChooser(i, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{i2});

        startActivityForResult(chooser, CODE_ALBUM);
    }

    /**
     * Sends {"result":"failure"} to the page's callByWebview function with the current
     * callbackTag.
     */
    public void callJSFailure() {
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("result", "failure");
            callJs("callByWebview", callbackTag, mJSONObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"result":"success"} in the same way as callJSFailure.
     */
    public void callJSSuccess() {
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("result", "success");
            callJs("callByWebview", callbackTag, mJSONObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查相机权限
     */
    public void checkCameraPermission() {
        layChoose.setVisibility(View.GONE);
        // A request is made only when the permission is denied; the answer arrives in
        // onRequestPermissionsResult under CODE_PERMISSION_CAMERA, which then calls takePhoto.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CODE_PERMISSION_CAMERA);
        } else {
            takePhoto();
        }
    }

    /**
     * 清除 WebView 的 Cookie 和存储数据
     */
    public void clearWebViewData() {
        // Runs before the first load so each opening starts without cookies or web storage; null
        // callbacks mean the removals are not awaited.
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.removeAllCookies(null);
        mCookieManager.removeSessionCookies(null);
        mCookieManager.flush();
        WebStorage mWebStorage = WebStorage.getInstance();
        mWebStorage.deleteAllData();
    }

    /**
     * 隐藏底部虚拟导航栏
     */
    public void hideBottomUIMenu() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode keeps both bars hidden, letting them reappear only briefly after a
        // swipe; onStart reapplies it each time the screen becomes visible.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Reads the extras, with a missing orientation defaulting to -1. Registering the listener on
     * the shared singleton lets native code elsewhere call page functions through callJs; it
     * replaces any listener set before.
     */
    public void initData(Bundle bundle) {
        url = bundle.getString(KEY_URL);
        isNeedCloseBtn = bundle.getBoolean(KEY_BTN);
        screenOrientation = bundle.getInt(KEY_ORIENTATION, -1);
        // The close button is only ever made visible here; without the flag it keeps the
        // visibility set in the layout.
        if (isNeedCloseBtn) imgClose.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
        WebViewListenerUtils.getInstance().setCallWebViewListener(new WebViewListenerUtils.CallWebViewListener() {
            @Override
            public void callWebView(String functionName, String callbackTag, String data) {
                callJs(functionName, callbackTag, data);
            }
        });
        switch (screenOrientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
        }
    }

    public void initView() {
        mWebView = findViewById(getResources().getIdentifier("myWeb", "id", getPackageName()));
        mLayout = findViewById(getResources().getIdentifier("mLayout", "id", getPackageName()));
        imgCloseId = getResources().getIdentifier("imgClose", "id", getPackageName());
        tvAlbumId = getResources().getIdentifier("tvAlbum", "id", getPackageName());
        tvCameraId = getResources().getIdentifier("tvCamera", "id", getPackageName());
        tvCancelId = getResources().getIdentifier("tvCancel", "id", getPackageName());
        layChoose = findViewById(getResources().getIdentifier("layChoose", "id", getPackageName()));
        imgClose = findViewById(imgCloseId);
        tvAlbum = findViewById(tvAlbumId);
        tvCamera = findViewById(tvCameraId);
        tvCancel = findViewById(tvCancelId);
        tvAlbum.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        imgClose.setOnClickListener(this);
    }

    public void log(String msg) {
        Log.d("WebView", msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only album and camera results answer the file chooser; other request codes are ignored.
        if (requestCode != CODE_CAMERA && requestCode != CODE_ALBUM) return;
        if (uploadCallback == null) return;
        // A cancelled or failed pick answers the page with null so its file input is released.
        if (resultCode != RESULT_OK) {
            setUploadCallbackNull();
            return;
        }
        Uri selectedPhotoUri = null;
        // An album result carries the picked URI in data, while the camera wrote into imageUri. A
        // null album intent leaves a single null element in the array.
        if (requestCode == CODE_ALBUM && data != null) {
            selectedPhotoUri = data.getData();
        }
        if (requestCode == CODE_CAMERA) {
            selectedPhotoUri = imageUri;
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(new Uri[]{selectedPhotoUri});
            uploadCallback = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved at runtime, so they are not constants and cannot be switch labels; an
        // if chain compares them instead.
        int id = v.getId();
        if (id == imgCloseId) {
            finish();
        } else if (id == tvAlbumId) {
            album();
        } else if (id == tvCameraId) {
            checkCameraPermission();
        } else if (id == tvCancelId) {
            // Cancel hides the panel and answers the pending chooser with null.
            layChoose.setVisibility(View.GONE);
            setUploadCallbackNull();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // A blank page is loaded and history cleared before the view is detached from its
            // parent and destroyed.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();

            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // After cleanup the host is told the screen closed, if it has registered a callback.
        picBase64 = "";
        log("onDestroy");
        if (WebViewListenerUtils.getInstance().getMsgCallback() != null) {
            WebViewListenerUtils.getInstance().getMsgCallback().webViewClose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page's history; only when none is left does the default
        // handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as denied, as does any single denial. A camera denial
        // answers the chooser with null, and a storage denial reports failure to the page.
        if (requestCode == CODE_PERMISSION_CAMERA) {
            boolean isDenied = grantResults.length == 0;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                }
            }
            if (!isDenied) {
                takePhoto();
            } else {
                setUploadCallbackNull();
            }
        } else if (requestCode == CODE_SAVE_PICTURE) {
            boolean isDenied = grantResults.length == 0;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                }
            }
            if (!isDenied) {
                savePicture(picBase64);
            } else {
                log("无存储权限，保存图片失败");
                callJSFailure();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        hideBottomUIMenu();
    }

    public class AndroidtoJs {
        @JavascriptInterface
        public void postMessage(String msg) {
            log(msg);
            Gson gson = new Gson();
            WebViewAction webViewAction = gson.fromJson(msg, WebViewAction.class);
            String type = webViewAction.getAction();
            // Every message overwrites the tag, including messages that never send a reply.
            callbackTag = webViewAction.getCallbackTag();
            if (type.equals("webview:close")) {
                finish();
            } else if (type.equals("webview:getImage")) {
                picBase64 = webViewAction.getData();
                // Below Android 10 the storage write permission is requested first and saving
                // resumes in onRequestPermissionsResult; from Android 10 up the image is saved
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_SAVE_PICTURE);
                } else {
                    savePicture(picBase64);
                }
            } else if (type.equals("webview:jumpOut")) {
                String url = webViewAction.getData();
                // The data is opened as a URI by whichever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (type.equals("webview:shareImg")) {
                picBase64 = webViewAction.getData();
                final byte[] decodedString = Base64.decode(webViewAction.getData(), Base64.DEFAULT);
                //转bitmap
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // decodeByteArray returns null when the bytes are not a decodable image.
                        if (bitmap == null) {
                            callJSFailure();
                            return;
                        }
                        saveBitmap(bitmap);
                    }
                }.start();
            } else {
                // Actions not handled here are forwarded as raw JSON to the host's callback.
                if (WebViewListenerUtils.getInstance().getMsgCallback() != null) {
                    WebViewListenerUtils.getInstance().getMsgCallback().receiveWebViewMsg(msg);
                } else {
                    Log.e("WebViewActivity", "WebViewMsgCallback is null");
                }
            }
        }
    }

    /**
     * Writes a JPEG at quality 100 into the external cache as "<millis>.jpg". On IOException the
     * partial file is deleted, so shareImg finds no file and reports failure.
     */
    public void saveBitmap(Bitmap bitmap) {
        if (!getExternalCacheDir().exists()) getExternalCacheDir().mkdirs();
        File file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
        shareImg(file.getAbsolutePath());
    }

    /**
     * Answers the pending chooser with null and drops it; does nothing if none is pending.
     */
    public void setUploadCallbackNull() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
    }

    public void shareImg(String filePath) {
        File file = new File(filePath);
        if (file.exists()){
            // The authority is the package name plus ".toolsprovider" and must match the provider
            // declared for this app.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".toolsprovider", new File(filePath));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
            // Success is reported once the share chooser is launched, not when sharing finishes.
            callJSSuccess();
        }else{
            callJSFailure();
        }
    }

    public void showSelect() {
        // The user's choice then goes through onClick to album, camera or cancel.
        layChoose.setVisibility(View.VISIBLE);
    }

    /**
     * 启动相机拍摄
     */
    public void takePhoto() {
        // The photo goes to the app-specific Pictures directory as Tools_Web_IMG_<millis>.jpg and
        // is exposed to the camera app through a FileProvider URI; imageUri is kept for
        // onActivityResult.
        String external = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        photoFile = new File(external, "Tools_Web_IMG_" + System.currentTimeMillis() + ".jpg");
        imageUri = FileProvider.getUriForFile(this, getPackageName() + ".toolsprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CODE_CAMERA);
    }
}
