/*
 * Reads YAML manifests that list extra files, each with MD5 hashes and URL parts, checks which
 * files are already on disk, and fetches the missing ones. prepareAssetDownload and
 * prepareDirectoryDownload parse a manifest and check it with verifyFiles against each file and
 * its '__md5__' sidecar. They return a LoadResult only when something is incomplete, and null
 * otherwise. The LoadResult's URLs must be set before download runs: download probes those hosts
 * with checkForServices and then calls DownloadManifest.downloadFiles. downloadFiles joins the
 * parts, checks the hash, unzips zip files, and writes each file with its hash, falling back to a
 * cached zip when needed. Files go under the cache directory's additional_downloads folder, or
 * beside the manifest for a directory download.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Holds the Android context whose cache directory, assets and string resources the instance
 * methods use; the static helpers take a context or a stream instead.
 */
public class Downloader {
	/**
	 * Tag for all log output here; it is LoadResult's simple name, so these logs appear under
	 * 'LoadResult'.
	 */
	private static final String logTag = LoadResult.class.getSimpleName();
	private final Context context;

	public Downloader(Context context) {
		this.context = context;
	}

	static String getFileName(final String srcWithTarget) throws MalformedURLException {
		return srcWithTarget.contains(">") ?
				srcWithTarget.split(">", 2)[1] :
				new File(new URL(srcWithTarget).getPath()).getName();
	}

