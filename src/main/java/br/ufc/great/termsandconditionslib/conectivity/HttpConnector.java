package br.ufc.great.termsandconditionslib.conectivity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a web service answer as text.
 */
public class HttpConnector {

	/**
	 * Applies to connecting and to each read separately, so a slow body can take longer than five
	 * seconds in total.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	public HttpConnector(Context context) {
	}

	/**
	 * Asks for the text in a language for an app; both go as the "lang" and "app" query
	 * parameters. The app name comes already encoded for a URL.
	 */
	public String getStringFromWebService(String address, String lang, String appName) {
		// lang is appended as given, so it must already be usable in a query string.
		return getStringFromWebService(address + "?lang=" + lang + "&app=" + appName);
	}

	/**
	 * GETs the address and returns the body as UTF-8 text, or null when the service cannot be
	 * reached or does not answer 200.
	 */
	public String getStringFromWebService(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A non-200 answer returns before the body is read; the finally still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				body.write(buffer, 0, read);
			}
			in.close();
			// Decoded once at the end, so a multi-byte character split across two buffer reads
			// stays whole.
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
