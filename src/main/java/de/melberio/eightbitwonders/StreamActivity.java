/*
 * Shows a web software library in a WebView, keeps navigation inside the content adapter chosen by
 * the "url" extra, and turns pages that hold an emulation into emulator configurations that are
 * streamed or saved. In onCreate the adapter is looked up, its scripts are loaded, and one
 * anonymous client serves both as the WebViewClient and as the JavaScript object "callback". When
 * a page finishes loading, the adapter's check script runs and reports back through
 * containsEmulation. The add and emulator buttons run the properties script, which hands a JSON
 * description to setEmulationDescription. That method builds the configuration on a worker thread
 * and either starts a stream or saves it. urlHistory, shared by the client and removeContent,
 * tracks which titles are saved so the add and remove buttons can be switched.
 */
package de.melberio.eightbitwonders;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity needs a "url" extra equal to the root URL of one registered adapter, otherwise it
 * finishes at once. An optional serializable "savedUrls" list marks the titles that were already
 * saved when the activity opened.
 */
final public class StreamActivity extends BaseActivity {

    static final String TAG = StreamActivity.class.getSimpleName();

    /**
     * Lookups walk this list in order, and each class is created by reflection with its
     * no-argument constructor. Every entry must therefore have such a constructor reachable from
     * this class and be kept by the shrinker, which is what the Keep annotations on the adapters
     * provide.
     */
    static final List ADAPTER_CLASSES = new LinkedList() {{
        add(ArchiveOrgC64LibraryAdapter.class);
        add(ArchiveOrgPetLibraryAdapter.class);
        add(ArchiveOrgVic20CommunitySoftware.class);
    }};

    /**
     * The saved titles: seeded from the "savedUrls" extra, appended when a title is saved and
     * pruned when content is removed.
     */
    final List urlHistory = new LinkedList();

