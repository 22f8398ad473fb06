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

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class BrowserActivity$4 extends WebViewClient {
    final BrowserActivity browserActivity;
    final WebViewClient delegateClient;
    final View emulationBar;
    final View saveButton;
    final View removeButton;
    final TextView titleView;
    final BrowserActivity.EmulatorScripts scripts;
    final WebView webView;
    final androidx.fragment.app.FragmentManager fragmentManager;
    final View streamButton;
    final View streamingView;
    final View streamPromptView;
    private BaseActivity activity = null;

    BrowserActivity$4(BrowserActivity browserActivity, WebViewClient delegateClient,
            View emulationBar, View saveButton, View removeButton, TextView titleView,
            BrowserActivity.EmulatorScripts scripts, WebView webView,
            androidx.fragment.app.FragmentManager fragmentManager,
            View streamButton, View streamingView, View streamPromptView) {
        this.browserActivity = browserActivity;
        this.delegateClient = delegateClient;
        this.emulationBar = emulationBar;
        this.saveButton = saveButton;
        this.removeButton = removeButton;
        this.titleView = titleView;
        this.scripts = scripts;
        this.webView = webView;
        this.fragmentManager = fragmentManager;
        this.streamButton = streamButton;
        this.streamingView = streamingView;
        this.streamPromptView = streamPromptView;
    }

    private void removeLoadingFragment() {
        Runnable runnable = () -> {
            final androidx.fragment.app.FragmentManager fm = browserActivity.getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentByTag("FRAGMENT_LOADING_PAGE");
            if (fragment != null) {
                Log.v("FRAGMENT_LOADING_PAGE", "removing");
                try {
                    fm.beginTransaction().remove(fragment).commitNow();
                } catch (IllegalStateException e) {
                    // ignore
                }
            }
        };

        try {
            // when running under JUnit, remove the loading page with a delay
            if (Objects.requireNonNull(getClass().getClassLoader())
                    .loadClass("org.junit.Test") != null) {
                new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    browserActivity.runOnUiThread(runnable);
                }).start();
            } else {
                runnable.run();
            }
        } catch (ClassNotFoundException e) {
            runnable.run();
        }
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void containsEmulation(boolean contained) {
        if (contained) {
            webView.post(() -> {
                browserActivity.findViewById(android.R.id.content).setEnabled(true);
                emulationBar.setVisibility(View.VISIBLE);
                saveButton.setOnClickListener(v ->
                        webView.evaluateJavascript(scripts.getEmulatorPropertiesScript()
                                .replace("_%%_CALL_ID_%%_", "save"), null));
                streamButton.setOnClickListener(v -> {
                    browserActivity.findViewById(android.R.id.content).setEnabled(false);
                    webView.evaluateJavascript(scripts.getEmulatorPropertiesScript()
                            .replace("_%%_CALL_ID_%%_", "stream"), null);
                    streamingView.setVisibility(View.VISIBLE);
                    streamPromptView.setVisibility(View.GONE);
                    removeLoadingFragment();
                });
            });
        } else {
            webView.post(() -> {
                streamingView.setVisibility(View.VISIBLE);
                streamPromptView.setVisibility(View.GONE);
                removeLoadingFragment();
            });
        }
    }

    @JavascriptInterface
    public boolean isOnStartPage(String url) {
        final Bundle bundle = browserActivity.getIntent().getExtras();
        if (bundle != null) {
            Serializable savedUrls = bundle.getSerializable("savedUrls");
            if (savedUrls instanceof List) {
                return ((List) savedUrls).contains(url);
            }
        }
        return false;
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void logError(String errorMessage) {
        Log.e(BrowserActivity.TAG, errorMessage);
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void logVerbose(String errorMessage) {
        Log.v(BrowserActivity.TAG, errorMessage);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        emulationBar.setVisibility(View.GONE);
        delegateClient.onPageFinished(view, url);
        saveButton.setVisibility(browserActivity.downloadedUrls.contains(url) ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(browserActivity.downloadedUrls.contains(url) ? View.VISIBLE : View.GONE);
        Log.v("removeContent", "setOnClickListener");
        removeButton.setOnClickListener(v -> {
            if (!browserActivity.urlsWithUseropts.contains(view.getUrl()) || view.getUrl() == null) {
                browserActivity.removeContent(view.getUrl(), false);
                saveButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
                Toast.makeText(browserActivity, R.string.contentRemoved, Toast.LENGTH_SHORT).show();
            } else {
                Log.v("removeContent", "showReallyDeleteDialog");
                browserActivity.showReallyDeleteDialog(() -> {
                    Log.v("removeContent", "clearDownloadOnly");
                    browserActivity.removeContent(view.getUrl(), false);
                    saveButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                }, () -> {
                    Log.v("removeContent", "clearWithUseropts");
                    browserActivity.removeContent(view.getUrl(), true);
                    saveButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                });
            }
        });
        titleView.setText(view.getTitle());
        if (scripts.getEmulatorCheckScript() != null) {
            view.evaluateJavascript(scripts.getEmulatorCheckScript(), null);
        } else {
            removeLoadingFragment();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity = browserActivity;
        delegateClient.onPageStarted(view, url, favicon);
        emulationBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        removeLoadingFragment();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                request.getUrl().toString().equals(view.getUrl())) {
            removeLoadingFragment();
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        removeLoadingFragment();
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void removeFromStartPage(String url, String js) {
        browserActivity.runOnUiThread(() -> {
            if (isOnStartPage(url)) {
                browserActivity.showReallyDeleteDialog(() -> {
                    // remove the download only, keep useropts
                    browserActivity.removeContent(url, false);
                    Toast.makeText(browserActivity, R.string.contentRemoved, Toast.LENGTH_SHORT).show();
                    webView.evaluateJavascript(js, null);
                }, () -> {
                    // remove the download and its useropts
                    browserActivity.removeContent(url, true);
                    Toast.makeText(browserActivity, R.string.contentRemoved, Toast.LENGTH_SHORT).show();
                    webView.evaluateJavascript(js, null);
                });
            } else {
                browserActivity.removeContent(url, false);
                webView.evaluateJavascript(js, null);
                Toast.makeText(browserActivity, R.string.contentRemoved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void scriptFinished() {
        browserActivity.runOnUiThread(() -> removeLoadingFragment());
    }

    /**
     * called from Javascript
     */
    @JavascriptInterface
    public void setEmulationDescription(String mode, String metadataRaw) {
        if (!metadataRaw.isEmpty()) {
            browserActivity.runOnUiThread(() ->
                    browserActivity.findViewById(android.R.id.content).setEnabled(false));

            final String metadata =
                    metadataRaw.replaceAll("^\"|\"$", "").replace("\\\"", "\"");
            Log.v(BrowserActivity.TAG, "metadata; " + metadata);
            try {
                final JSONObject obj = new JSONObject(metadata);
                browserActivity.showDownloadDialog();
                new Thread(() -> { // execute in background
                    if (mode.equals("stream")) {
                        final Configurations.EmulatorConfig config =
                                scripts.createConfiguration(activity, obj, false);
                        if (config != null) {
                            browserActivity.startEmulation(config);
                        }
                    }
                    if (mode.equals("save")) {
                        final Configurations.EmulatorConfig config =
                                scripts.createConfiguration(activity, obj, true);
                        if (config != null) {
                            config.saveTo(browserActivity,
                                    new File(browserActivity.getApplicationContext()
                                            .getFilesDir() + "/packages/streams"));
                            final Intent intent =
                                    new Intent("de.sampledev.eightbitwonders.update");
                            intent.setPackage("de.sampledev.eightbitwonders");
                            browserActivity.sendBroadcast(intent);
                            browserActivity.downloadedUrls.add(config.getUrl().toString());
                            browserActivity.runOnUiThread(() -> {
                                final Fragment fragmentDl =
                                        fragmentManager
                                                .findFragmentByTag("DOWNLOAD_DIALOG");
                                if (fragmentDl != null) {
                                    fragmentManager.beginTransaction().remove(fragmentDl).commitNow();
                                }
                                browserActivity.findViewById(android.R.id.content)
                                        .setEnabled(true);
                                saveButton.setVisibility(View.GONE);
                                removeButton.setVisibility(View.VISIBLE);
                                Toast.makeText(browserActivity,
                                        browserActivity.getResources()
                                                .getString(R.string.contentSaved, config.getName()),
                                        Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }).start();
            } catch (JSONException e) {
                // ignore
            }
            browserActivity.runOnUiThread(() ->
                    browserActivity.findViewById(android.R.id.content).setEnabled(true));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final String extension =
                MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
        if (extension != null) {
            final String mimeType =
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                final String mimeTypeClass = mimeType.split("/")[0];
                if (!mimeTypeClass.equals("image")) {
                    return true;
                }
            }
        }

        switch (browserActivity.checkUrl(scripts, url, !browserActivity.isRestricted())) {
            case 0:
                return super.shouldOverrideUrlLoading(view, url);
            case 1:
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                browserActivity.startActivity(intent);
                return true;
            case -1:
                final String string = browserActivity.getResources().
                        getString(R.string.cannotOpenUrl, url);
                Toast.makeText(browserActivity, string, Toast.LENGTH_LONG).show();
                return true;
            default:
                return true;
        }
    }
}
