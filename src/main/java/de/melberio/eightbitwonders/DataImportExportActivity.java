/*
 * Backs up and restores the app's package files, snapshots and settings as a zip archive chosen
 * through the system document picker. Export walks the packages directory and copies each readable
 * file. For each properties file outside .originals it also writes that configuration, the
 * per-emulation and global settings as YAML under _config_/, then copies the snapshots and ends
 * with a marker entry. Import reads the whole archive into memory and requires a .zip file name, a
 * matching marker and no entry that leaves its base directory. Only then does it delete the
 * packages and snapshots directories, rewrite the files and load each YAML entry into settings.
 */
package de.melberio.eightbitwonders;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class DataImportExportActivity extends BaseActivity {
    /**
     * Registered in field initializers, which run during construction and so before the activity
     * is started, as the Activity Result API requires. A null result or null data does nothing.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultStarter<>(),
            result -> {
                if (result != null && result.getData() != null) {
                    exportData(result.getData());
                }
            });

    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultStarter<>(),
            result -> {
                if (result != null && result.getData() != null) {
                    importData(result.getData());
                }
            });

    /**
     * Names the entry by replacing the files-directory path with the prefix:
     * <filesDir>/packages/x/properties with prefix _packages_ becomes
     * _packages_/packages/x/properties, which import maps back by dropping the first segment. The
     * buffer is sized by available() and filled by one read. The bytes written are returned so the
     * caller can parse them, or null when read reports end of stream.
     */
    private byte[] writeFileToZip(final File file, final ZipOutputStream zipOutputStream, final String prefix) throws IOException {
        final String name = file.getAbsolutePath().replace(getFilesDir().getAbsolutePath(), prefix);

        zipOutputStream.putNextEntry(new ZipEntry(name));

        try (final InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[in.available()];

            if (in.read(bytes) >= 0) {
                zipOutputStream.write(bytes);
            } else {
                bytes = null;
            }

            zipOutputStream.closeEntry();
            return bytes;
        }
    }

    /**
     * Any IOException, including one from parsing a properties file, is logged and shown as an
     * alert, and the activity stays open.
     */
    private void exportData(final Uri uri) {
        try (final ZipOutputStream out = new ZipOutputStream(this.getContentResolver().openOutputStream(uri))) {
            final List<File> all = new LinkedList<>();
            // Emulations whose emulator-wide and default settings are already in the archive, so
            // each is written once.
            final List<String> doneEmulations = new LinkedList<>();

            final File packageDir = new File(getFilesDir(), "packages");
            boolean hasGlobalUseropts = false;

            collectFiles(packageDir, all);

            for (final File file : all) {
                final byte[] bytes = writeFileToZip(file, out, "_packages_");

                // Only files named properties trigger settings export; those inside a .originals
                // directory are archived as plain files but skipped here.
                if (file.getName().equals("properties")) {
                    Objects.requireNonNull(file.getParentFile());

                    if (!file.getParentFile().getName().equals(".originals")) {
                        final Properties p = new Properties();

                        p.load(new ByteArrayInputStream(bytes));

                        // These two properties choose the settings to load and also form the entry
                        // name: emulation X with id 7 gives _config_/X_7.yml.
                        final String emul = p.getProperty("emulation");
                        final String id = p.getProperty("id");

                        Useropts useropts = new Useropts();

                        useropts.setCurrentEmulation(this, emul, id);

                        final Writer writer = new StringWriter();

                        useropts.yamlify(Useropts.Scope.CONFIGURATION, writer);
                        out.putNextEntry(new ZipEntry(String.format("_config_/%s_%s.yml", emul, id)));
                        out.write(writer.toString().getBytes(UTF_8));
                        out.closeEntry();

                        // emulator-wide and default settings are written once per emulation
                        if (!doneEmulations.contains(emul)) {
                            doneEmulations.add(emul);
                            {
                                final Writer emulationWriter = new StringWriter();

                                useropts.yamlify(Useropts.Scope.EMULATOR, emulationWriter);
                                out.putNextEntry(new ZipEntry(String.format("_config_/%s.yml", emul)));
                                out.write(emulationWriter.toString().getBytes(UTF_8));
                                out.closeEntry();
                            }

                            // A fresh instance is needed because the default configuration is
                            // loaded separately from the package's own.
                            useropts = new Useropts();

                            useropts.setCurrentEmulation(this, emul, "default");

                            final Writer defaultWriter = new StringWriter();

                            useropts.yamlify(Useropts.Scope.CONFIGURATION, defaultWriter);
                            out.putNextEntry(new ZipEntry(String.format("_config_/%s_default.yml", emul)));
                            out.write(defaultWriter.toString().getBytes(UTF_8));
                            out.closeEntry();
                        }
                        // At this point useropts is the default-configuration instance if the
                        // block above ran, otherwise the per-package one; its GLOBAL scope is what
                        // gets written, only once per export.
                        if (!hasGlobalUseropts) {
                            final Writer defaultWriter = new StringWriter();

                            useropts.yamlify(Useropts.Scope.GLOBAL, defaultWriter);
                            out.putNextEntry(new ZipEntry("_config_/_global_.yml"));
                            out.write(defaultWriter.toString().getBytes(UTF_8));
                            out.closeEntry();
                            hasGlobalUseropts = true;
                        }
                    }
                }
            }

            final File snapshotsDir = new File(getFilesDir(), "snapshots");

            // The same list is reused for snapshots, and their returned bytes are not needed.
            all.clear();
            collectFiles(snapshotsDir, all);

            for (final File file: all) {
                writeFileToZip(file, out, "_snapshots_");
            }

            // marker entry that identifies the archive as a backup of this app
            out.putNextEntry(new ZipEntry("8bw"));
            // Import accepts the archive only if this entry exists with exactly these bytes.
            out.write("8bw".getBytes(UTF_8));

            out.closeEntry();
            // Closed before success is reported, so the archive is complete when the activity
            // finishes; the later close from try-with-resources has no further effect.
            out.close();

            setResult(RESULT_OK);
            Toast.makeText(
                    DataImportExportActivity.this,
                    getResources().getString(R.string.export_done, FileUtil.getFileName(DataImportExportActivity.this, uri)),
                    Toast.LENGTH_SHORT).show();
            finish();
        } catch (final IOException exc) {
            Log.v(DataImportExportActivity.class.getSimpleName(),"Exception occured", exc);

            showError(exc);
        }
    }

    /**
     * Deletes children depth first, then the directory itself, and a plain file has no children so
     * it is just deleted. After the first failed child the remaining children are not tried and
     * the directory is kept, so false can leave part of the tree in place.
     */
    private static boolean deleteRecursively(final File file) {
        boolean success = true;
        final File[] children = file.listFiles();

        if (children != null) {
            for (final File child : children) {
                if (success && deleteRecursively(child)) {
                    success = true;
                } else {
                    success = false;
                }
            }
        }

        if (success) {
            success = file.delete();
        }

        return success;
    }

    /**
     * Reads the current entry to its end in 2048-byte chunks. An empty entry returns null rather
     * than an empty array.
     */
    private byte[] readEntryBytes(final ZipInputStream zipInputStream) throws IOException {
        final byte[] data = new byte[2048];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;

        while ((count = zipInputStream.read(data)) > 0) {
            out.write(data, 0, count);
        }

        if (out.size() > 0) {
            return out.toByteArray();
        }

        return null;
    }

    /**
     * Adds readable regular files under dir, depth first, skipping any directory named androidTest
     * at any depth. A missing or unlistable dir adds nothing.
     */
    private void collectFiles(final File dir, final List<File> filled) {
        final File[] files = dir.listFiles();

        if (files != null) {
            for (final File file : files) {
                if (file.isFile() && file.canRead()) {
                    filled.add(file);
                }

                if (file.isDirectory() && !file.getName().equals("androidTest")) {
                    collectFiles(file, filled);
                }
            }
        }
    }

    /**
     * The archive is read and checked in full before anything on disk changes, so a rejected
     * archive leaves existing data as it was.
     */
    private void importData(final Uri uri) {
        try (final ZipInputStream zipInputStream = new ZipInputStream(getContentResolver().openInputStream(uri))) {
            final Map<String, byte[]> entries = new HashMap<>();
            // The first entry is read before the name check. A file name not ending in .zip,
            // ignoring case, rejects the archive without reading further.
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            final String filename = FileUtil.getFileName(DataImportExportActivity.this, uri);

            if (!filename.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                Log.v(DataImportExportActivity.class.getSimpleName(),filename.toLowerCase(Locale.getDefault()) + " does not end with .zip");

                showError(null);
                return;
            }

            boolean has8bw = false;
            boolean dubious = false;

            while (zipEntry != null) {
                // The marker's content is consumed here. The name 8bw matches none of the stored
                // prefixes, so it is not kept in entries.
                if (zipEntry.getName().equals("8bw")) {
                    final byte[] content = readEntryBytes(zipInputStream);

                    if (content != null && Arrays.equals(content, "8bw".getBytes(UTF_8))) {
                        has8bw = true;
                    }
                }

                // entry names that leave a base directory would write outside the app's files;
                // the part after the prefix is checked, as that is what import writes
                final String entryPath = zipEntry.getName().substring(zipEntry.getName().indexOf('/') + 1);
                // A name without '/' gives indexOf -1, so the whole name is checked. The appended
                // '/' lets an empty remainder such as "_config_/" pass, since it resolves to
                // /a/b/c/d itself.
                if (!(new File("/a/b/c/d", entryPath).getCanonicalPath() + "/").startsWith("/a/b/c/d/")) {
                    // For example "_packages_/../x" resolves to "/a/b/c/x" and fails the prefix
                    // test. A single such entry rejects the whole archive.
                    dubious = true;
                }

                // Only entries under these four prefixes are kept, keyed by their full name;
                // closeEntry skips the rest.
                if (zipEntry.getName().startsWith("_files_/")
                        || zipEntry.getName().startsWith("_packages_/")
                        || zipEntry.getName().startsWith("_snapshots_/")
                        || zipEntry.getName().startsWith("_config_/")) {
                    final byte[] content = readEntryBytes(zipInputStream);

                    // Empty entries come back null and are dropped, so an empty file in the
                    // archive is not recreated.
                    if (content != null) {
                        entries.put(zipEntry.getName(), content);
                    }
                }

                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }

            zipInputStream.close();

            if (has8bw && !dubious) {
                // Existing packages and snapshots are removed first, so the restore replaces them
                // rather than merging; a failed deletion is not checked.
                for (final String dirName: Arrays.asList("packages", "snapshots")) {
                    final File dir = new File(getFilesDir(), dirName);

                    if (dir.exists()) {
                        deleteRecursively(dir);
                    }
                }

                for (final String entryName: entries.keySet()) {
                    // Splitting at the first '/' undoes the export naming:
                    // _packages_/packages/x/properties is written to
                    // <filesDir>/packages/x/properties.
                    final String[] parts = entryName.split("/", 2);
                    File file = null;

                    if (parts[0].equals("_packages_") || parts[0].equals("_snapshots_")) {
                        file = new File(getFilesDir(), parts[1]);
                    } else if (parts[0].equals("_config_")) {
                        // Config entries are loaded into settings instead of being written as
                        // files; HashMap iteration gives them no fixed order among themselves or
                        // relative to the file writes.
                        final Useropts useropts = new Useropts();

                        useropts.readFromYaml(DataImportExportActivity.this, new StringReader(new String(entries.get(entryName), UTF_8)));
                    }

                    if (file != null) {
                        if (file.getParentFile() != null) {
                            // Missing parent directories are created, and if that fails the entry
                            // is skipped without error.
                            if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                                if (entries.get(entryName) != null) {
                                    try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                        fileOutputStream.write(entries.get(entryName));
                                    }
                                }
                            }
                        }
                    }
                }

                final Intent resultData = new Intent();
                // The extra lets the caller tell a completed restore apart from an export, which
                // sets RESULT_OK without data.
                resultData.putExtra("restored", true);
                setResult(RESULT_OK, resultData);
                Toast.makeText(this, R.string.import_done, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (dubious) {
                    Log.v(DataImportExportActivity.class.getSimpleName(),filename.toLowerCase(Locale.getDefault()) + "has security issues");
                }

                if (!has8bw) {
                    Log.v(DataImportExportActivity.class.getSimpleName(),filename.toLowerCase(Locale.getDefault()) + "has no 8bw file");
                }

                // Marker and path failures both end in the same invalid-backup alert; the specific
                // reason goes only to the log.
                showError(null);
            }
        } catch (final IOException exc) {
            Log.v(DataImportExportActivity.class.getSimpleName(),"Exception occured", exc);

            showError(exc);
        }
    }

    /**
     * With an exception its localized message is shown; with null, the invalid-backup text
     * formatted with the app name is shown.
     */
    private void showError(final Throwable exc) {
        if (exc != null) {
            showAlert(getResources().getString(R.string.error_title), exc.getLocalizedMessage());
        } else {
            showAlert(getResources().
                    getString(R.string.error_title),
                    getResources().getString(R.string.invalid_backup, getString(R.string.app_name)));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_import_export);

        // The insets listener is installed only on Lollipop and later, and it pads the root
        // layout's top by the system window inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemBars.applyInsetsListener(this, insets -> findViewById(R.id.root_layout).setPadding(0, insets.getSystemWindowInsetTop(), 0, 0));
        }

        // Export asks the system to create an application/zip document with the suggested name
        // EightBitWondersData.zip; the chosen location comes back through exportLauncher.
        findViewById(R.id.export_button).setOnClickListener(v -> {
            final Runnable doIt = () -> {
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_TITLE, "EightBitWondersData.zip");
                intent.setType("application/zip");
                exportLauncher.launch(intent);
            };

            runWithStoragePermission(null, doIt, null, doIt);
        });

        // Import first shows a warning dialog, and only OK opens the picker, whose choice comes
        // back through importLauncher.
        findViewById(R.id.import_button).setOnClickListener(v -> {
            final DialogBuilder dialogBuilder = new DialogBuilder(v.getContext());

            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            dialogBuilder.setTitle(R.string.import_title);
            dialogBuilder.setMessage(R.string.import_warning);
            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                final Runnable doIt = () -> {
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_TITLE, "EightBitWondersData.zip");
                    intent.setType("application/zip");
                    importLauncher.launch(intent);
                };

                runWithStoragePermission(null, doIt, null, doIt);
            });
            DialogBuilder.showDialog(dialogBuilder.create());
        });
    }
}
