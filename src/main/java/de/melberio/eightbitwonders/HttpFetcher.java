/*
 * Runs one GET per call: it may swap in a TLS socket factory, sets timeouts, reads the whole body
 * into memory and wraps status and bytes in a small response, disconnecting the connection on
 * every path.
 */
package de.melberio.eightbitwonders;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * Fetches a URL with a GET over HttpURLConnection (HTTPS through {@link TlsTrustProvider}) and
 * answers its status and body. A URL whose TLS handshake fails answers status 999, the code's
 * mark for a URL or SSL failure; an unreachable host throws its IOException.
 */
final class HttpFetcher implements Downloader.HttpExecutor {
	private final Context context;

	HttpFetcher(Context context) {
		// The application context is kept, so the fetcher holds no activity alive.
		this.context = context.getApplicationContext();
	}

	@Override
	public Downloader.HttpResponse execute(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection instanceof HttpsURLConnection) {
				TlsTrustProvider provider = TlsTrustProvider.getInstance();
				// The socket factory is replaced only when the trust provider is available;
				// otherwise the platform's default TLS applies.
				if (provider.isAvailable(context)) {
					provider.configure(context);
					SSLContext ssl = SSLContext.getInstance(provider.isLegacyTls() ? "TLSv1.2" : "TLS");
					ssl.init(null, new TrustManager[]{provider.createTrustManager(context, url)}, null);
					((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
				}
			}
			// Timeouts in milliseconds: 10 s to connect, 30 s per read; a timeout throws an
			// IOException to the caller.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			byte[] body = null;
			// A status of 400 or more reads the error stream, which may be null, leaving the body
			// null.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					for (int len; (len = in.read(chunk)) >= 0; ) {
						bytes.write(chunk, 0, len);
					}
					body = bytes.toByteArray();
				}
			}
			return response(status, body);
		} catch (SSLHandshakeException | GeneralSecurityException e) {
			// Handshake and security-setup failures become status 999 with no body; other
			// IOExceptions still propagate.
			return response(999, null);
		} finally {
			connection.disconnect();
		}
	}

	private static Downloader.HttpResponse response(int status, byte[] body) {
		return new Downloader.HttpResponse() {
			@Override
			public int getStatusCode() {
				return status;
			}

			@Override
			public byte[] getBody() {
				return body;
			}
		};
	}
}
