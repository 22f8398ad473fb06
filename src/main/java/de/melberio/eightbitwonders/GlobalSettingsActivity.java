/*
 * Backs an Android screen that saves the app's package and snapshot storage to a ZIP document the
 * user picks and restores it from one. The buttons set up in onCreate open a document picker
 * through the two launchers, whose callbacks pass the chosen Uri to exportToZip or importFromZip.
 * Export stores every readable file under packages and snapshots with a _packages_ or _snapshots_
 * prefix, YAML settings from Useropts under _config_, and finally an 8bw marker entry. Import
 * first reads all entries into memory and rejects the archive if the marker is missing or an entry
 * name escapes its base. Only then does it delete packages and snapshots and write the entries
 * back; success ends the activity with RESULT_OK, failure shows an alert.
 */
package de.melberio.eightbitwonders;

import android.content.Intent;
import android.net.Uri;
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
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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

/**
 * Allow for exporting and importing package data, settings and snapshots
 */
public final class GlobalSettingsActivity extends BaseActivity {
    /**
     * contract for file dialog to generate ZIP file
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultStarter<>(), result -> {
        // The picker result carries the created document's Uri in getData; with no result or no
        // Uri nothing is exported.
        if (result != null && result.getData() != null) {
            exportToZip(result.getData());
        }
    });
    /**
     * contract for file dialog to restore from ZIP file
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultStarter<>(), result -> {
        // Same guard as for export: without a picked document Uri no import starts.
        if (result != null && result.getData() != null) {
            importFromZip(result.getData());
        }
    });

    /**
     * utility function to save a file to a ZIP archive
     *
     * @param file   file to save
     * @param out    ZIP file stream
     * @param prefix path in the archive gets changed to fit
     * @return binary content of the newly added ZIP entry, or Null on failure
     * @throws IOException reading, writing or archiving files failed
     */
    private byte[] addFileToZip(final File file, final ZipOutputStream out, final String prefix) throws IOException {
        byte[] archiveData;

        // The entry name is the absolute path with the files dir swapped for the prefix, e.g.
        // <filesDir>/packages/p1/properties becomes _packages_/packages/p1/properties, which
        // import later splits back into packages/p1/properties.
        out.putNextEntry(new ZipEntry(file.getAbsolutePath().replace(getFilesDir().getAbsolutePath(), prefix)));
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by one read; an empty file gives a
            // zero-length array, read returns 0, and an empty array is returned rather than null.
            archiveData = new byte[in.available()];
            if (in.read(archiveData) >= 0) {
                out.write(archiveData);
            } else {
                archiveData = null;
            }
            // If reading or writing throws, the entry is left open and the IOException reaches
            // exportToZip's handler.
            out.closeEntry();
        }
        return archiveData;
    }

    /**
     * Save all packages, the generic profiles and all snapshots to a ZIP file
     *
     * @param zipFileName Output file name (given by the user)
     */
    private void exportToZip(final Uri zipFileName) {
        try {
            final OutputStream outResource = getContentResolver().openOutputStream(zipFileName);
            final ZipOutputStream out = new ZipOutputStream(outResource);

            List<File> listOfFiles = new LinkedList<>();
            List<String> configuredEmulators = new LinkedList<>();

            File filesDir = getFilesDir();

            // Gathers every readable file below packages, recursing into subfolders, in listFiles
            // order.
            collectFiles(new File(filesDir, "packages"), listOfFiles);
            boolean globalConfigFound = false;
            for (File file : listOfFiles) {
                byte[] archiveData = addFileToZip(file, out, "_packages_");

                // Every package's properties file, except copies kept in an .originals folder,
                // also triggers export of the matching settings profiles.
                if (file.getName().equals("properties") && !Objects.requireNonNull(file.getParentFile()).getName().equals(".originals")) {
                    Properties properties = new Properties();

                    properties.load(new ByteArrayInputStream(archiveData));

                    String emulation = properties.getProperty("emulation");

                    Useropts useropts = new Useropts();

                    // Loads the stored settings for this package's emulation and id so they can be
                    // serialised below.
                    useropts.setCurrentEmulation(this, emulation, properties.getProperty("id"));

                    StringWriter profileStream = new StringWriter();

                    useropts.yamlify(Useropts.Scope.CONFIGURATION, profileStream);

                    // For emulation "emu" and id "abc" this gives _config_/emu_abc.yml.
                    String profileFileName = String.format("_config_/%s_%s.yml", emulation, properties.getProperty("id"));

                    out.putNextEntry(new ZipEntry(profileFileName));
                    out.write(profileStream.toString().getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();

                    // Emulator-wide settings and the emulation's default profile are written once
                    // per emulation; a later package of the same emulation skips this block
                    // because its name is already in configuredEmulators.
                    if (!configuredEmulators.contains(emulation)) {
                        configuredEmulators.add(emulation);

                        StringWriter emulatorStream = new StringWriter();

                        useropts.yamlify(Useropts.Scope.EMULATOR, emulatorStream);

                        String emulatorFileName = String.format("_config_/%s.yml", emulation);

                        out.putNextEntry(new ZipEntry(emulatorFileName));
                        out.write(emulatorStream.toString().getBytes(StandardCharsets.UTF_8));
                        out.closeEntry();

                        // useropts now refers to the default profile, so when the global block
                        // below runs in this same iteration it serialises from this object.
                        useropts = new Useropts();
                        useropts.setCurrentEmulation(this, emulation, "default");

                        StringWriter defaultStream = new StringWriter();

                        useropts.yamlify(Useropts.Scope.CONFIGURATION, defaultStream);

                        String defaultName = String.format("_config_/%s_default.yml", emulation);

                        out.putNextEntry(new ZipEntry(defaultName));
                        out.write(defaultStream.toString().getBytes(StandardCharsets.UTF_8));
                        out.closeEntry();
                    }

                    // Global settings are written only once, from the first non-original
                    // properties file met; with no such file the archive has no _global_.yml.
                    if (!globalConfigFound) {
                        StringWriter globalStream = new StringWriter();

                        useropts.yamlify(Useropts.Scope.GLOBAL, globalStream);

                        out.putNextEntry(new ZipEntry("_config_/_global_.yml"));
                        out.write(globalStream.toString().getBytes(StandardCharsets.UTF_8));
                        out.closeEntry();

                        globalConfigFound = true;
                    }
                }
            }

            filesDir = getFilesDir();
            File snapshotsDir = new File(filesDir, "snapshots");

            // The same list is reused for snapshots after clearing it; snapshot files get no
            // settings entries.
            listOfFiles.clear();
            collectFiles(snapshotsDir, listOfFiles);
            for (File file : listOfFiles) {
                addFileToZip(file, out, "_snapshots_");
            }
            // The marker is the last entry; importFromZip refuses any archive without it holding
            // exactly these bytes.
            out.putNextEntry(new ZipEntry("8bw"));
            out.write("8bw".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // Closing finishes the ZIP structure and also closes the document stream; the export
            // is only complete after this.
            out.close();
            setResult(RESULT_OK);
            Toast.makeText(this, getResources().getString(R.string.export_done, FileUtil.getFileName(this, zipFileName)), Toast.LENGTH_SHORT).show();
            finish();
        } catch (IOException e) {
            // On any IOException the activity stays open and an alert shows the exception message.
            Log.v(GlobalSettingsActivity.class.getSimpleName(), "Exception occured", e);
            showError(e);
        }
    }

    /**
     * utility function to delete a file or folder from the app storage
     *
     * @param dir file or folder to delete
     * @return True when delete was successful, False otherwise
     */
    private static boolean deleteRecursively(final File dir) {
        // listFiles returns null for a plain file, so files skip the loop and go straight to
        // delete.
        File[] allContents = dir.listFiles();
        boolean didDeleteAllChildren = true;

        if (allContents != null) {
            for (final File file : allContents) {
                // The && short-circuits: after the first failed child, later siblings are not
                // tried and the folder itself is kept.
                didDeleteAllChildren = didDeleteAllChildren && deleteRecursively(file);
            }
        }
        if (didDeleteAllChildren) {
            return dir.delete();
        } else {
            // Reached only when a child failed, so this always returns false.
            return didDeleteAllChildren;
        }
    }

    /**
     * utility function to copy the content of a ZIP archive entry into a byte array
     *
     * @param in stream to extract data from
     * @return byte array with the content of the stream are copied from
     * @throws IOException reading from the ZIP stream failed
     */
    private byte[] readEntryBytes(final ZipInputStream in) throws IOException {
        // Copies the current entry in 2048-byte chunks until read reports the entry's end.
        byte[] entryBuffer = new byte[2048];
        ByteArrayOutputStream entryBufferOut = new ByteArrayOutputStream();
        int numBytesRead;

        while ((numBytesRead = in.read(entryBuffer)) > 0) {
            entryBufferOut.write(entryBuffer, 0, numBytesRead);
        }
        // A zero-length entry yields null, so callers treat empty entries as missing.
        if (entryBufferOut.size() > 0) {
            return entryBufferOut.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * utility function to get all files which could get saved to the app storage
     *
     * @param dir  directory to look for files
     * @param list list to add the files of interest to
     */
    private void collectFiles(final File dir, final List<File> list) {
        File[] filesList = dir.listFiles();

        if (filesList != null) {
            for (File file : filesList) {
                // Only readable regular files are added; unreadable ones are skipped without
                // notice.
                if (file.isFile() && file.canRead()) {
                    list.add(file);
                }
                // Subfolders named androidTest are not entered, at any depth.
                if (file.isDirectory() && !file.getName().equals("androidTest")) {
                    collectFiles(file, list);
                }
            }
        }
    }

    /**
     * Restore app storage from a ZIP file
     *
     * @param zipFileName Name of the ZIP file to use
     */
    private void importFromZip(final Uri zipFileName) {
        try {
            final InputStream inResource = getContentResolver().openInputStream(zipFileName);
            final ZipInputStream in = new ZipInputStream(inResource);
            Map<String, byte[]> archiveContent = new HashMap<>();
            ZipEntry entry = in.getNextEntry();
            String selectedRestoreFile = FileUtil.getFileName(this, zipFileName);

            // The check uses the document's display name, case-insensitively, so "Backup.ZIP"
            // passes; other names get the generic invalid-backup alert.
            if (!selectedRestoreFile.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                Log.v(GlobalSettingsActivity.class.getSimpleName(), selectedRestoreFile.toLowerCase(Locale.getDefault()) + " does not end with .zip");
                in.close();
                showError(null);
                return;
            }

            boolean markerFound = false;
            boolean securityIssue = false;

            while (entry != null) {
                // The marker only counts if its content matches exactly; an empty marker entry
                // reads as null and fails.
                if (entry.getName().equals("8bw")) {
                    byte[] marker = readEntryBytes(in);

                    if ((marker != null) && Arrays.equals(marker, "8bw".getBytes(StandardCharsets.UTF_8))) {
                        markerFound = true;
                    }
                }

                // Each name is resolved against a fixed base; a name such as "../x" canonicalises
                // to /a/b/c/x, which lacks the base prefix, and flags the whole archive.
                File testFileName = new File("/a/b/c/d", entry.getName());

                if (!testFileName.getCanonicalPath().startsWith("/a/b/c/d")) {
                    securityIssue = true;
                }

                // Only names with these prefixes are kept, keyed by name; a repeated name keeps
                // the later content and empty entries are dropped.
                if (entry.getName().startsWith("_files_/") || entry.getName().startsWith("_packages_/") ||
                        entry.getName().startsWith("_snapshots_/") || entry.getName().startsWith("_config_/")) {
                    byte[] content = readEntryBytes(in);

                    if (content != null) {
                        archiveContent.put(entry.getName(), content);
                    }
                }
                // closeEntry skips whatever part of the entry was not read, so ignored entries
                // don't disturb the stream.
                in.closeEntry();
                entry = in.getNextEntry();
            }
            in.close();

            // All checks finish before anything is deleted, so a rejected archive leaves the
            // current storage untouched.
            if (!markerFound || securityIssue) {
                if (securityIssue) {
                    Log.v(GlobalSettingsActivity.class.getSimpleName(), selectedRestoreFile.toLowerCase(Locale.getDefault()) + "has security issues");
                }
                if (!markerFound) {
                    Log.v(GlobalSettingsActivity.class.getSimpleName(), selectedRestoreFile.toLowerCase(Locale.getDefault()) + "has no 8bw file");
                }
                showError(null);
                return;
            }

            // Existing packages and snapshots folders are removed before restoring; a failed
            // delete is ignored and leftovers stay beside the restored files.
            List<String> cleanDirs = Arrays.asList("packages", "snapshots");

            for (String dir : cleanDirs) {
                File destFileName = new File(getFilesDir(), dir);

                if (destFileName.exists()) {
                    deleteRecursively(destFileName);
                }
            }

            // only files that stay inside the app's files directory get written
            String filesDirPrefix = getFilesDir().getCanonicalPath() + File.separator;

            for (String fileName : archiveContent.keySet()) {
                // Splitting at the first slash turns _packages_/packages/p1/properties into
                // "_packages_" and "packages/p1/properties"; every kept name contains a slash, so
                // names[1] exists.
                String[] names = fileName.split("/", 2);
                File destFileName = null;

                if (names[0].equals("_packages_") || names[0].equals("_snapshots_")) {
                    destFileName = new File(getFilesDir(), names[1]);
                } else if (names[0].equals("_config_")) {
                    // Config entries are applied through Useropts rather than written as files;
                    // HashMap order decides the order they are applied in.
                    new Useropts().readFromYaml(this, new StringReader(new String(archiveContent.get(fileName), StandardCharsets.UTF_8)));
                }
                // Parent folders are created as needed; if that fails, the file is skipped without
                // an error.
                if ((destFileName != null) && (destFileName.getParentFile() != null)
                        && destFileName.getCanonicalPath().startsWith(filesDirPrefix)
                        && (destFileName.getParentFile().exists() || destFileName.getParentFile().mkdirs())) {
                    if (archiveContent.get(fileName) != null) {
                        try (FileOutputStream localStream = new FileOutputStream(destFileName)) {
                            localStream.write(archiveContent.get(fileName));
                        }
                    }
                }
            }

            Intent intentResult = new Intent();

            // The "restored" extra tells the calling activity that storage was replaced.
            intentResult.putExtra("restored", true);
            setResult(RESULT_OK, intentResult);
            Toast.makeText(this, R.string.import_done, Toast.LENGTH_SHORT).show();
            finish();
        } catch (IOException e) {
            Log.v(GlobalSettingsActivity.class.getSimpleName(), "Exception occured", e);
            showError(e);
        }
    }

    /**
     * Show messages to inform user about unexpected behaviour
     *
     * @param e Error to inform about. When no errors, message is passed as Null
     */
    private void showError(final Throwable e) {
        // A null argument means a rejected archive and shows the generic invalid-backup message
        // with the app name.
        if (e != null) {
            showAlert(getResources().getString(R.string.error_title), e.getLocalizedMessage());
        } else {
            showAlert(getResources().getString(R.string.error_title), getResources().getString(R.string.invalid_backup, getString(R.string.app_name)));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings);

        // Export asks the user to create a new ZIP document with a suggested name; the result goes
        // to exportLauncher.
        findViewById(R.id.export_button).setOnClickListener(v -> {
            Runnable openPicker = () -> {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_TITLE, "EightBitWondersData.zip");
                intent.setType("application/zip");
                exportLauncher.launch(intent);
            };

            // The same runnable is passed in two slots, so the file dialog opens on either of
            // those outcomes of runWithStoragePermission.
            runWithStoragePermission(null, openPicker, null, openPicker);
        });
        // Import first shows a warning dialog; the picker opens only after the user confirms with
        // OK.
        findViewById(R.id.import_button).setOnClickListener(v -> {
            final DialogBuilder dialog = new DialogBuilder(v.getContext());
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setTitle(R.string.import_title);
            dialog.setMessage(R.string.import_warning);
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
                Runnable openPicker = () -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_TITLE, "EightBitWondersData.zip");
                    intent.setType("application/zip");
                    importLauncher.launch(intent);
                };

                // Same two-slot pattern as the export button, so the picker opens on either
                // outcome.
                runWithStoragePermission(null, openPicker, null, openPicker);
            });
            DialogBuilder.showDialog(dialog.create());
        });
    }
}
