package de.melberio.eightbitwonders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class StreamActivity$4 extends WebViewClient {

    final StreamActivity streamActivity;

    final View forwardButton;

    final View backButton;

    final View pageView;

    final View loadingView;

    final View addButton;

    final View removeButton;

    final View emulatorButton;

    final List savedUrls;

    final TextView titleView;

    final StreamActivity.WebContentAdapter contentAdapter;

    final WebView webView;

    final FragmentManager fragmentManager;

    private StreamHost activity = null;

    StreamActivity$4(StreamActivity streamActivity, View forwardButton, View backButton, View pageView, View loadingView, View addButton, View removeButton, View emulatorButton, List savedUrls, TextView titleView, StreamActivity.WebContentAdapter contentAdapter, WebView webView, FragmentManager fragmentManager) {
        this.streamActivity = streamActivity;
        this.forwardButton = forwardButton;
        this.backButton = backButton;
        this.pageView = pageView;
        this.loadingView = loadingView;
        this.addButton = addButton;
        this.removeButton = removeButton;
        this.emulatorButton = emulatorButton;
        this.savedUrls = savedUrls;
        this.titleView = titleView;
        this.contentAdapter = contentAdapter;
        this.webView = webView;
        this.fragmentManager = fragmentManager;
    }

    private void hideLoadingPage() {
        streamActivity.onLoadingFinished();
        // remove loading page
        FragmentManager localFragmentManager = streamActivity.getSupportFragmentManager();
        Fragment loadingFragment = localFragmentManager.findFragmentByTag("FRAGMENT_LOADING_PAGE");
        if (loadingFragment != null) try {
            localFragmentManager.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
        }
        catch (IllegalStateException ignored) {
        }
    }

    @JavascriptInterface
    public void containsEmulation(boolean hasEmulation) {
        if (hasEmulation) {
            webView.post(() -> {
                streamActivity.findViewById(android.R.id.content).setEnabled(true);
                addButton.setEnabled(true);
                emulatorButton.setEnabled(true);
                addButton.setOnClickListener(view -> webView.evaluateJavascript(contentAdapter.getEmulatorPropertiesScript().
                        replace("_%%_CALL_ID_%%_", "save"), null));
                emulatorButton.setOnClickListener(view -> {
                    streamActivity.findViewById(android.R.id.content).setEnabled(false);
                    webView.evaluateJavascript(contentAdapter.getEmulatorPropertiesScript().
                            replace("_%%_CALL_ID_%%_", "stream"), null);
                    pageView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    hideLoadingPage();
                });
            });
        }
        else webView.post(() -> {
            pageView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            hideLoadingPage();
        });
    }

    @JavascriptInterface
    public boolean isOnStartPage(String url) {
        final Bundle extras = streamActivity.getIntent().getExtras();
        if (extras != null) {
            final Serializable urls = extras.getSerializable("savedUrls");
            if (urls instanceof List) {
                return ((List) urls).contains(url);
            }
        }
        return false;
    }

    @JavascriptInterface
    public void logError(String text) {
        Log.e(StreamActivity.TAG, text);
    }

    @JavascriptInterface
    public void logVerbose(String text) {
        Log.v(StreamActivity.TAG, text);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        forwardButton.setEnabled(view.canGoForward());
        backButton.setEnabled(view.canGoBack());
        removeButton.setEnabled(true);

        addButton.setVisibility(streamActivity.urlHistory.contains(url) ? View.GONE : View.VISIBLE);
        addButton.setEnabled(false);

        removeButton.setVisibility(streamActivity.urlHistory.contains(url) ? View.VISIBLE : View.GONE);
        final View removeView = removeButton;
        Log.v("removeContent", "setOnClickListener");

        removeButton.setOnClickListener((v) -> {
            if (savedUrls.contains(view.getUrl()) && view.getUrl() != null) {
                Log.v("removeContent", "showReallyDeleteDialog");
                streamActivity.showReallyDeleteDialog(() -> {
                    Log.v("removeContent", "clearDownloadOnly");
                    streamActivity.removeContent(view.getUrl(), false);
                    addButton.setVisibility(View.VISIBLE);
                    removeView.setVisibility(View.GONE);
                }, () -> {
                    Log.v("removeContent", "clearWithUseropts");
                    streamActivity.removeContent(view.getUrl(), true);
                    addButton.setVisibility(View.VISIBLE);
                    removeView.setVisibility(View.GONE);
                });
            }
            else {
                streamActivity.removeContent(view.getUrl(), false);
                addButton.setVisibility(View.VISIBLE);
                removeView.setVisibility(View.GONE);
                Toast.makeText(streamActivity, R.string.content_removed, Toast.LENGTH_SHORT).show();
            }
        });
        titleView.setText(view.getTitle());
        emulatorButton.setEnabled(false);
        if (contentAdapter.getEmulatorCheckScript() != null) {
            view.evaluateJavascript(contentAdapter.getEmulatorCheckScript(), null);
        }
        else hideLoadingPage();
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity = streamActivity;

        forwardButton.setEnabled(view.canGoForward());
        backButton.setEnabled(view.canGoBack());
        pageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        emulatorButton.setEnabled(false);

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hideLoadingPage();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().toString().equals(view.getUrl())) {
            hideLoadingPage();
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        hideLoadingPage();
        super.onReceivedSslError(view, handler, error);
    }


    @JavascriptInterface
    public void removeFromStartPage(String url, String deleteScript) {
        streamActivity.runOnUiThread(() -> {
            if (isOnStartPage(url)) {
                streamActivity.showReallyDeleteDialog(() -> {
                    streamActivity.removeContent(url, false);
                    Toast.makeText(streamActivity, R.string.content_removed, Toast.LENGTH_SHORT).show();
                    webView.evaluateJavascript(deleteScript, null);
                }, () -> {
                    streamActivity.removeContent(url, true);
                    Toast.makeText(streamActivity, R.string.content_removed, Toast.LENGTH_SHORT).show();
                    webView.evaluateJavascript(deleteScript, null);
                });
            }
            else {
                streamActivity.removeContent(url, false);
                webView.evaluateJavascript(deleteScript, null);
                Toast.makeText(streamActivity, R.string.content_removed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void scriptFinished() {
        streamActivity.runOnUiThread(this::hideLoadingPage);
    }


    @JavascriptInterface
    public void setEmulationDescription(final String callId, String description) {
        if (!description.isEmpty()) {
            streamActivity.runOnUiThread(() -> streamActivity.findViewById(android.R.id.content).setEnabled(false));
            description = description.replaceAll("^\"|\"$", "");
            description = description.replace("\\\"", "\"");
            Log.v(StreamActivity.class.getSimpleName(), "metadata; " + description);
            try {
                final JSONObject info = new JSONObject(description);
                streamActivity.showLoadingPage();
                // create the configuration off the UI thread, then stream or save it
                new Thread(() -> {
                    if (callId.equals("stream")) {
                        final StreamContent.StreamConfiguration streamConfiguration = contentAdapter.createConfiguration(activity, info, false);
                        if (streamConfiguration != null) {
                            streamActivity.startStream(streamConfiguration);
                        }
                    }
                    if (callId.equals("save")) {
                        final StreamContent.StreamConfiguration streamConfiguration = contentAdapter.createConfiguration(activity, info, true);
                        if (streamConfiguration != null) {
                            streamConfiguration.saveTo(streamActivity, new File(streamActivity.getApplicationContext().getFilesDir() + "/packages/streams"));
                            final Intent broadcast = new Intent("de.melberio.eightbitwonders.update");
                            broadcast.setPackage("de.melberio.eightbitwonders");
                            streamActivity.sendBroadcast(broadcast);
                            streamActivity.urlHistory.add(streamConfiguration.getUrl().toString());
                            streamActivity.runOnUiThread(() -> {
                                final Fragment downloadDialogFragment = fragmentManager.findFragmentByTag("DOWNLOAD_DIALOG");
                                if (downloadDialogFragment != null) {
                                    fragmentManager.beginTransaction().remove(downloadDialogFragment).commitAllowingStateLoss();
                                }
                                streamActivity.findViewById(android.R.id.content).setEnabled(true);
                                addButton.setVisibility(View.GONE);
                                removeButton.setVisibility(View.VISIBLE);
                                Toast.makeText(streamActivity, streamActivity.getResources().getString(R.string.content_saved, streamConfiguration.getName()), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }).start();
            }
            catch (JSONException ignored) {
            }
            streamActivity.runOnUiThread(() -> streamActivity.findViewById(android.R.id.content).setEnabled(true));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
        if (fileExtension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(fileExtension);
            if (mimeType != null && !mimeType.split("/")[0].equals("image")) {
                return true;
            }
        }
        int result = streamActivity.resolveUrl(contentAdapter, url, !streamActivity.isRestrictedMode());
        switch (result) {
            case -1 -> {
                String notAllowedText = streamActivity.getResources().getString(R.string.url_not_allowed, url);
                Toast.makeText(streamActivity, notAllowedText, Toast.LENGTH_LONG).show();
                return true;
            }
            case 0 -> {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            case 1 -> {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                streamActivity.startActivity(intent);
                return true;
            }
            default -> {
                return true;
            }
        }
    }
}
