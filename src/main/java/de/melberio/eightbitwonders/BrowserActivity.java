/*
 * Runs an in-app browser around a WebView, with toolbar buttons for back, forward, stop and
 * reload, a popup menu, and optionally a content adapter chosen by the start URL. onCreate reads
 * the start URL, root, title, download extensions and saved URLs from the intent and builds a page
 * client. When findAdapter matches the start URL, that client is wrapped in an adapter client that
 * delegates to it and is also exposed to page scripts as "callback". Through it, page scripts
 * save, stream and remove emulation content, which is stored as folders under the app's files
 * directory and tracked in savedUrls. Downloads go through the system DownloadManager, and their
 * ids sit in a static map so the receiver registered between onStart and onStop can report them.
 */
package de.melberio.eightbitwonders;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, from which the loading page, the error and delete dialogs, the busy state,
 * restricted mode and streaming calls used here are inherited.
 */
public class BrowserActivity extends BaseActivity {
    static final String TAG = BrowserActivity.class.getSimpleName();

    /**
     * Download URL held while the storage permission request with code 100 is answered;
     * onRequestPermissionsResult starts it on a grant and clears it. Only one is kept, so a second
     * request before the answer replaces the first.
     */
    private String pendingUrl = null;

    /**
     * One receiver instance, so onStop unregisters the same object that onStart registered.
     */
    private final DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * URLs of content stored on the device: filled from the intent, grown by a save, shrunk by
     * removeContent, and used to choose between showing the save button and the remove button.
     */
    final List savedUrls = new LinkedList();
    /**
     * Copy of the saved URLs taken in onCreate and not changed afterwards, so it tells whether a
     * URL was already stored when this screen opened; the remove button asks about useropts only
     * for those URLs.
     */
    final List urlHistory = new LinkedList();
    // download id -> file name
    private static final Map downloadNames = Collections.synchronizedMap(new LinkedHashMap());

    /**
     * Loading dialog shown by onCreate when the intent asks for the startup message; it is found
     * and removed later by its tag FRAGMENT_LOADING_PAGE.
     */
    public static final class LoadingPageFragment extends BaseActivity.LoadingFragment {
        @Override
        int getLoadingTextId() {
            return R.string.loadingPageTitle;
        }
    }

    /**
     * Builds the intent for a browser opened on saved content. It carries no title, root or
     * extensions, so onCreate treats the start URL as the root, and it turns on the loading page.
     * A non-null list is passed as a Serializable extra and read back in onCreate and
     * isOnStartPage.
     */
    static Intent createIntent(Context context, String start, List savedUrls) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("_STARTURL_", start);
        intent.putExtra("SHOW_STARTUP_MESSAGE", true);
        if (savedUrls != null) {
            intent.putExtra("savedUrls", (Serializable) savedUrls);
        }