	// Rejects archives whose entries would resolve outside of their target directory.
	private static void checkZipEntries(final @NonNull ZipInputStream zis)
			throws IOException {
		// Every entry is scanned before deciding, and a read error counts the same as an escaping
		// entry, so both end in one 'zip damaged.' IOException.
		boolean result = true;
		try {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				// Each name is resolved against the fixed path /a/b/c/d. For example, '../x'
				// canonicalizes to /a/b/c/x, which fails the prefix test.
				if (!new File("/a/b/c/d", zipEntry.getName()).getCanonicalPath()
						.startsWith("/a/b/c/d")) {
					result = false;
				}
			}
		} catch (IOException ignored) {
			result = false;
		}
		if (!result) {
			throw new IOException("zip damaged.");
		}
	}

	@NonNull
	static List readFileNames(@NonNull final InputStream in) {
		return DownloadManifest.fromStream(in).getFileNames();
	}

	/**
	 * Checks cacheDir/additional_downloads/<filename> first, then a bundled asset of the same
	 * name. The asset stream is opened only to test that it exists and is closed at once. Any
	 * IOException from open, including a missing asset, yields false.
	 */
	public static boolean existsInCacheOrAssets(@NonNull final Context context,
	                                            @NonNull final String filename) {
		if (new File(context.getCacheDir() + "/additional_downloads/" + filename).exists())
			return true;
		try {
			final InputStream asset = context.getResources().getAssets().open(filename);
			if (asset != null)
				try {
					asset.close();
				} catch (final IOException ignored) {
				}
			return true;
		} catch (final IOException ignored) {
			return false;
		}
	}


	private boolean verifyFiles(final String path,
	                            @NonNull final DownloadManifest manifest,
	                            @NonNull final List fileNames) throws IOException {

		boolean result = true;
		for (final String filename : (List<String>) fileNames) {
			final String filePath;
			if (new File(path).isAbsolute())
				filePath = path + "/" + filename;
			else
				filePath = context.getCacheDir() + "/additional_downloads/" + path + "/" + filename;
			if (!new File(filePath).canRead()) {
				Log.v(logTag, String.format("%s missing", filePath));
				result = false;
			} else if (!new File(filePath + "__md5__").canRead()) {
				Log.v(logTag, String.format("%s hash missing", filePath));
				result = false;
			} else {
				// An empty sidecar gives a null hash, which containsHash compares with equals and
				// so counts as a mismatch.
				final BufferedReader reader = new BufferedReader(new FileReader(filePath + "__md5__"));
				final String hashValue = reader.readLine();
				reader.close();
				if (!manifest.containsHash(filename, hashValue)) {
					Log.v(logTag, String.format("%s hash error [%s is wrong]", filePath, hashValue != null ? hashValue : "<null>"));
					result = false;
				}
			}

		}
		return result;
	}

	/**
	 * Minimum length of a test-mode download in milliseconds. The callers sleep for the rest, so a
	 * download that took 600 ms sleeps 1400 ms.
	 */
	private long getMinDelayMillis() {
		return 2000;
	}

	/**
	 * A downloaded copy under cacheDir/additional_downloads takes precedence over the bundled
	 * asset of the same name. The caller owns the returned stream and must close it. A name found
	 * in neither place ends in the IOException from the asset manager.
	 */
	public static InputStream openAdditionalFile(@NonNull final Context context,
	                                             final @NonNull String filename)
			throws IOException {
		final File cachePath = new File(context.getCacheDir() + "/additional_downloads/" + filename);
		return cachePath.exists() ?
				new FileInputStream(cachePath) :
				context.getResources().getAssets().open(filename);

	}

	/**
	 * Checks only the entries marked required, so optional files may still be missing or stale
	 * when this returns true.
	 */
	private boolean verifyRequiredFiles(final String path, @NonNull final DownloadManifest manifest)
			throws IOException {
		return verifyFiles(path, manifest, manifest.getRequiredFileNames());
	}


	/**
	 * Holds the whole archive in memory, lets checkZipEntries reject it if any entry escapes, then
	 * extracts each file entry under targetDirectory. Existing files are overwritten, and
	 * directory entries only create their directory.
	 */
	private static void unzip(final @NonNull InputStream input, final @NonNull File targetDirectory)
			throws IOException {
		final byte[] chunk = new byte[8192];
		// The scan reads its own copy, so the extraction below starts from the first entry.
		final byte[] data = readAll(input);
		checkZipEntries(new ZipInputStream(new ByteArrayInputStream(data)));
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
			while (true) {
				final ZipEntry zipEntry = zis.getNextEntry();
				if (zipEntry == null)
					break;
				final File destFile = new File(targetDirectory, zipEntry.getName());

				// Any entry whose canonical path falls outside the target directory is skipped
				// rather than written.
				if (!destFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath()))
					continue;

				File parentFile = destFile;
				if (!zipEntry.isDirectory()) {
					parentFile = destFile.getParentFile();
				}
				// Missing parent directories are created; a failed mkdirs aborts the whole
				// extraction with FileNotFoundException.
				if (parentFile != null && !parentFile.isDirectory()) {
					if (!parentFile.mkdirs()) {
						throw new FileNotFoundException("Failed to ensure directory: " +
								parentFile.getAbsolutePath());
					}
				}
				if (zipEntry.isDirectory())
					continue;
				try {
					try (FileOutputStream fos = new FileOutputStream(destFile)) {
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies only this entry's bytes.
						while ((len = zis.read(chunk)) >= 0) {
							fos.write(chunk, 0, len);
						}
					}
				} finally {
					// Runs even when writing fails, so a partly written file still gets the
					// entry's time; getTime returns -1 for an unknown time, and neither -1 nor 0
					// is applied.
					final long time = zipEntry.getTime();
					if (time > 0)
						destFile.setLastModified(time);
				}
			}
		}
	}

	/**
	 * Reads the stream to its end into one array without closing it.
	 */
	private static byte[] readAll(final @NonNull InputStream input) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] chunk = new byte[8192];
		for (int len; (len = input.read(chunk)) >= 0; ) {
			bytes.write(chunk, 0, len);
		}
		return bytes.toByteArray();
	}

	private boolean hasZipInCache(@NonNull final DownloadManifest manifest) {
		if (manifest.getFallbackUrl() != null) {
			final File path = new File(context.getCacheDir(), "additional_downloads");
			if (path.isDirectory()) {
				final File zipFile = new File(path, new File(manifest.getFallbackUrl().getPath()).getName());
				return zipFile.exists();

			}
		}
		return false;
	}


	/**
	 * Reads each dir's bundled '<dir>/additional_downloads.yml' in order and stops at the first
	 * dir that does not fully verify. It returns one LoadResult for the whole list, whose host
	 * URLs come from that first incomplete dir's manifest. It returns null when every dir
	 * verifies, and a missing asset manifest throws IOException.
	 */
	public final LoadResult prepareAssetDownload(final @NonNull List dirs)
			throws IOException {
		final List<URL> urls = new ArrayList<>();
		for (final String dir : (List<String>) dirs) {
			@NonNull final DownloadManifest manifest =
					DownloadManifest.fromReader(new BufferedReader(
							new InputStreamReader(context.getResources()
									.getAssets()
									.open(dir + "/additional_downloads.yml"))));
			if (!isDownloaded(dir, manifest)) {
				urls.addAll(Arrays.asList(manifest.getHostUrls()));
				LoadResult loadResult = new LoadResult() {
					@Override
					boolean isComplete() {
						// Counts as complete when each required file of each dir exists under the
						// cache. Hashes are not checked here, and an unreadable manifest counts as
						// incomplete.
						for (final String dir : (List<String>) dirs) {
							try {
								for (final String filename : (List<String>) DownloadManifest.fromReader(new BufferedReader(
										new InputStreamReader(context.getResources()
												.getAssets()
												.open(dir + "/additional_downloads.yml"))))
										.getRequiredFileNames()) {
									final String filePath = context.getCacheDir() + "/additional_downloads/" + dir + "/" + filename;
									if (!new File(filePath).exists()) {
										return false;
									}
								}
							} catch (IOException e) {
								return false;
							}
						}
						return true;
					}

					@Override
					void download(final @Nullable List fetchers) throws DownloadManifest.DownloadException, IOException {
						// The start time is taken once, so in test mode the minimum delay is
						// measured from the start of the whole call, not per dir.
						final long currentTime = System.currentTimeMillis();
						for (final String dir : (List<String>) dirs) {

							final DownloadManifest manifest =
									DownloadManifest.fromReader(new BufferedReader(
							   		 new InputStreamReader(context.getResources()
											.getAssets()
											.open(dir + "/additional_downloads.yml"))));
							if (BaseActivity.isInTestMode())
								BaseActivity.onTestDownload(context, dir, manifest);
							final String downloadPath = context.getCacheDir() + "/additional_downloads/" + dir;
							// Only dirs whose required files fail verification are downloaded; a
							// dir with all required files verified is skipped even if optional
							// files are missing.
							if (!verifyRequiredFiles(dir, manifest)) {
								final File dirFile = new File(downloadPath);
								if (!dirFile.exists()) {
									// mkdirs is only tried when the folder is missing; a failure
									// becomes an IOException with the localized message.
									if (!dirFile.mkdirs())
										throw new IOException(context.getString(R.string.could_not_create_directory));
								}
								// checkForServices probes the hosts again for each dir that needs
								// a download.
								manifest.downloadFiles(context, fetchers, dirFile, checkForServices());
								try {
									if (BaseActivity.isInTestMode()) {
										// Pads a test-mode download to getMinDelayMillis: after
										// 500 ms it sleeps 1500 ms, and after 2500 ms it does not
										// sleep.
										long delay = getMinDelayMillis() - (System.currentTimeMillis() - currentTime);
										if (delay > 0) {
											try {
												Thread.sleep(delay);
											} catch (final InterruptedException e) {
												// Interruption is turned into an unchecked exception
												// rather than declared.
												throw new RuntimeException(e);
											}
										}
									}
								} catch (final ClassCastException e) {
									throw new RuntimeException(e);
								}
							}
						}
					}
				};
				// checkForServices iterates this array, so it must be set before download is
				// called.
				loadResult.setUrls(urls.toArray(new URL[urls.size()]));
				return loadResult;
			}

		}
		return null;
	}

	private boolean isDownloaded(final @NonNull String dir, final @NonNull DownloadManifest manifest)
			throws IOException {
		// Fully downloaded means every manifest file, required or optional, is present with a
		// matching hash sidecar.
		return verifyFiles(dir, manifest, manifest.getFileNames());
	}

	/**
	 * Works on one directory whose manifest is '<dir>/additional_downloads.yml' and whose files
	 * lie beside it. verifyFiles looks in dir itself only when dir is absolute. It returns null
	 * when everything verifies or the manifest file does not exist.
	 */
	public final LoadResult prepareDirectoryDownload(final @NonNull String dir) {
		final DownloadManifest manifest;
		try {
			manifest = DownloadManifest.fromStream(new FileInputStream(dir + "/additional_downloads.yml"));
			if (!isDownloaded(dir, manifest)) {
				LoadResult loadResult = new LoadResult() {
					@Override
					boolean isComplete() {
						// Re-reads the manifest each time and tests only that the required files
						// exist; an unreadable manifest reports incomplete.
						try {
							for (final String filename : (List<String>) DownloadManifest.fromStream(new FileInputStream(dir + "/additional_downloads.yml")).getRequiredFileNames()) {
								String filePath = dir + "/" + filename;
								if (!new File(filePath).exists()) {
									return false;
								}
							}
							return true;
						} catch (IOException e) {
							return false;
						}
					}

					@Override
					void download(final List fetchers) throws DownloadManifest.DownloadException {
						// When the fallback zip is already cached, both the test hook and the
						// minimum test delay are skipped.
						boolean hasZipInCache = hasZipInCache(manifest);
						if(BaseActivity.isInTestMode() && !hasZipInCache)
							BaseActivity.onTestDownload(context, dir, manifest);
						long startTime = System.currentTimeMillis();

						// There is no verification step first; downloadFiles itself skips each
						// file whose sidecar already matches a manifest hash.
						manifest.downloadFiles(context, fetchers, new File(dir), checkForServices());
						try {
							if (BaseActivity.isInTestMode() && !hasZipInCache) {
								long delay = getMinDelayMillis() - (System.currentTimeMillis() - startTime);
								if (delay > 0) {
									try {
										Thread.sleep(delay);
									} catch (final InterruptedException e) {
										throw new RuntimeException(e);
									}
								}
							}
						} catch (final ClassCastException e) {
							throw new RuntimeException(e);
						}
					}
				};
				loadResult.setUrls(manifest.getHostUrls());
				return loadResult;
			}
		} catch (IOException e) {
			// A missing manifest, reported as FileNotFoundException or on API 26+ as
			// NoSuchFileException, means there is nothing to download. Any other IO error is
			// rethrown unchecked.
			if ((!(e instanceof FileNotFoundException)) &&
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(e instanceof NoSuchFileException)))
				throw new RuntimeException(e);
		}

		return null;
	}

	/**
	 * Result of one fetch. downloadFiles accepts a 2xx status with a non-null body and treats
	 * status 999 as a URL error.
	 */
	interface HttpResponse {
		int getStatusCode();

		byte[] getBody();
	}

	/**
	 * downloadFiles tries the executors in list order for each part until one returns an accepted
	 * response. An SSLProtocolException marks a URL error, and any other IOException moves on to
	 * the next executor.
	 */
	interface HttpExecutor {
		HttpResponse execute(URL url) throws IOException;
	}

	/**
	 * Pending download returned by the prepare methods: isComplete tests the current files, and
	 * download fetches the missing ones. setUrls must run before checkForServices.
	 */
	public abstract static class LoadResult {
		private URL[] urls;

		private static boolean shouldSkipServiceCheck() {
			// In test mode the network probe is skipped unless tests allow network access, and
			// checkForServices then reports no service.
			return BaseActivity.isInTestMode() && !BaseActivity.allowsNetworkInTests();
		}

		/**
		 * Probes the hosts in order by opening a TCP connection with a 1500 ms timeout on a worker
		 * thread while this thread waits. It returns true at the first reachable host and false
		 * when none answers. The port is the URL's explicit port or the protocol default, e.g. 443
		 * for https.
		 */
		final boolean checkForServices() {

			Log.v(logTag, "checkForServices started");
			if (shouldSkipServiceCheck()) {
				return false;
			}
			for (final URL url : urls) {
				// A new list for each host carries that host's single result from the worker
				// thread back to this thread.
				final List<Boolean> checkResult = new LinkedList<>();
				final Thread serviceChecker = new Thread(() -> {
					Boolean reachable;
					try {
						final int port = (url.getPort() >= 0) ? url.getPort() : url.getDefaultPort();
						final Socket socket = new Socket();
						final InetSocketAddress inetSocket =
								new InetSocketAddress(url.getHost(), port);
						socket.connect(inetSocket, 1500);
						socket.close();
						Log.v(logTag, "checkForServices: success for " + url.getHost());
						reachable = Boolean.TRUE;
					} catch (final IOException e) {
						reachable = Boolean.FALSE;
						Log.v(logTag, "checkForServices: fail for " + url.getHost());

					}
					// Added and announced under the lock the waiter checks under, so no result is
					// missed.
					synchronized (checkResult) {
						checkResult.add(reachable);
						checkResult.notifyAll();
					}
				});
				serviceChecker.start();
				try {
					synchronized (checkResult) {
						// The loop covers spurious wakeups and a result posted before wait is
						// reached.
						while (checkResult.isEmpty()) {
							checkResult.wait();
						}
						if (checkResult.get(0) == Boolean.TRUE) {
							Log.v(logTag, "checkForServices return true");
							return true;
						}
					}
				} catch (final InterruptedException e) {
					// An interrupt while waiting aborts the probe with an unchecked exception.
					throw new RuntimeException(e);
				}
			}
			Log.v(logTag, "checkForServices return false");
			return false;
		}

		final void setUrls(final URL[] urls) {
			// Stores a copy, so later changes to the caller's array do not affect the probe list;
			// a null array throws NullPointerException here.
			this.urls = urls.clone();
		}

		abstract boolean isComplete();

		/**
		 * fetchers is passed on to downloadFiles as its list of HttpExecutor objects.
		 */
		abstract void download(@Nullable final List fetchers) throws DownloadManifest.DownloadException, IOException;
	}

	/**
	 * Parsed manifest: an optional fallback-url naming a zip, and files, each with a name, a
	 * required flag and alternative downloads. Each download lists URL parts, which are joined in
	 * order and checked against its MD5 hash.
	 */
	public static final class DownloadManifest {

		/**
		 * Lowercase hex digits, so md5Hex always produces lowercase output.
		 */
		private final static char[] hexArray = "0123456789abcdef".toCharArray();
		private URL fallbackUrl;
		private List files;

		/**
		 * Compares the MD5 of content with expectedHash ignoring case, so 'AB12…' matches 'ab12…';
		 * a null expectedHash throws NullPointerException.
		 */
		static boolean hashMatches(final @NonNull byte[] content, final String expectedHash) {
			try {
				return md5Hex(content).toLowerCase(Locale.ROOT).equals(expectedHash.toLowerCase(Locale.ROOT));
			} catch (final NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		static DownloadManifest fromStream(@NonNull final InputStream in) {
			return fromMap(new org.yaml.snakeyaml.Yaml().load(in));
		}

		static DownloadManifest fromReader(@NonNull final Reader in) {
			return fromMap(new org.yaml.snakeyaml.Yaml().load(in));
		}

		/**
		 * A null map yields no files and no fallback URL. A missing 'required' means optional, a
		 * missing 'downloads' gives an empty list, null file items are skipped, and malformed URLs
		 * become RuntimeException. The expected shape is files: [{name, required, downloads:
		 * [{hash, parts: [url, …]}]}].
		 */
		private static DownloadManifest fromMap(Map map) {
			DownloadManifest result = new DownloadManifest();
			result.files = new LinkedList();
			if (map != null) {
				if (map.get("fallback-url") != null)
					try {
						result.fallbackUrl =
								new URL((String) map.get("fallback-url"));
					} catch (MalformedURLException e) {
						throw new RuntimeException(e);
					}
				else
					result.fallbackUrl = null;

				final List fileMaps = (List) map.get("files");
				if (fileMaps != null) {

					for (final Object fileMapObj : fileMaps) {
						final Map fileMap = (Map) fileMapObj;
						if (fileMap == null)
							continue;
						FileEntry fileEntry = new FileEntry();
						fileEntry.name = (String) fileMap.get("name");
						if (fileMap.get("required") != null) {
							fileEntry.required = (Boolean) fileMap.get("required");
						} else {
							fileEntry.required = false;
						}

						final List downloads = new LinkedList();
						final List jsonDownloads = (List) fileMap.get("downloads");
						if (jsonDownloads != null)
							for (Object downloadMapObj : jsonDownloads) {
								final Map downloadMap = (Map) downloadMapObj;
								DownloadSource source = new DownloadSource();
								source.hash = (String) downloadMap.get("hash");
								final List parts = new LinkedList();
								// Parts keep their YAML order, which is the order in which their
								// bytes are joined.
								for (final Object part : (List) downloadMap.get("parts")) {
									try {
										parts.add(new URL((String) part));
									} catch (final MalformedURLException e) {
										throw new RuntimeException(e);
									}
								}

								source.parts = parts;
								downloads.add(source);
							}

						fileEntry.downloads = downloads;
						result.files.add(fileEntry);
					}
				}
			}
			return result;
		}

		/**
		 * Writes content, with its hash sidecar, to the target path recorded in the exception;
		 * null content writes nothing.
		 */
		static void saveToExceptionPath(final @NonNull DownloadManifest.DownloadException e,
		                                final @Nullable byte[] content)
				throws IOException {
			writeFileWithHash(e.getFilePath(), content);
		}

		/**
		 * Encodes the 16-byte MD5 digest as 32 hex characters, high nibble first, so byte 0x3f
		 * becomes '3f'.
		 */
		private static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] hash = digest.digest();

			char[] hexChars = new char[hash.length * 2];
			for (int j = 0; j < hash.length; j++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255 before the nibbles
				// are taken.
				int v = hash[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		}

		/**
		 * Writes the data file first, then '<path>__md5__' holding the MD5 hex computed from
		 * content, which is the sidecar verifyFiles reads. Null content does nothing.
		 */
		static void writeFileWithHash(final @NonNull String path, final @Nullable byte[] content)
				throws IOException {
			if (content != null) {
				final FileOutputStream out = new FileOutputStream(path);
				out.write(content);
				out.close();

				FileWriter hashWriter = new FileWriter(path + "__md5__");
				try {
					hashWriter.write(md5Hex(content));
					hashWriter.close();
				} catch (final NoSuchAlgorithmException e) {
					throw new RuntimeException(e);
				}
			}
		}

		@SuppressWarnings("unchecked")
		List getHashes(final @NonNull String filename) {
			final List result = new LinkedList();
			for (final Object fileObj : files) {
				final FileEntry file = (FileEntry) fileObj;
				if (file.name.equals(filename)) {
					for (final Object downloadObj : file.downloads) {
						result.add(((DownloadSource) downloadObj).hash);
					}
				}
			}
			return result;
		}

		/**
		 * Returns every entry name in manifest order, including optional entries.
		 */
		List getFileNames() {
			final List result = new LinkedList();
			for (final Object fileObj : files) {
				result.add(((FileEntry) fileObj).name);
			}
			return result;
		}

		URL[] getHostUrls() {
			final List<URL> result = new ArrayList<>();
			if (fallbackUrl != null) {
				try {
					result.add(new URL(
							fallbackUrl.getProtocol(),
							fallbackUrl.getHost(),
							fallbackUrl.getPort(),
							""));
				} catch (final MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Object fileObj : files) {
				final FileEntry file = (FileEntry) fileObj;
				for (final Object downloadObj : file.downloads) {
					final DownloadSource download = (DownloadSource) downloadObj;
					for (final URL part : (List<URL>) download.parts) {
						try {
							result.add(new URL(
									part.getProtocol(),
									part.getHost(),
									part.getPort(),
									""));
						} catch (final MalformedURLException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
			return result.toArray(new URL[result.size()]);
		}

		List getRequiredFileNames() {
			final List result = new LinkedList();
			for (final Object fileObj : files) {
				if (((FileEntry) fileObj).required)
					result.add(((FileEntry) fileObj).name);
			}
			return result;
		}

		URL getFallbackUrl() {
			return fallbackUrl;
		}

		/**
		 * True when any download of an entry with this name has exactly this hash string; unlike
		 * hashMatches, the comparison is case-sensitive.
		 */
		boolean containsHash(final String filename, final String hash) {
			for (final Object fileObj : files) {
				final FileEntry file = (FileEntry) fileObj;
				if (file.name.equals(filename)) {
					for (final Object downloadObj : file.downloads) {
						if (((DownloadSource) downloadObj).hash.equals(hash))
							return true;
					}
				}
			}
			return false;
		}

		/**
		 * For each entry with downloads, a readable file with a matching sidecar is skipped.
		 * Otherwise, when services are available, its downloads are tried in order and the first
		 * whose joined parts match its MD5 is kept; zip files are also extracted into path. If
		 * none succeeds and a fallback URL exists, the same-named entry is copied from the cached
		 * zip. A still-missing required file throws DownloadException, while a missing optional
		 * file is only logged.
		 */
		private void downloadFiles(
				final @NonNull Context context,
				final @NonNull List executors,
				final @NonNull File path,
				final boolean servicesAvailable) throws DownloadManifest.DownloadException {
			files:
			for (final Object fileObj : files) {
				final FileEntry file = (FileEntry) fileObj;
				File targetPath = new File(path, file.name);
				File targetHashPath = new File(path, file.name + "__md5__");
				// If the sidecar names one of this entry's hashes, processing continues with the
				// next file; read errors fall through to downloading.
				if (targetPath.canRead() && targetHashPath.canRead()) {
					try {
						final BufferedReader reader = new BufferedReader(new FileReader(targetHashPath));
						final String hashValue = reader.readLine();
						reader.close();
						if (hashValue != null) {
							for (final Object sourceObj : file.downloads) {
								if (hashValue.equals(((DownloadSource) sourceObj).hash))
									continue files;
							}
						}
					} catch (final IOException ignored) {
					}

				}
				boolean downloaded = false;
				boolean urlError = false;
				if (!file.downloads.isEmpty()) {
					String finalDownloadedHash = null;
					for (final Object downloadObj : file.downloads) {
						final DownloadSource download = (DownloadSource) downloadObj;
						// Once one download has succeeded, the remaining alternatives are passed
						// over.
						if (!downloaded) {
							final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

							if (servicesAvailable) {
								for (final Object partObj : download.parts) {
									final URL part = (URL) partObj;
									final byte[] resultBytes;
									{
										byte[] tmpBytes = null;
										// For this part the executors are tried in list order, and
										// the first 2xx response with a body wins.
										for (final Object executorObj : executors) {
											final HttpResponse response;
											try {
												Log.v(logTag, "execute called for " + executorObj + " with " + part);
												response = ((HttpExecutor) executorObj).execute(part);
												Log.v(logTag, "execute for " + executorObj + " with " + part + "returned " + response.getStatusCode());
												if (response.getStatusCode() < 300 &&
														response.getStatusCode() >= 200 &&
														response.getBody() != null) {
													tmpBytes = response.getBody();
													break;
												}
												// urlError follows the last executor that answered.
												// Status 999 or an SSLProtocolException sets it, any
												// other rejected status clears it, and a plain
												// IOException leaves it unchanged.
												if (response.getStatusCode() == 999) {
													urlError = true;
												} else {
													urlError = false;
												}
											} catch (SSLProtocolException e) {
												urlError = true;
											} catch (final IOException e) {
												Log.v(logTag, "Error executing " + part + ", reason: " + e.getMessage());
											}
										}
										resultBytes = tmpBytes;
									}
									if (resultBytes != null) {
										Log.v(logTag, "Writing from " + part + " to bytearray");

										bytes.write(resultBytes, 0, resultBytes.length);
										downloaded = true;
									} else {
										// If no executor could fetch a part, this whole download
										// is abandoned, along with the bytes of its earlier parts.
										downloaded = false;
										break;
									}
								}
								if (downloaded) {
									// The parts are hashed together, so parts p1 and p2 must match
									// the single hash of p1 followed by p2.
									downloaded = hashMatches(bytes.toByteArray(), download.hash);
									Log.v(logTag, "hash match for byte array: " + String.valueOf(downloaded));
									if (downloaded) {
										finalDownloadedHash = download.hash;
									}
								}
								if (downloaded) {

									try {
										Log.v(logTag, "Writing from byte array to " + targetPath);
										// A zip is extracted into path and also stored whole under
										// its own name. An unzip failure marks the download failed
										// before anything else is written.
										if (file.name.endsWith(".zip")) {
											unzip(new ByteArrayInputStream(bytes.toByteArray()), path);
										}
										try (final FileOutputStream out = new FileOutputStream(targetPath)) {
											out.write(bytes.toByteArray());
										}
										try (final FileWriter md5 = new FileWriter(targetHashPath)) {
											// The sidecar gets the manifest hash exactly as
											// written, so a later containsHash finds the same
											// string.
											md5.write(finalDownloadedHash);
										}

									} catch (final IOException e) {
										Log.v(logTag, "Error writing from byte array to " + targetPath, e);
										downloaded = false;
									}
								}
							}
						}
					}
					// Fallback when nothing was downloaded, even if services were unavailable. The
					// fallback URL's last path segment names a zip in
					// cacheDir/additional_downloads, whose entry with this file's name is copied
					// to path.
					if((!downloaded) && (fallbackUrl != null)) {
						Log.v(logTag, "Checking for zip");
						final File dir = new File(context.getCacheDir(), "additional_downloads");
						if (dir.isDirectory() || dir.mkdirs()) {
							final File zipFile = new File(dir, new File(fallbackUrl.getPath()).getName());
							Log.v(logTag, zipFile.getAbsolutePath() + " exists: " + (zipFile.exists()?"true":"false"));
							try (final ZipFile zf = new ZipFile(zipFile)) {
								final ZipEntry entry = zf.getEntry(file.name);
								if(entry != null) {
									Log.v(logTag,file.name + "found");
									File destFile = new File(path, entry.getName());

									// An entry resolving outside path is not copied, and the file
									// stays undownloaded.
									if (destFile.getCanonicalPath().startsWith(path.getCanonicalPath())) {
										final byte[] chunk = new byte[8192];
										final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
										final InputStream is = zf.getInputStream(entry);
										int len;
										while ((len = is.read(chunk)) >= 0) {
											bytes.write(chunk, 0, len);
										}
										Log.v(logTag, "Writing data from zipfile to" + targetPath.getAbsolutePath());
										// The sidecar gets the MD5 computed from the entry's
										// bytes.
										writeFileWithHash(targetPath.getAbsolutePath(), bytes.toByteArray());
										downloaded = true;

									}
								}
								else {
									Log.v(logTag, file.name + "not found");
								}
							} catch (final IOException e) {
								// A missing zip (FileNotFoundException, or NoSuchFileException on
								// API 26+) or an invalid one (ZipException) leaves the file
								// undownloaded; any other IO error is rethrown unchecked.
								if(!((e instanceof FileNotFoundException) ||
									 (e instanceof ZipException) ||
									 ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (e instanceof NoSuchFileException)))) {
									throw new RuntimeException(e);
								}
							}
						}
					}


					if (!downloaded) {
						if (file.required) {
							// Duplicate hashes across downloads are listed once, in first-seen
							// order.
							final List hashes = new LinkedList();
							for (final Object sourceObj : file.downloads) {
								final DownloadSource source = (DownloadSource) sourceObj;
								if (!hashes.contains(source.hash))
									hashes.add(source.hash);

							}
							// The source is the folder name plus the file name, so path
							// '/c/additional_downloads/games' and 'a.rom' give 'games/a.rom'.
							// filePath is the absolute target that saveToExceptionPath writes to.
							throw new DownloadException(
									targetPath.getAbsolutePath(),
									path.getName() + "/" + file.name,
									hashes,
									fallbackUrl,
									urlError);
						} else {
							if (urlError)
								Log.v("Downloader", "sslError for " + file.name);

						}
					}

				}
			}
		}

		/**
		 * One alternative way to obtain a file: URL parts joined in order, and the MD5 hex of the
		 * joined bytes.
		 */
		public static class DownloadSource {
			private String hash;
			private List parts;
		}

		/**
		 * A manifest file: its name relative to the download folder, whether its absence makes
		 * downloadFiles throw, and its DownloadSources, tried in order.
		 */
		public static class FileEntry {
			private String name;
			private boolean required;
			private List downloads;
		}

		/**
		 * Raised for a required file that could not be obtained. It carries the target path, the
		 * accepted hashes, the fallback URL and whether a URL error was seen. retryable starts
		 * true and changes only through setRetryable.
		 */
		public static final class DownloadException extends Exception {
			private final String filePath;
			private final boolean sslError;
			private final String source;
			private final URL fallbackUrl;
			private final List hashes;
			private boolean retryable = true;

			DownloadException(String filePath, String source, List hashes, URL fallbackUrl, boolean sslError) {
				// The hashes are copied into a new list, so later changes to the argument do not
				// show here; a null argument gives an empty list.
				this.hashes = new LinkedList();
				this.filePath = filePath;
				this.sslError = sslError;
				this.source = source;
				if (hashes != null) {
					this.hashes.addAll(hashes);
				}
				this.fallbackUrl = fallbackUrl;
			}

			boolean isRetryable() {
				return retryable;
			}

			boolean hasSslError() {
				return sslError;
			}

			void setRetryable(final boolean retryable) {
				this.retryable = retryable;

			}

			List getHashes() {
				return hashes;
			}

			@NonNull
			String getFilePath() {
				return filePath;
			}

			@NonNull
			String getSource() {
				return source;
			}

			@Nullable
			URL getFallbackUrl() {
				return fallbackUrl;
			}
		}

	}

}
