/*
 * Performs one HTTP call to the portfolio service in the background and hands the parsed JSON
 * object to the callback on the main thread. On any failure it hands over null instead. The
 * parameters are form-encoded once and sent as the URL query for GET or as the request body for
 * POST.
 */
package pl.fenrator.myfundpl20;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

final class PortfolioManagementRequest extends AsyncTask<Void, Void, JSONObject> {
	/**
	 * Not called if the task was cancelled; receives null on any failure.
	 */
	interface Callback { void complete(JSONObject result); }

	private final String endpoint;
	private final boolean post;
	private final Map<String, String> parameters;
	private final Callback callback;

	PortfolioManagementRequest(String endpoint, boolean post, Map<String, String> parameters, Callback callback) {
		this.endpoint = endpoint;
		this.post = post;
		this.parameters = parameters;
		this.callback = callback;
	}

	@Override protected JSONObject doInBackground(Void... ignored) {
		HttpURLConnection connection = null;
		try {
			Uri.Builder builder = new Uri.Builder();
			for (Map.Entry<String, String> value : parameters.entrySet()) builder.appendQueryParameter(value.getKey(), value.getValue());
			String query = builder.build().getEncodedQuery();
			String address = AppLanguage.apiUrl("https://portfolio-service.example/" + endpoint);
			// AppLanguage.apiUrl may already add a query, so the parameters are joined with "&" in
			// that case.
			if (!post) address += (address.contains("?") ? "&" : "?") + query;
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			if (post) {
				byte[] body = query.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length is the UTF-8 byte count, not the character count, and lets the body
				// stream without buffering.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream output = connection.getOutputStream()) { output.write(body); }
			}
			// For status 400 and above the error stream is read, so a JSON error body from the
			// server still reaches the callback.
			InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (stream == null) return null;
			try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				for (int count; (count = source.read(buffer)) != -1;) output.write(buffer, 0, count);
				// A body that is not a JSON object throws and ends as null.
				return new JSONObject(output.toString("UTF-8"));
			}
		} catch (Exception error) {
			// Network, HTTP and parse errors all become null.
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override protected void onPostExecute(JSONObject result) { callback.complete(result); }
}