        return intent;
    }

    /**
     * Looks for a stored package whose url property matches and deletes it. Only storage paths
     * ending in /streams are searched, each resolved under the app's files directory. The search
     * stops at the first folder that deleteIfMatching removes, so at most one folder goes per
     * call.
     */
    final void removeContent(String url, boolean removeUseropts) {
        for (String path : BaseActivity.STORAGE_PATHS.keySet()) {
            if (path.endsWith("/streams")) {
                String streamsUri = getApplicationContext().getFilesDir() + path;
                File file = new File(streamsUri);
                if (file.exists() && file.isDirectory()) {
                    for (String entry : file.list()) {
                        if (deleteIfMatching(url, new File(file, entry), removeUseropts)) {
                            Log.v("removeContent", "deleteIfMatching(" + url + ") = true");
                            return;
                        }
                        Log.v("removeContent", "deleteIfMatching(" + url + ") = false");
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the folder has an assets entry and a properties file whose url
     * matches. On a match it deletes the folder's entries and then the folder, optionally deletes
     * the useropts, resets the cover and warning views, updates savedUrls and broadcasts the
     * package's .update action. An IOException, such as a missing properties file, yields false.
     */
    private boolean deleteIfMatching(String url, File folder, boolean removeUseropts) {
        Properties properties = new Properties();
        try {
            if (new File(folder, "assets").exists()) {
                Log.v("removeContent", "folder exists");
                try (FileInputStream in = new FileInputStream(new File(folder, "properties"))) {
                    properties.load(in);
                }
                if (properties.containsKey("url")) {
                    Log.v("removeContent", "url property found");
                    String storedUrl = properties.getProperty("url");
                    // compare both urls with a trailing slash
                    String normalizedUrl;
                    // Both sides get a trailing slash before comparing, so a URL ending in /game
                    // matches a stored one ending in /game/.
                    if (!url.endsWith("/")) {
                        normalizedUrl = url + "/";
                    } else {
                        normalizedUrl = url;
                    }
                    if (!storedUrl.endsWith("/")) {
                        storedUrl = storedUrl + "/";
                    }
                    if (properties.containsKey("url") && normalizedUrl.equals(storedUrl)) {
                        Log.v("removeContent", "url match");
                        String[] entries = folder.list();
                        if (entries != null) {
                            Log.v("removeContent", "list found");
                            for (String entry : entries) {
                                Log.v("removeContent", "deleting " + new File(folder, entry));
                                new File(folder, entry).delete();
                            }
                        } else {
                            Log.v("removeContent", "no list found");
                        }
                        if (removeUseropts) {
                            String emulatorId = properties.getProperty("emulation");
                            // The useropts id is the hex hash of the caller's URL bytes as given,
                            // not of the slash-normalised form.
                            String useroptsId = BaseActivity.hashHex(url.getBytes(StandardCharsets.UTF_8));
                            Log.v("removeContent", "remove useropt with id " + useroptsId + " from " + url);
                            Useropts.delete(this, emulatorId, useroptsId);
                        }
                        folder.delete();
                        findViewById(R.id.cover).setVisibility(View.VISIBLE);
                        findViewById(R.id.warning).setVisibility(View.GONE);
                        // Removes the URL as written in the properties file, not the caller's
                        // spelling of it.
                        savedUrls.remove(properties.getProperty("url"));
                        // The explicit package keeps this .update broadcast inside the app; saving
                        // sends the same action.
                        Intent intent = new Intent(getPackageName() + ".update");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return true;
                    }
                    Log.v("removeContent", "url no match " + normalizedUrl + " vs " + storedUrl);
                } else {
                    Log.v("removeContent",
                            "url property not found in [" + String.join(", ", properties.stringPropertyNames()) + "]");
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Base client for every page. It shows stop and hides reload and disables back and forward
     * while a page loads, decides which links stay inside, and runs onLoadFinished when loading
     * ends. Any link not starting with rootUrl opens in another app.
     */
    private WebViewClient createPageClient(View stopButton, View reloadButton, View back, View forward, String rootUrl, String[] downloadExtensions, Runnable onLoadFinished) {
        return new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                stopButton.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                back.setEnabled(false);
                forward.setEnabled(false);
                super.onPageStarted(view, url, favicon);
            }

            // Returning true stops the WebView from loading the URL. When download extensions are
            // given, an in-root path ending with extensions[0] is consumed here and starts a
            // download; other in-root URLs get the default.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links leaving the root are handed to an external app
                if (!url.startsWith(rootUrl)) {
                    // Hands the outside link to any app that can view it. Without such an app a
                    // toast is shown, and the WebView still does not load the link because true is
                    // returned below.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), R.string.noBrowserMessage, Toast.LENGTH_LONG).show();
                    }
                } else if (downloadExtensions != null && downloadExtensions.length > 0) {
                    try {
                        // Only the first extension is checked. With {".zip"}, a path
                        // /files/demo.zip starts a download while /files/index.html loads
                        // normally. getPath excludes the query string, so a trailing ?x=1 does not
                        // stop the match.
                        if (new URL(url).getPath().endsWith(downloadExtensions[0])) {
                            // Below Android Q, writing into the public Downloads folder checks
                            // WRITE_EXTERNAL_STORAGE. Without it the URL is parked in pendingUrl,
                            // and the download starts from onRequestPermissionsResult.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                if (ContextCompat.checkSelfPermission(BrowserActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(BrowserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                    pendingUrl = url;
                                } else {
                                    startDownload(url);
                                }
                            } else {
                                startDownload(url);
                            }
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    } catch (MalformedURLException e) {
                        onMalformedUrl();
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Reached for outside links, started or deferred downloads and malformed URLs,
                // none of which the WebView loads.
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Re-enables reload and sets back and forward from the WebView's history.
                onLoadFinished.run();
                super.onPageFinished(view, url);
            }
        };
    }

    private void onMalformedUrl() {
    }

    /**
     * Enqueues the URL with the system DownloadManager, names the file after the last path segment
     * and saves it into the public Downloads directory; for example, /files/demo.zip gives
     * demo.zip. The returned id is mapped to that name so DownloadReceiver recognises the
     * completion broadcast for it.
     */
    private void startDownload(String url) throws MalformedURLException {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        String fileName = new File(new URL(url).getPath()).getName();
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        // From Q on, the manager places the file by directory name; earlier versions get an
        // absolute file URI in the same folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)));
        }
        request.allowScanningByMediaScanner();
        downloadNames.put(downloadManager.enqueue(request), fileName);
    }

    /**
     * Creates each class in StreamActivity.ADAPTER_CLASSES with its no-argument constructor and
     * returns the first whose root URL equals the start URL exactly, or null if none does. Classes
     * that cannot be created are logged and skipped. A fresh instance is built for each candidate,
     * so the caller gets its own adapter.
     */
    static StreamActivity.WebContentAdapter findAdapter(String startUrl) {
        for (Class cls : (List<Class>) StreamActivity.ADAPTER_CLASSES) {
            try {
                StreamActivity.WebContentAdapter ret = (StreamActivity.WebContentAdapter) cls.newInstance();
                if (ret.getRootURL().equals(startUrl)) {
                    return ret;
                }
            } catch (IllegalAccessException | InstantiationException e) {
                Log.v(TAG, "Exception instantiating WebContentAdapater", e);
            }
        }
        return null;
    }

    /**
     * Returns 0 for URLs under the adapter's root when the adapter allows only subdirectories, and
     * otherwise the adapter's own verdict. The adapter client maps 1 to an outside app, -1 to a
     * refusal toast and 0 to the page client. firstTime is passed as true unless the activity is
     * in restricted mode.
     */
    final int handleUrl(StreamActivity.WebContentAdapter adapter, String url, boolean firstTime) {
        // urls below the adapter's root need no further handling
        if (adapter.allowSubdirsOnly() && url.startsWith(adapter.getRootURL())) {
            return 0;
        }
        return adapter.handleAdditionalURL(url, firstTime);
    }

    /**
     * Builds the intent for an adapter site: the title, start URL, root and optional extensions go
     * into the extras that onCreate reads. No saved URLs and no startup message are set, so no
     * loading dialog appears and both URL lists start empty.
     */
    static Intent createAdapterIntent(Context context, String title, String start, String urlRoot, String[] downloadExtensions) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("_TITLE_", title);
        intent.putExtra("_STARTURL_", start);
        intent.putExtra("_ROOTURL_", urlRoot);
        if (downloadExtensions != null) {
            intent.putExtra("_EXTENSIONS_", downloadExtensions);
        }
        return intent;
    }

    /**
     * Wires the screen in this order: loading dialog, back handling, extras, insets, saved URLs,
     * clients, toolbar and menu. The start URL loads last, so every client and listener is in
     * place before the first callback. A missing start URL fails at requireNonNull.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        if (getIntent().getBooleanExtra("SHOW_STARTUP_MESSAGE", false)) {
            Log.v("FRAGMENT_LOADING_PAGE", "Showing");
            new LoadingPageFragment().show(getSupportFragmentManager(), "FRAGMENT_LOADING_PAGE");
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!isEnabled()) {
                    return;
                }
                // Back walks the WebView history and closes the activity only when there is
                // nothing to go back to or the layout has no WebView.
                if (findViewById(R.id.webview) == null || !((WebView) findViewById(R.id.webview)).canGoBack()) {
                    finish();
                } else {
                    ((WebView) findViewById(R.id.webview)).goBack();
                }
            }
        });
        setTitle(getIntent().getStringExtra("_TITLE_"));
        final View stopButton = findViewById(R.id.stopButton);
        final View reloadButton = findViewById(R.id.reloadButton);
        final View back = findViewById(R.id.backButton);
        final View forward = findViewById(R.id.forwardButton);
        String[] downloadExtensions = getIntent().getStringArrayExtra("_EXTENSIONS_");
        final String startUrl = getIntent().getStringExtra("_STARTURL_");
        String urlRoot = getIntent().getStringExtra("_ROOTURL_");
        // Pads the root layout by the system bar insets so the toolbar and page sit clear of the
        // status and navigation bars. The insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
                return insets;
            }
        });
        if (getIntent().getExtras() != null) {
            Serializable saved = getIntent().getExtras().getSerializable("savedUrls");
            // The instanceof check means a missing or differently typed extra just leaves both
            // lists empty.
            if (saved instanceof List) {
                savedUrls.addAll((List) saved);
                urlHistory.addAll(savedUrls);
            }
        }
        final WebView webView = findViewById(R.id.webview);
        // Shared by the page client's onPageFinished and the progress callback below. It only sets
        // view states, so running it twice for one load does no harm.
        final Runnable onLoadFinished = new Runnable() {
            public void run() {
                stopButton.setVisibility(View.GONE);
                reloadButton.setEnabled(true);
                reloadButton.setVisibility(View.VISIBLE);
                back.setEnabled(webView.canGoBack());
                forward.setEnabled(webView.canGoForward());
            }
        };
        // createIntent gives no root: the start page is the root then.
        String rootUrl = urlRoot != null ? urlRoot : startUrl;
        // The page client always exists; when an adapter matches, the adapter client wraps it and
        // is installed instead.
        WebViewClient pageClient = createPageClient(stopButton, reloadButton, back, forward, rootUrl, downloadExtensions, onLoadFinished);
        WebViewClient adapterClient = attachAdapter(pageClient);
        // Scripts must run for the adapter's check and properties scripts and for the callback
        // interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(adapterClient != null ? adapterClient : pageClient);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 is a second signal for the end of a load and resets the toolbar at
                // that point too.
                if (newProgress == 100) {
                    onLoadFinished.run();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        forward.setOnClickListener(v -> webView.goForward());
        back.setOnClickListener(v -> webView.goBack());
        reloadButton.setOnClickListener(v -> webView.reload());
        stopButton.setOnClickListener(v -> webView.stopLoading());
        final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menuButton));
        Menu menu = popupMenu.getMenu();
        // Inflates the menu resource ResourceIdsPrimary.idFirst and gives every item the same
        // listener, which branches on the item id.
        popupMenu.getMenuInflater().inflate(ResourceIdsPrimary.idFirst, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.menuHome) {
                    Objects.requireNonNull(startUrl);
                    webView.loadUrl(startUrl);
                } else if (item.getItemId() != R.id.menuOpenExternal) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(webView.getUrl()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(BrowserActivity.this, R.string.noBrowserMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            });
        }
        // Checked once here, before the start URL is loaded, and not updated when pages change.
        menu.findItem(R.id.menuOpenExternal).setEnabled(webView.getUrl() != null);
        findViewById(R.id.menuButton).setOnClickListener(v -> popupMenu.show());
        Objects.requireNonNull(startUrl);
        webView.loadUrl(startUrl);
    }

    WebViewClient attachAdapter(WebViewClient secondClient) {
        final StreamActivity.WebContentAdapter adapter = findAdapter(getIntent().getStringExtra("_STARTURL_"));
        if (adapter == null) {
            return null;
        }
        setTitle(adapter.getTitle(this));
        final WebView webView = findViewById(R.id.webview);
        final View cover = findViewById(R.id.cover);
        final View warning = findViewById(R.id.warning);
        final View messageOnWarning = findViewById(R.id.warningMessage);
        final TextView progressView = findViewById(R.id.progressText);
        final View stopButton = findViewById(R.id.stopButton);
        final View reloadButton = findViewById(R.id.reloadButton);
        final View giveupButton = findViewById(R.id.giveupButton);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final View emulationBar = findViewById(R.id.emulationBar);
        final View saveButton = findViewById(R.id.saveButton);
        final View removeButton = findViewById(R.id.removeButton);
        final TextView titleView = findViewById(R.id.pageTitle);
        final View streamButton = findViewById(R.id.streamButton);
        final View streamingView = findViewById(R.id.streamingView);
        final View streamPromptView = findViewById(R.id.streamPromptView);
        final BrowserActivity browserActivity = this;
        adapter.init(webView);
        WebViewClient adapterClient = new WebViewClient() {
            // Set to this activity on each page start and passed to the adapter when a
            // configuration is built; it is null until the first page starts.
            private BaseActivity activity = null;

            public void onPageStarted(WebView view, String url, Bitmap icon) {
                warning.setVisibility(View.GONE);
                activity = browserActivity;
                secondClient.onPageStarted(view, url, icon);
                emulationBar.setVisibility(View.GONE);
            }

            public void onPageFinished(WebView view, String url) {
                emulationBar.setVisibility(View.GONE);
                // Inside the root and without a check script, the page is shown at once; with a
                // script, these views are left unchanged here.
                if (adapter.allowSubdirsOnly() && url.startsWith(adapter.getRootURL())) {
                    String checkScript = adapter.getEmulatorCheckScript();
                    if (checkScript == null) {
                        webView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        giveupButton.setVisibility(View.GONE);
                        cover.setVisibility(View.GONE);
                    }
                }
                secondClient.onPageFinished(view, url);
                // The save and remove buttons are shown one at a time, chosen by whether the
                // finished URL is already stored.
                saveButton.setVisibility(browserActivity.savedUrls.contains(url) ? View.GONE : View.VISIBLE);
                removeButton.setVisibility(browserActivity.savedUrls.contains(url) ? View.VISIBLE : View.GONE);
                Log.v("removeContent", "setOnClickListener");
                // The listener is replaced on every finished page so it acts on the URL shown at
                // that time. URLs that were already stored when the screen opened bring up the
                // useropts question; others only lose their download.
                removeButton.setOnClickListener(v -> {
                    if (!browserActivity.urlHistory.contains(view.getUrl()) || view.getUrl() == null) {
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
                // Without a check script, the loading page is removed right away.
                if (adapter.getEmulatorCheckScript() != null) {
                    view.evaluateJavascript(adapter.getEmulatorCheckScript(), null);
                } else {
                    removeLoadingFragment();
                }
                super.onPageFinished(view, url);
            }

            // Order matters: the root URL always loads in place, files whose extension maps to a
            // non-image MIME type are swallowed next, and handleUrl decides the rest. For example,
            // a .mp3 link (audio/mpeg) is blocked, a .png link (image/png) continues, and a URL
            // whose extension has no known type goes on to handleUrl.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals(adapter.getRootURL())) {
                    return false;
                }
                final String extension =
                        MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
                if (extension != null) {
                    final String mimeType =
                            MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension);
                    if (mimeType != null) {
                        // The part before the slash is the type class, for example image from
                        // image/png.
                        final String mimeTypeClass = mimeType.split("/")[0];
                        if (!mimeTypeClass.equals("image")) {
                            return true;
                        }
                    }
                }
                // 1 opens the URL outside, -1 refuses it; 0 falls through to the page client's
                // handling.
                int result = browserActivity.handleUrl(adapter, url, !browserActivity.isRestrictedMode());
                // Any URL that reaches handleUrl uncovers the WebView, whatever the verdict.
                cover.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                switch (result) {
                    case 0:
                        return secondClient.shouldOverrideUrlLoading(view, url);
                    case 1:
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        browserActivity.startActivity(intent);
                        return true;
                    case -1:
                        final String message = browserActivity.getResources().
                                getString(R.string.cannotOpenUrl, url);
                        Toast.makeText(browserActivity, message, Toast.LENGTH_LONG).show();
                        return true;
                    // Verdicts other than 0, 1 and -1 are blocked like -1 but without a toast.
                    default:
                        return true;
                }
            }

            // Removes the loading dialog by its tag on the UI thread. A commit that the fragment
            // manager rejects with IllegalStateException is ignored, and the call does nothing
            // when the dialog is already gone.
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

                // loadClass either returns the class or throws ClassNotFoundException. The delayed
                // path waits 2 seconds on a worker thread and then posts the removal to the UI
                // thread.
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
                // Page scripts call this on a WebView background thread, so all view work is
                // posted to the UI thread. true shows the emulation bar and wires save and stream
                // to run the adapter's properties script with the call-id placeholder replaced by
                // save or stream. false goes straight to the streaming view.
                if (contained) {
                    webView.post(() -> {
                        browserActivity.findViewById(android.R.id.content).setEnabled(true);
                        emulationBar.setVisibility(View.VISIBLE);
                        saveButton.setOnClickListener(v ->
                                webView.evaluateJavascript(adapter.getEmulatorPropertiesScript()
                                        .replace("_%%_CALL_ID_%%_", "save"), null));
                        streamButton.setOnClickListener(v -> {
                            browserActivity.findViewById(android.R.id.content).setEnabled(false);
                            webView.evaluateJavascript(adapter.getEmulatorPropertiesScript()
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

            // Answers from the saved URL list in the launching intent, not the live savedUrls, so
            // content saved during this visit is not counted; it returns false when the intent has
            // no such list.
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
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Any load error removes the loading page so it does not stay up.
                removeLoadingFragment();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                // Only an HTTP error for the main page itself removes the loading page; errors for
                // sub-resources are ignored. WebResourceRequest.getUrl needs API 21, hence the
                // version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        request.getUrl().toString().equals(view.getUrl())) {
                    removeLoadingFragment();
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The loading page is removed first, then the default handling, which cancels the
                // load, applies.
                removeLoadingFragment();
                super.onReceivedSslError(view, handler, error);
            }

            /**
             * called from Javascript
             */
            @JavascriptInterface
            public void removeFromStartPage(String url, String js) {
                // Runs on the UI thread because the dialog, toasts and evaluateJavascript need it.
                // After each removal the js string supplied by the page is run in the WebView.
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
                // Posted to the UI thread because the fragment transaction must run there.
                browserActivity.runOnUiThread(() -> removeLoadingFragment());
            }

            /**
             * called from Javascript
             */
            @JavascriptInterface
            public void setEmulationDescription(String mode, String metadataRaw) {
                // An empty metadata string is ignored. Otherwise the content view is disabled, and
                // the raw value is unquoted, unescaped and parsed as JSON. The adapter then builds
                // a configuration on a worker thread: stream starts it, while save writes it to
                // packages/streams under the files directory and switches the buttons.
                if (!metadataRaw.isEmpty()) {
                    browserActivity.runOnUiThread(() ->
                            browserActivity.findViewById(android.R.id.content).setEnabled(false));

                    // Strips one leading and one trailing quote and turns \" into ", so
                    // "{\"name\":\"x\"}" with its outer quotes becomes {"name":"x"}.
                    final String metadata =
                            metadataRaw.replaceAll("^\"|\"$", "").replace("\\\"", "\"");
                    Log.v(BrowserActivity.TAG, "metadata; " + metadata);
                    try {
                        final JSONObject info = new JSONObject(metadata);
                        browserActivity.showLoadingPage();
                        // Building and saving the configuration run off the UI thread, and only
                        // the final view changes are posted back. A mode other than stream or save
                        // does nothing here.
                        new Thread(() -> { // execute in background
                            if (mode.equals("stream")) {
                                final EmulationPackages.EmulatorConfig config =
                                        adapter.createConfiguration(activity, info, false);
                                if (config != null) {
                                    browserActivity.startStream(config);
                                }
                            }
                            if (mode.equals("save")) {
                                final EmulationPackages.EmulatorConfig config =
                                        adapter.createConfiguration(activity, info, true);
                                if (config != null) {
                                    config.saveToDirectory(browserActivity,
                                            new File(browserActivity.getApplicationContext()
                                                    .getFilesDir() + "/packages/streams"));
                                    // The same package-scoped .update broadcast that removal
                                    // sends.
                                    final Intent intent =
                                            new Intent(browserActivity.getPackageName() + ".update");
                                    intent.setPackage(browserActivity.getPackageName());
                                    browserActivity.sendBroadcast(intent);
                                    browserActivity.savedUrls.add(config.getUrl().toString());
                                    browserActivity.runOnUiThread(() -> {
                                        // Any DOWNLOAD_DIALOG fragment is removed before the
                                        // content view is enabled and the buttons switch to
                                        // remove.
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
                        // Bad JSON fails before showLoadingPage, so only an error dialog appears
                        // and no work starts.
                        browserActivity.runOnUiThread(() -> browserActivity.showErrorDialog(null, e.getMessage()));
                    }
                    // Queued right after the worker starts, so the content view is enabled again
                    // without waiting for the worker to finish.
                    browserActivity.runOnUiThread(() ->
                            browserActivity.findViewById(android.R.id.content).setEnabled(true));
                }
            }
        };
        // Exposes this client's annotated methods to page scripts as window.callback.
        webView.addJavascriptInterface(adapterClient, "callback");
        return adapterClient;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event passes through BaseActivity.translateKeyEvent before normal dispatch.
        return super.dispatchKeyEvent(BaseActivity.translateKeyEvent(event));
    }

    /**
     * Registers a launcher whose contract passes the intent through unchanged and hands back the
     * result intent as is. The result callback clears the busy state and shows any error-message
     * extra. When both todelete extras are present, it deletes that useropts entry and runs a
     * DeleteTask for its emulation data. Because registration uses registerForActivityResult, this
     * must be called before the activity is started.
     */
    @Override
    final ActivityResultLauncher<Intent> createIntentLauncher() {
        ActivityResultContract<Intent, Intent> contract = new ActivityResultContract<Intent, Intent>() {
            @Override
            public Intent createIntent(Context context, Intent onward) {
                return onward;
            }

            @Override
            public Intent parseResult(int resultCode, Intent result) {
                return result;
            }
        };
        return registerForActivityResult(contract, intent -> {
            setBusy(false);
            if (intent != null) {
                if (intent.getStringExtra("error-message") != null) {
                    BrowserActivity.this.showErrorDialog(null, intent.getStringExtra("error-message"));
                }
                String todelete_emulatorId = intent.getStringExtra("todelete_emulatorId");
                String todelete_id = intent.getStringExtra("todelete_id");
                if (todelete_emulatorId != null && todelete_id != null) {
                    Useropts.delete(BrowserActivity.this, todelete_emulatorId, todelete_id);
                    new BaseActivity.DeleteTask(BrowserActivity.this.getEmulationData(todelete_emulatorId, todelete_id)).run();
                }
            }
        });
    }

    /**
     * Resumes the download parked in pendingUrl once permission code 100 is granted. A denial
     * leaves pendingUrl set until the next grant or request, and a malformed URL is dropped.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.pendingUrl != null) {
            try {
                startDownload(this.pendingUrl);
            } catch (MalformedURLException e) {
            }
            this.pendingUrl = null;
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so completions are reported only while the
        // activity is visible.
        ContextCompat.registerReceiver(this, this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        unregisterReceiver(this.downloadReceiver);
    }

    /**
     * Reports the end of downloads started by startDownload; broadcasts for ids not in
     * downloadNames are ignored, and a missing id extra reads as -1. The DownloadManager row gives
     * the title and status. Success and failure each show a toast with the title, failure also
     * with the reason code, and other states show nothing. After the row is read the id is removed
     * from the map, so each download is reported at most once.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The static map lets this static receiver see ids enqueued by any BrowserActivity
            // instance.
            if (BrowserActivity.downloadNames.containsKey(downloadId)) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                int titleColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(titleColumn);
                    int status = cursor.getInt(statusColumn);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String message = context.getResources().getString(R.string.downloadComplete, title);
                        Log.v(getClass().getSimpleName(), message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        Toast.makeText(context, context.getResources().getString(R.string.downloadFailed, title, cursor.getInt(reasonColumn)), Toast.LENGTH_LONG).show();
                    }
                }
                cursor.close();
                BrowserActivity.downloadNames.remove(downloadId);
            }
        }
    }
}