    /**
     * Scans each storage path whose key ends in "/streams", resolved under the app's files
     * directory, and hands every subfolder to deleteIfMatching. The scan returns on the first
     * folder that matched, so one call removes at most one saved title.
     */
    void removeContent(String url, boolean removeUseropts) {
        for (String suffix : BaseActivity.STORAGE_PATHS.keySet()) {
            if (suffix.endsWith("/streams")) {
                String directory = getApplicationContext().getFilesDir() + suffix;
                File dir = new File(directory);
                if (dir.exists() && dir.isDirectory()) {
                    String[] files = dir.list();
                    // File.list returns null when the directory cannot be listed, and
                    // requireNonNull then throws NullPointerException instead of skipping the
                    // folder.
                    for (String s : Objects.requireNonNull(files)) {
                        if (deleteIfMatching(url, new File(dir, s), removeUseropts)) {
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
     * A folder qualifies only when it has an "assets" entry and a readable "properties" file whose
     * "url" equals the given url after both get a trailing slash. On a match it deletes the
     * folder's direct entries and the folder, optionally the stored user options, resets the
     * message views, drops the title from urlHistory and broadcasts an update. It returns true
     * only on a match; a missing properties file throws FileNotFoundException, an IOException, so
     * the result is false.
     */
    private boolean deleteIfMatching(String url, File dir, boolean removeUseropts) {
        Properties p = new Properties();
        try {
            if (new File(dir, "assets").exists()) {
                Log.v("removeContent", "folder exists");
                try (FileInputStream in = new FileInputStream(new File(dir, "properties"))) {
                    p.load(in);
                }
                if (p.containsKey("url")) {
                    Log.v("removeContent", "url property found");
                    String thisUrl = p.getProperty("url");
                    String matchUrl = url;
                    // Both sides are normalised to end in "/", so "…/item" and "…/item/" count as
                    // the same title.
                    if (!matchUrl.endsWith("/")) {
                        matchUrl += "/";
                    }
                    if (!thisUrl.endsWith("/")) {
                        thisUrl += "/";
                    }
                    if (p.containsKey("url") && matchUrl.equals(thisUrl)) {
                        Log.v("removeContent", "url match");
                        String[] files = dir.list();
                        if (files != null) {
                            Log.v("removeContent", "list found");
                            for (String fileName : files) {
                                Log.v("removeContent", "deleting " + new File(dir, fileName));
                                // The entries are deleted first because File.delete removes a
                                // directory only when it is empty, which the dir.delete call
                                // further down depends on.
                                new File(dir, fileName).delete();
                            }
                        } else {
                            Log.v("removeContent", "no list found");
                        }
                        if (removeUseropts) {
                            String emu = p.getProperty("emulation");
                            // The option id is the hex hash of the UTF-8 bytes of the url passed
                            // in, not of the stored property, so the caller's spelling of the url
                            // decides which option set is removed.
                            String userOptId = BaseActivity.hashHex(url.getBytes(StandardCharsets.UTF_8));
                            Log.v("removeContent", "remove useropt with id " + userOptId + " from " + url);
                            Useropts.delete(this, emu, userOptId);
                        }
                        dir.delete();
                        findViewById(R.id.initial_message).setVisibility(View.VISIBLE);
                        findViewById(R.id.loading_message).setVisibility(View.GONE);
                        // The stored, unnormalised property value is what gets removed here, so
                        // the history entry must match it exactly.
                        urlHistory.remove(p.getProperty("url"));
                        // The update broadcast is limited to this app's own package by setPackage,
                        // so only receivers inside the app get it.
                        Intent intent = new Intent(getPackageName() + ".update");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return true;
                    } else {
                        Log.v("removeContent", "url no match " + matchUrl + " vs " + thisUrl);
                    }
                } else {
                    Log.v("removeContent", "url property not found in [" + String.join(", ", p.stringPropertyNames()) + "]");
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Contract for one web content source, created by reflection from ADAPTER_CLASSES. init must
     * run before the script getters are used, and createConfiguration is called off the UI thread
     * with the JSON the page reported.
     */
    interface WebContentAdapter extends Serializable {
        int getLicenseTextId();

        String getTitle(Context context);

        String getRootURL();

        /**
         * The result feeds resolveUrl: negative values block the URL, 0 lets the WebView load it,
         * and positive values lead to an external viewer or a confirmation dialog, depending on
         * which shouldOverrideUrlLoading overload asked.
         */
        int handleAdditionalURL(String url, boolean userinitiated);

        void init(WebView web_view);

        String getEmulatorCheckScript();

        String getEmulatorPropertiesScript();

        boolean allowSubdirsOnly();

        boolean isSinglePager();

        /**
         * Returns null when the description cannot be turned into a configuration; callers then
         * neither stream nor save.
         */
        EmulationPackages.EmulatorConfig createConfiguration(BaseActivity host, JSONObject result, boolean showConfirmationDialog);
    }

    /**
     * Resolves the title from a string resource id and supplies the license text and the helper
     * that copies the bundled actions script.
     */
    private static abstract class BaseWebContentAdapter implements WebContentAdapter {

        abstract int getTitleTextId();

        @Override
        final public String getTitle(Context context) {
            return context.getResources().getString(getTitleTextId());
        }

        @Override
        public int getLicenseTextId() {
            return R.string.archive_org_license;
        }

        /**
         * Copies the raw vice_actions resource into the configuration's path as "vice-actions.js".
         * The buffer is sized by available() and filled by one read, and the file is written only
         * when that read returns at least one byte. I/O failures are rethrown unchecked.
         */
        protected final void addLocalfiles(Context context, EmulationPackages.EmulatorConfig config) {
            InputStream istream = context.getResources().openRawResource(R.raw.vice_actions);
            try {
                int available = istream.available();
                byte[] buffer = new byte[available];
                if (istream.read(buffer) > 0) {
                    FileOutputStream fos = new FileOutputStream(config.resolvePath("vice-actions.js"));
                    fos.write(buffer);
                    fos.close();
                }
                istream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shared by the multi-page library adapters. Both scripts are read in init, and URLs under the
     * root are accepted before handleAdditionalURL is asked.
     */
    static abstract class SoftwareLibraryAdapter extends BaseWebContentAdapter {

        private String mEmulatorCheckScript = null;
        private String mEmulatorPropertiesScript = null;

        @Override
        public boolean isSinglePager() {
            return false;
        }


        @Override
        public EmulationPackages.EmulatorConfig createConfiguration(BaseActivity host, JSONObject result, boolean showConfirmationDialog) {
            try {
                Map configuration = new LinkedHashMap();
                Map files = new LinkedHashMap();
                Map emulatorOptions = new LinkedHashMap();

                // Lines without exactly two tab-separated fields, and lines with an unparsable
                // URL, are dropped silently.
                for (String line : result.get("__assets__").toString().split("\n")) {
                    String[] tabSplit = line.split("\t");
                    if (tabSplit.length == 2) {
                        try {
                            files.put(tabSplit[0], new URL(tabSplit[1]));
                        } catch (MalformedURLException ignored) {
                        }
                    }
                }
                String emulator = result.get("Emulator").toString();
                String emulatorName = null;
                // "vice-resid" and "vice-cassette" map to C64, any value starting "vice-pet" maps
                // to PET, and every other value leaves the name null, which ends in a null result.
                if (Arrays.asList("vice-resid","vice-cassette").contains(emulator)) emulatorName = "C64";
                if (emulator.startsWith("vice-pet")) emulatorName = "PET";

                if (emulatorName != null) {
                    // The limit of 2 splits at the first colon only: "game.prg:RUN:X" gives the
                    // start file "game.prg" and the params "RUN:X"; without a colon, params is
                    // empty.
                    String[] startFileParts = result.get("Emulator_start").toString().split(":", 2);
                    String startFile = startFileParts[0];
                    String params = startFileParts.length == 2 ? startFileParts[1] : "";

                    // Autostart settings are written only when the start file is among the assets.
                    if (files.containsKey(startFile) && files.get(startFile) != null) {
                        configuration.put("AutostartWarp","1");
                        // A ".prg" start file, in any case, gets the PRG autostart mode; any other
                        // file is listed in "__openfiles__" as "8 " followed by its URL.
                        if (startFile.toLowerCase(Locale.getDefault()).endsWith(".prg")) {
                            configuration.put("AutostartPrgMode","1");
                        } else {
                            configuration.put("__openfiles__", 8 + " " + files.get(startFile));
                        }
                        URL fileUrl = (URL) files.get(startFile);
                        if (fileUrl != null) {
                            configuration.put("__autostart_file__", fileUrl.toString());
                            if (params != null && !params.isEmpty()) {
                                configuration.put("__autostart_prg__", params);
                            }
                        }
                        // The PET model defaults to "4032". A value like "vice-pet-8032" splits
                        // into three parts and gives "8032". The downloaded vice.conf can then
                        // override it, so the last fetcher that returns a usable body decides.
                        if (files.containsKey("vice.conf") && emulator.startsWith("vice-pet")) {
                            String model = "4032";
                            if (emulator.startsWith("vice-pet-")) {
                                String[] split = emulator.split("-");
                                if (split.length == 3) model = split[2];
                            }
                            for (Downloader.HttpExecutor dropin : (List<Downloader.HttpExecutor>) host.getFetchers()) {
                                try {
                                    Downloader.HttpResponse data = dropin.execute((URL)files.get("vice.conf"));
                                    // Only a 2xx status with a body is parsed. Leading "Model="
                                    // lines set the model, so with two such lines the second one
                                    // wins, and reading stops at the first other line.
                                    if ((data.getStatusCode() >= 200) && (data.getStatusCode() < 300) && (data.getBody() != null)) {
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data.getBody())));
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            if (line.startsWith("Model=")) {
                                                model = line.split("=")[1];
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                }
                            }
                            configuration.put("Model", model);
                        }
                    }
                    // The "__ia_thumb.jpg" asset is taken out of the file map and passed as the
                    // image URL instead; when it is absent the image URL is null.
                    String title = result.get("__title__").toString();
                    try {
                        URL config_url = new URL(result.get("__url__").toString());
                        URL imageUrl = (URL) files.get("__ia_thumb.jpg");
                        files.remove("__ia_thumb.jpg");
                        EmulationPackages.EmulatorConfig conf = EmulationPackages.createEmulation(host, title, config_url, imageUrl,
                                emulatorName, emulatorOptions, configuration, files, showConfirmationDialog);
                        addLocalfiles(host, conf);
                        // Selecting the emulation before the loop makes each setValue store the
                        // autostart and model settings for this emulator and configuration id.
                        Useropts useropts = new Useropts();
                        useropts.setCurrentEmulation(host, conf.getEmulatorId(), conf.getId());
                        for (String key : (Set<String>)configuration.keySet()) {
                            useropts.setValue(Useropts.Scope.CONFIGURATION, key, (String) configuration.get(key));
                        }
                        return conf;
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
            } catch (JSONException e) {
                return null;
            }
            return null;
        }

        @Override
        public void init(WebView web_view) {
            try {
                InputStream istream = web_view.getContext().getResources().openRawResource(R.raw.archive_org_check);
                int available = istream.available();
                byte[] buffer = new byte[available];
                istream.read(buffer);
                istream.close();
                mEmulatorCheckScript = new String(buffer);
                istream = web_view.getContext().getResources().openRawResource(R.raw.archive_org_properties);
                available = istream.available();
                buffer = new byte[available];
                istream.read(buffer);
                istream.close();
                mEmulatorPropertiesScript = new String(buffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean allowSubdirsOnly() {
            return true;
        }

        @Override
        public int handleAdditionalURL(String url, boolean userinitiated) {
            if (userinitiated || url.startsWith("https://archive.org/details")) {
                return 0;
            }
            return -1;
        }

        @Override
        public String getEmulatorCheckScript() {
            return mEmulatorCheckScript;
        }

        @Override
        public String getEmulatorPropertiesScript() { return mEmulatorPropertiesScript; }
    }


    /**
     * Loading dialog shown until the first page has been checked; it differs from the base
     * fragment only in its text.
     */
    public static final class LoadingPageFragment extends BaseActivity.LoadingFragment {

        @Override
        int getLoadingTextId() {
            return R.string.loading_page;
        }
    }

    @SuppressWarnings("unused, squid:S1118")
    @androidx.annotation.Keep
    static class ArchiveOrgPetLibraryAdapter extends SoftwareLibraryAdapter implements WebContentAdapter {

        @Override
        int getTitleTextId() {
            return R.string.archive_org_pet;
        }

        @Override
        public String getRootURL() {
            return "https://archive.org/details/softwarelibrary_pet";
        }
    }

    @SuppressWarnings("unused, squid:S1118")
    @androidx.annotation.Keep
    static class ArchiveOrgC64LibraryAdapter extends SoftwareLibraryAdapter implements WebContentAdapter {

        @Override
        int getTitleTextId() {
            return R.string.archive_org_c64;
        }

        @Override
        public String getRootURL() {
            return "https://archive.org/details/softwarelibrary_c64";
        }
    }

    @androidx.annotation.Keep
    @SuppressWarnings("squid:S1118")
    static class ArchiveOrgVic20CommunitySoftware extends BaseWebContentAdapter implements WebContentAdapter {

        /**
         * Maps cartridge file endings to command-line flags. endsWith is case-sensitive, so upper
         * and lower spellings are listed separately. The keys are tried in insertion order and the
         * first match wins.
         */
        private static final Map<String, String> CMDLINEFLAGS = new LinkedHashMap() {{
                    put(".20", "-cart2");
                    put(".40", "-cart4");
                    put(".60", "-cart6");
                    put(".a0", "-cartA");
                    put(".A0", "-cartA");
                    put(".b0", "-cartB");
                    put(".B0", "-cartB");
                    put(".crt", "-cartgeneric");
                    put(".CRT", "-cartgeneric");
        }    };

        private String mEmulatorPropertiesScript;
        private String mEmulatorCheckScript = null;

        @Override
        int getTitleTextId() {
            return R.string.archive_org_vic20;
        }

        @Override
        public boolean isSinglePager() {
            return true;
        }

        @Override
        public EmulationPackages.EmulatorConfig createConfiguration(BaseActivity host, JSONObject result, boolean showConfirmationDialog) {
            Map configuration = new LinkedHashMap();
            Map files = new LinkedHashMap();
            Map emulatorOptions = new LinkedHashMap();

            StringBuilder sb = new StringBuilder();

            for (Downloader.HttpExecutor dropin : (List<Downloader.HttpExecutor>) host.getFetchers()) {
                try {
                    URL url = new URL((String)result.get("zipurl"));
                    String imageurl = (String)result.get("imageurl");
                    Downloader.HttpResponse data = dropin.execute(url);
                    if ((data.getStatusCode() >= 200) && (data.getStatusCode() < 300) && (data.getBody() != null)) {
                        ZipInputStream zis = new ZipInputStream(
                                new ByteArrayInputStream(data.getBody()));
                        java.util.zip.ZipEntry zipentry;
                        boolean startable = false;
                        boolean hasCartridge = false;
                        while ((zipentry = zis.getNextEntry()) != null) {
                            // Each entry is addressed as the zip URL plus "#" and the entry name,
                            // so one download can serve every file inside it.
                            files.put(zipentry.getName(), new URL(url + "#" + zipentry.getName()));
                            for (String ext : CMDLINEFLAGS.keySet()) {
                                if (zipentry.getName().endsWith(ext)) {
                                    sb.append(CMDLINEFLAGS.get(ext)).append(" \"").append(url).append("#").append(zipentry.getName()).append("\" ");
                                    hasCartridge = true;
                                    break;
                                } else {
                                    String lc = zipentry.getName().toLowerCase(Locale.ROOT);
                                    // The else branch runs for each key tried before a match, so
                                    // any entry whose lower-cased name ends in ".a0" or ".60"
                                    // marks the title startable.
                                    startable = startable || lc.endsWith(".a0") || lc.endsWith(".60");
                                }
                            }
                        }
                        // The title is the decoded last path segment without its extension. With a
                        // " (SYS" suffix, "Game (SYS 4096).zip" becomes "Game" and appends -keybuf
                        // "sys 4096" plus a literal backslash-n inside the quotes, which also
                        // marks the title startable.
                        if (hasCartridge) {
                            try {
                                String filename = new File(new URL(URLDecoder.decode(url.toString(), StandardCharsets.UTF_8.name())).getPath()).getName();
                                if (filename.indexOf(".") > 0) {
                                    filename = filename.substring(0, filename.lastIndexOf("."));
                                }
                                if (filename.indexOf(" (SYS") > 0) {
                                    String keybuf = filename.substring(filename.indexOf(" (SYS") + 2);
                                    keybuf = keybuf.substring(0, keybuf.lastIndexOf(")"));
                                    filename = filename.substring(0 , filename.indexOf(" (SYS"));
                                    sb.append(" -keybuf \"").append(keybuf.toLowerCase(Locale.ROOT)).append("\\n\"");
                                    startable = true;
                                }
                                configuration.put("__start__", sb.toString());
                                // Names containing "(Japan, USA)" get the video standard value
                                // "2"; every other name gets "1".
                                if (filename.contains("(Japan, USA)")) {
                                    configuration.put("MachineVideoStandard","2");
                                } else {
                                    configuration.put("MachineVideoStandard","1");
                                }
                                emulatorOptions.put("canBeAutostarted", startable ? "true" : "false");
                                // An empty image URL or the text "undefined" passes no image.
                                EmulationPackages.EmulatorConfig conf = EmulationPackages.createEmulation(host, filename, url,
                                        (!imageurl.isEmpty() && !imageurl.equals("undefined")) ? new URL(imageurl) : null,
                                        "VIC20", emulatorOptions, configuration, files, showConfirmationDialog);
                                addLocalfiles(host, conf);
                                return conf;
                            } catch (UnsupportedEncodingException e) {
                                return null;
                            }
                        }
                    }
                } catch (IOException | JSONException ignored) {
                }
            }
            return null;
        }

        @Override
        public void init(WebView web_view) {
            try {
                InputStream istream = web_view.getContext().getResources().openRawResource(R.raw.vic20_check);
                int available = istream.available();
                byte[] buffer = new byte[available];
                istream.read(buffer);
                istream.close();
                mEmulatorCheckScript = new String(buffer);
                mEmulatorPropertiesScript = "";
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean allowSubdirsOnly() {
            return false;
        }

        @Override
        public int handleAdditionalURL(String url, boolean userinitiated) {
            if (url.equals("https://archive.org/details/vic20_202209")) {
                return 1;
            }
            return 0;
        }

        @Override
        public String getEmulatorCheckScript() {
            return mEmulatorCheckScript;
        }

        public String getEmulatorPropertiesScript() {
            return mEmulatorPropertiesScript;
        }

        @Override
        public String getRootURL() {
            return "https://archive.org/download/vic20_202209/vic20.rar/";
        }
    }

    /**
     * Builds a fresh instance of each listed adapter and collects its root URL in list order. A
     * class that cannot be instantiated is logged and skipped.
     */
    static List getRootUrls() {
        List urls = new LinkedList();
        for (Class clazz : (List<Class>)ADAPTER_CLASSES) {
            try {
                WebContentAdapter adapter = (WebContentAdapter) clazz.newInstance();
                Log.v(TAG, "Adding " + adapter);
                urls.add(adapter.getRootURL());
            } catch (IllegalAccessException | InstantiationException ignored) {
                Log.v(TAG, "Exception instantiating WebContentAdapater", ignored);
            }
        }
        return urls;
    }

    /**
     * Matches by exact string equality against each adapter's root URL and returns a new, not yet
     * initialised instance. A null url matches nothing, so the result is null.
     */
    static WebContentAdapter findAdapterForUrl(String url) {
        for (Class clazz : (List<Class>)ADAPTER_CLASSES) {
            try {
                WebContentAdapter adapter = (WebContentAdapter) clazz.newInstance();
                if (adapter.getRootURL().equals(url)) return adapter;
            } catch (IllegalAccessException|InstantiationException ignored) {
                Log.v(TAG, "Exception instantiating WebContentAdapater", ignored);
            }
        }
        return null;
    }

    /**
     * For a library adapter, a URL starting with its root returns 0 without asking the adapter.
     * For the single-page adapter, every URL goes to handleAdditionalURL.
     */
    final int resolveUrl(WebContentAdapter adapter, String url, boolean userinitiated) {
        if (adapter.allowSubdirsOnly() && url.startsWith(adapter.getRootURL())) {
            return 0;
        } else {
            return adapter.handleAdditionalURL(url, userinitiated);
        }
    }

    @Override
    ActivityResultLauncher<Intent> createIntentLauncher() {
        return registerForActivityResult(new ActivityResultContract<Intent, Intent>() {
            @Override
            public Intent createIntent(Context context, Intent input) {
                return input;
            }

            @Override
            public Intent parseResult(int resultCode, Intent intent) {
                return intent;
            }
        }, result -> {
            setBusy(false);
            if (result != null) {
                if (result.getStringExtra("error-message") != null) {
                    showErrorDialog(null, result.getStringExtra("error-message"));
                }
                String emulatorId = result.getStringExtra("todelete_emulatorId");
                String id = result.getStringExtra("todelete_id");
                if (emulatorId != null && id != null) {
                    Useropts.delete(this, emulatorId, id);
                    new BaseActivity.DeleteTask(getEmulationData(emulatorId, id)).run();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(BaseActivity.translateKeyEvent(event));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back steps through the WebView history and finishes the activity only when there is
        // nothing to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isEnabled()) {
                    WebView web_view = findViewById(R.id.webview);
                    if (web_view != null && web_view.canGoBack()) {
                        web_view.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        // hideLoadingPage later looks the fragment up by this tag to remove it.
        FragmentManager fm = getSupportFragmentManager();
        LoadingPageFragment loading_page_fragment = new LoadingPageFragment();
        loading_page_fragment.show(fm, "FRAGMENT_LOADING_PAGE");

        String url = getIntent().getStringExtra("url");
        WebContentAdapter adapter = findAdapterForUrl(url);
        // Finishing here also covers a missing extra, since findAdapterForUrl returns null for a
        // null url.
        if (adapter == null || url == null) {
            finish();
            return;
        }

        setTitle(adapter.getTitle(this));
        setContentView(R.layout.activity_stream);

        // savedUrls is a snapshot taken at startup, while urlHistory changes as titles are saved
        // or removed. The two-way delete dialog therefore appears only for titles saved before
        // this activity opened.
        List savedUrls = new LinkedList();
        if (getIntent().getExtras() != null) {
            Object savedobject = getIntent().getExtras().getSerializable("savedUrls");
            if (savedobject instanceof List) {
                urlHistory.addAll((List) savedobject);
                savedUrls.addAll(urlHistory);
            }
        }

        // Single-page sources have no page history to move through, so the navigation bar is
        // hidden for them.
        findViewById(R.id.navigation_bar).setVisibility(adapter.isSinglePager() ? View.GONE : View.VISIBLE);
        WebView web_view = findViewById(R.id.webview);
        View back_button = findViewById(R.id.back_button);
        View forward_button = findViewById(R.id.forward_button);
        View initial_message = findViewById(R.id.initial_message);
        View loading_message = findViewById(R.id.loading_message);
        View stop_button = findViewById(R.id.stop_button);
        View refresh_button = findViewById(R.id.refresh_button);
        TextView download_status = findViewById(R.id.download_status);
        View browser_controls = findViewById(R.id.browser_controls);
        View addButton = findViewById(R.id.add_button);
        View removeButton = findViewById(R.id.remove_button);
        View emulatorButton = findViewById(R.id.emulator_button);
        TextView titleView = findViewById(R.id.title);
        // Inside the anonymous client, "this" is the client, so the activity is captured under
        // this name for its methods.
        final StreamActivity streamActivity = this;

        back_button.setOnClickListener(v -> web_view.goBack());

        forward_button.setOnClickListener(v -> web_view.goForward());

        stop_button.setOnClickListener(v -> web_view.stopLoading());

        refresh_button.setOnClickListener(v -> web_view.reload());

        // JavaScript has to be on for the adapter's check and properties scripts and for their
        // calls to "callback".
        web_view.getSettings().setJavaScriptEnabled(true);

        // Runs before any page loads, so the scripts are ready by the time onPageFinished
        // evaluates them.
        adapter.init(web_view);

        // One object serves as both the WebViewClient and the "callback" JavaScript object.
        // Methods marked @JavascriptInterface are called by the WebView on a background thread,
        // which is why they post view work to the UI thread.
        WebViewClient client = new WebViewClient() {

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v(TAG, "shouldOverrideUrlLoading " + request.getUrl());
                return handleShouldOverrideUrl(request.getUrl().toString(), request.isForMainFrame());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
                if (fileExtension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String mimeType = mime.getMimeTypeFromExtension(fileExtension);
                    if (mimeType != null && !mimeType.split("/")[0].equals("image")) {
                        return true;
                    }
                }
                // -1 shows a toast and blocks, 0 lets the WebView load, 1 opens an external viewer
                // through ACTION_VIEW, and any other value is blocked silently.
                int result = streamActivity.resolveUrl(adapter, url, !streamActivity.isRestrictedMode());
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

            // A negative result blocks the URL, with a toast only for main-frame loads. A positive
            // result blocks it and asks for confirmation; a selected index of 1 adds a
            // dialog-shown listener on the dialog that loads the URL. The result listener clears
            // itself so a later result is not handled twice. Returning false lets the WebView load
            // the URL itself.
            private boolean handleShouldOverrideUrl(String url, boolean forMainframe) {
                int resolveUrl = resolveUrl(adapter, url, forMainframe);
                Log.v(TAG, "resolveUrl(" + url + ") = " + resolveUrl);
                if (resolveUrl < 0) {
                    if (forMainframe) {
                        initial_message.post(() -> Toast.makeText(StreamActivity.this, "This URL is not part of the selected content stream", Toast.LENGTH_SHORT).show());
                    }
                    return true;
                } else if (resolveUrl > 0) {
                    ListLinkDialogFragment lfl = new ListLinkDialogFragment();
                    final Bundle args = new Bundle();
                    args.putString("title", "Information");
                    args.putString("message", "If you navigate to this page, any emulator state you may have saved while you are on this page will be lost.");
                    args.putStringArray("options", new String[] { "Stay on Current Page", "Navigate to New Page"});
                    lfl.setArguments(args);
                    lfl.show(fm, "simple list fragment");
                    fm.setFragmentResultListener("listener", StreamActivity.this, (requestKey, result) -> {
                        fm.clearFragmentResultListener("listener");
                        if (result.getInt("selected") == 1) {
                            lfl.addOnDialogShownListener(() ->initial_message.post(() ->web_view.loadUrl(url)));
                        }
                        lfl.dismiss();
                    });
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                forward_button.setEnabled(false);
                back_button.setEnabled(false);
                refresh_button.setEnabled(false);
                stop_button.setEnabled(true);
                initial_message.setVisibility(View.GONE);
                loading_message.setVisibility(View.VISIBLE);
                browser_controls.setVisibility(View.GONE);
                ((TextView)findViewById(R.id.download_title)).setText(R.string.loading);
                findViewById(R.id.download_panel).setVisibility(View.VISIBLE);
                ((ProgressBar)findViewById(R.id.download_progress)).setProgress(0);
                download_status.setText("");
                browser_controls.post(()->browser_controls.setVisibility(View.GONE));
                setTitle(adapter.getTitle(StreamActivity.this));
                findViewById(R.id.download_panel).post(()->findViewById(R.id.download_panel).setVisibility(View.VISIBLE));
                activity = streamActivity;
                addButton.setEnabled(false);
                removeButton.setEnabled(false);
                emulatorButton.setEnabled(false);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                findViewById(R.id.download_panel).post(()->{
                    stop_button.setEnabled(false);
                    refresh_button.setEnabled(true);
                    loading_message.setVisibility(View.GONE);
                    back_button.setEnabled(web_view.canGoBack());
                    forward_button.setEnabled(web_view.canGoForward());
                    findViewById(R.id.download_panel).setVisibility(View.GONE);
                });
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
                // The check script's outcome reaches Java only through the callback methods; when
                // there is no script, the loading page is hidden here directly.
                if (adapter.getEmulatorCheckScript() != null) {
                    view.evaluateJavascript(adapter.getEmulatorCheckScript(), null);
                }
                else hideLoadingPage();
                super.onPageFinished(view, url);
            }

            // Stays null until the first onPageStarted and is passed as host to
            // createConfiguration.
            private BaseActivity activity = null;

            // Reports that loading finished and removes the tagged loading fragment. Allowing
            // state loss lets the removal go through after the activity state has been saved, and
            // an IllegalStateException is ignored.
            private void hideLoadingPage() {
                streamActivity.onLoadingFinished();
                // remove loading page
                FragmentManager fragmentManager = streamActivity.getSupportFragmentManager();
                Fragment loadingFragment = fragmentManager.findFragmentByTag("FRAGMENT_LOADING_PAGE");
                if (loadingFragment != null) try {
                    fragmentManager.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
                }
                catch (IllegalStateException ignored) {
                }
            }

            @JavascriptInterface
            public void containsEmulation(boolean hasEmulation) {
                if (hasEmulation) {
                    web_view.post(() -> {
                        streamActivity.findViewById(android.R.id.content).setEnabled(true);
                        addButton.setEnabled(true);
                        emulatorButton.setEnabled(true);
                        addButton.setOnClickListener(view -> web_view.evaluateJavascript(adapter.getEmulatorPropertiesScript().
                                replace("_%%_CALL_ID_%%_", "save"), null));
                        emulatorButton.setOnClickListener(view -> {
                            streamActivity.findViewById(android.R.id.content).setEnabled(false);
                            web_view.evaluateJavascript(adapter.getEmulatorPropertiesScript().
                                    replace("_%%_CALL_ID_%%_", "stream"), null);
                            initial_message.setVisibility(View.VISIBLE);
                            loading_message.setVisibility(View.GONE);
                            hideLoadingPage();
                        });
                    });
                }
                else web_view.post(() -> {
                    initial_message.setVisibility(View.VISIBLE);
                    loading_message.setVisibility(View.GONE);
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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hideLoadingPage();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only an HTTP error for the page's own URL hides the overlay; failed subresources
                // are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().toString().equals(view.getUrl())) {
                    hideLoadingPage();
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load, so the overlay is hidden
                // first.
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
                            web_view.evaluateJavascript(deleteScript, null);
                        }, () -> {
                            streamActivity.removeContent(url, true);
                            Toast.makeText(streamActivity, R.string.content_removed, Toast.LENGTH_SHORT).show();
                            web_view.evaluateJavascript(deleteScript, null);
                        });
                    }
                    else {
                        streamActivity.removeContent(url, false);
                        web_view.evaluateJavascript(deleteScript, null);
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
                                final EmulationPackages.EmulatorConfig streamConfiguration = adapter.createConfiguration(activity, info, false);
                                if (streamConfiguration != null) {
                                    streamActivity.startStream(streamConfiguration);
                                }
                            }
                            if (callId.equals("save")) {
                                final EmulationPackages.EmulatorConfig streamConfiguration = adapter.createConfiguration(activity, info, true);
                                if (streamConfiguration != null) {
                                    // Saved titles go under "/packages/streams" in the files
                                    // directory, one of the locations removeContent scans.
                                    streamConfiguration.saveToDirectory(streamActivity, new File(streamActivity.getApplicationContext().getFilesDir() + "/packages/streams"));
                                    final Intent broadcast = new Intent("de.melberio.eightbitwonders.update");
                                    broadcast.setPackage("de.melberio.eightbitwonders");
                                    streamActivity.sendBroadcast(broadcast);
                                    // Recording the URL lets onPageFinished and the remove button
                                    // treat the page as saved for the rest of the session.
                                    streamActivity.urlHistory.add(streamConfiguration.getUrl().toString());
                                    streamActivity.runOnUiThread(() -> {
                                        final Fragment downloadDialogFragment = fm.findFragmentByTag("DOWNLOAD_DIALOG");
                                        if (downloadDialogFragment != null) {
                                            fm.beginTransaction().remove(downloadDialogFragment).commitAllowingStateLoss();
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
                    // Re-enables the content view right after the worker starts, without waiting
                    // for it to finish.
                    streamActivity.runOnUiThread(() -> streamActivity.findViewById(android.R.id.content).setEnabled(true));
                }
            }
        };

        web_view.setWebViewClient(client);

        // The client is registered as the JavaScript object "callback", exposing only its
        // @JavascriptInterface methods to page scripts.
        web_view.addJavascriptInterface(client, "callback");

        // waitUntilReady blocks, so it runs on a worker thread; the load itself is posted back
        // because WebView calls must happen on the UI thread.
        new Thread(() -> {
            // wait off the UI thread, then load the start page
            waitUntilReady();
            runOnUiThread(() -> web_view.loadUrl(url));
        }).start();
    }
}
