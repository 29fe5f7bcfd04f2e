/*
 * Hosts a web page in a WebView and lets the page use the media it asks for and a photo picker.
 * The URL comes from the intent, and a fixed page is loaded when none is given. A file request
 * from the page first checks the camera permission, then opens a chooser offering the gallery or a
 * camera capture. filePathCallback carries the page's pending request across onShowFileChooser,
 * onRequestPermissionsResult and onActivityResult. Request code 0 is the camera permission and 1
 * is the chooser.
 */
package com.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.localhookupdating.android.R;
import com.network.DetectConnection;
import com.utils.AppUtils;

import java.io.File;

public class WebViewActivity extends BaseActivity {

    private WebView webView;

    /**
     * The page's pending file request, stored before the permission prompt or chooser opens and
     * cleared once it is answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private String cameraImagePath;

    String url;

    private void bindViews() {
        webView = findViewById(R.id.webview);
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ToastWebViewClient());
        webView.setWebChromeClient(new FileChooserChromeClient());
        url = getIntent().getStringExtra(".webviewUrlExtra");
        // A null or empty URL extra falls back to a fixed default page.
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl("https://www.cnn.com");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        bindViews();
        setupWebView();
    }

    private class FileChooserChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Below API 21 the request is neither granted nor denied here.
            if(Build.VERSION.SDK_INT >= 21){
                // Only the site this screen was opened on gets the camera or microphone it asks for.
                String host = request.getOrigin().getHost();
                // Only hosts are compared. A different scheme or port on the same host is granted,
                // and a subdomain is not.
                if (url != null && host != null && host.equals(Uri.parse(url).getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (!DetectConnection.checkInternetConnection(WebViewActivity.this)) {
                Toast.makeText(getApplicationContext(), "No Internet!", Toast.LENGTH_SHORT).show();
                // The page gets no file, so it may ask again.
                filePathCallback.onReceiveValue(null);
                return true;
            }

            if (androidx.core.content.ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The chooser opens once the permission is granted (onRequestPermissionsResult).
                WebViewActivity.this.filePathCallback = filePathCallback;
                // Request code 0 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
            } else openFileChooser(filePathCallback, "");

            // Returning true tells the WebView that this activity answers the callback itself.
            return true;
        }


        /**
         * Both overloads drop their type arguments and forward to the one-argument form.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri[]> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
            WebViewActivity.this.filePathCallback = filePathCallback;
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "appName");
            cameraImagePath = imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File file = new File(cameraImagePath);
            // A picture left from an earlier capture must not be taken for a new one.
            AppUtils.getCameraImageFile(getBaseContext()).delete();

            // The camera app writes its capture to the content URI of the shared camera file,
            // which onActivityResult later checks for.
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    AppUtils.getContentUri(getBaseContext(), AppUtils.getCameraImageFile(getBaseContext())));

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // The gallery picker is the chooser's main intent, and the camera capture is added as
            // an extra option. Either result comes back with request code 1.
            Intent chooser = Intent.createChooser(intent, "Image Chooser");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooser, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the chooser's result is handled; other request codes are ignored.
        if (requestCode == 1) {
            Uri[] results = null;
            // Check in case the takePicture has been unsuccessful
            if (filePathCallback != null && (resultCode == RESULT_OK || (AppUtils.getCameraImageFile(getBaseContext())).exists())) {
                // A picked picture comes as the result's data; otherwise the camera wrote its file.
                results = new Uri[] {data != null && data.getData() != null ? data.getData()
                        : AppUtils.getContentUri(getBaseContext(), AppUtils.getCameraImageFile(getBaseContext()))};
                filePathCallback.onReceiveValue(results);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            // Cleared so that no later result can answer a callback the page has already received.
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A new client instance works here because openFileChooser uses only the
                    // activity's fields.
                    new FileChooserChromeClient().openFileChooser(filePathCallback);
                } else if (filePathCallback != null) {
                    // Without the camera the page gets no file, so it may ask again.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
    }

    /**
     * Shows load errors as a toast and refuses navigation while the device is offline.
     */
    private class ToastWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView's error text is shown at the top of the screen.
            Toast toast = Toast.makeText(getBaseContext(), description, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true while offline drops the navigation, so the current page stays.
            if (!DetectConnection.checkInternetConnection(WebViewActivity.this)) {
                Toast.makeText(getApplicationContext(), "No Internet!", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
