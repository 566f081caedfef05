/*
 * Static HTTP helpers that run on AsyncTask: a fire-and-forget JSON POST, a GET, and a multipart
 * JPEG upload. For the GET and the upload, a watchdog thread disconnects the connection and
 * interrupts the worker once TIMEOUT ms pass, and the worker cancels the watchdog in finally. Each
 * worker yields a ResponseResult whose error is null on success, the HTTP status on a rejected
 * status, or ERROR_TIMEOUT on an exception. onPostExecute then turns it into AjaxCallback success,
 * timeout with retry, or error calls.
 */
package com.solvator.services.api.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class Ajax {

	private static final String TAG = "vendor-ajax";

	/**
	 * Milliseconds the watchdog waits before aborting one attempt.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Total attempts, counting the first.
	 */
	private static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY = 1000;
	/**
	 * Sentinel for any exception, kept apart from real HTTP status codes.
	 */
	private static final int ERROR_TIMEOUT = -999;

	public static void postImage(final String url, final String filename, final byte[] filedata, final AjaxCallback callback) {
		uploadImageAttempt(1, url, filename, filedata, callback);
	}

	/**
	 * No callback, watchdog or retry; the status code is only logged and the body is never read.
	 */
	public static void post(final String urlString, final JSONObject json) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HttpURLConnection conn = null;

				try {
					URL url = new URL(urlString);

					conn = (HttpURLConnection) url.openConnection();

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Connection", "Keep-Alive");

					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					dos.writeBytes(json.toString());
					dos.flush();
					dos.close();

					int code = conn.getResponseCode();
					Log.d(TAG, "post: " + urlString + " response code: " + code);
				} catch (Exception e) {
					Log.e(TAG, "can't post to url: " + urlString);
				}

				return null;
			}
		}.execute();
	}

	public static void get(final String urlString, final AjaxCallback callback) {

		getAttempt(1, urlString, callback);

	}

	/**
	 * Trace: attempt 1 times out, so timeout(1) is called, then after RETRY_DELAY retry(2) and
	 * attempt 2 start. If attempt 3 also times out, timeout(3) is followed by error("timeout",
	 * -999). Any other error is reported at once, without retrying.
	 */
	private static void uploadImageAttempt(final int attempt, final String url, final String filename, final byte[] filedata, final AjaxCallback callback) {
		ImageUploaderTask uploaderTask = new ImageUploaderTask() {
			@Override
			protected void onPostExecute(ResponseResult result) {
				if (result.getError() == null) {
					callback.success(result.getResponse());
				} else if (result.getError().equals(ERROR_TIMEOUT)){
					callback.timeout(attempt);
					if (attempt < MAX_RETRIES) {
						// new Handler() binds to the calling thread's looper; onPostExecute runs
						// on the main thread, so the delayed retry and its new AsyncTask start
						// there.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								callback.retry(attempt+1);
								uploadImageAttempt(attempt+1, url, filename, filedata, callback);
							}
						}, RETRY_DELAY);
					} else {
						callback.error(result.getResponse(), result.getError());
					}
				} else {
					callback.error("error", result.getError());
				}

			}
		};

		uploaderTask.execute(new UploadImageTaskParam(url, filename, filedata));
	}

	/**
	 * Same retry flow as uploadImageAttempt. A final GET timeout reports error("", -999), because
	 * the GET worker leaves the response empty.
	 */
	private static void getAttempt(final int attempt, final String urlString, final AjaxCallback callback) {

		new AsyncGetTask(urlString) {
			@Override
			protected void onPostExecute(ResponseResult result) {
				if (result.getError() == null) {
					callback.success(result.response);
				} else if (result.getError().equals(ERROR_TIMEOUT)){
					callback.timeout(attempt);
					if (attempt < MAX_RETRIES) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								callback.retry(attempt + 1);
								getAttempt(attempt + 1, urlString, callback);
							}
						}, RETRY_DELAY);
					} else {
						callback.error(result.getResponse(), result.getError());
					}
				} else {
					callback.error("error", result.getError());
				}

			}
		}.execute();
	}

	/**
	 * Watchdog: if it is not interrupted within TIMEOUT ms, disconnecting aborts the worker's
	 * pending I/O so the worker lands in its catch.
	 */
	private static class InterruptThread implements Runnable {
		Thread parent;
		HttpURLConnection con;

		public InterruptThread(Thread parent, HttpURLConnection con) {
			this.parent = parent;
			this.con = con;
		}

		@Override
		public void run() {
			try {
				// An interrupt here means the worker finished and cancelled the watchdog.
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException ex) {
				// the request finished in time
				return;
			}
			con.disconnect();
			parent.interrupt();
		}
	}

	private static class AsyncGetTask extends AsyncTask<Void, Void, ResponseResult> {

		private String urlString;

		public AsyncGetTask(String urlString) {
			this.urlString = urlString;
		}

		@Override
		protected ResponseResult doInBackground(final Void... params) {
			HttpURLConnection conn;
			Thread interrupter = null;

			try {
				URL url = new URL(urlString);

				conn = (HttpURLConnection) url.openConnection();

				conn.setDoInput(true);
				// Caching is on, and a 304 counts as success alongside 200.
				conn.setUseCaches(true);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty ("Content-length", "0");
				conn.setRequestProperty("Connection", "Keep-Alive");

				conn.setAllowUserInteraction(false);
				// Started just before getResponseCode, which sends the request and blocks for the
				// reply, so the timeout covers connecting and reading.
				interrupter = new Thread(new InterruptThread(Thread.currentThread(), conn));
				interrupter.start();

				int code = conn.getResponseCode();
				// Any other status is returned as the error with an empty body, so Ajax calls
				// error("error", 404) for a 404, with no retry.
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
					return new ResponseResult(code, "");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					// Lines are rejoined with "\n", so a non-empty body always ends with a newline
					// and CRLF line endings become LF.
					sb.append(line + "\n");
				}
				br.close();

				return new ResponseResult(null, sb.toString());
			} catch (Exception e) {
				return new ResponseResult(ERROR_TIMEOUT, "");
			} finally {
				// Stops the watchdog so it cannot later disconnect a finished connection or
				// interrupt the pool thread.
				if (interrupter != null) {
					interrupter.interrupt();
				}
			}
		}

	}

	/**
	 * Abstract so each caller supplies onPostExecute; the body is a multipart form with a single
	 * part named "file".
	 */
	private static abstract class ImageUploaderTask extends AsyncTask<UploadImageTaskParam, Void, ResponseResult> {

		@Override
		protected ResponseResult doInBackground(UploadImageTaskParam... params) {
			HttpURLConnection conn;
			Thread interrupter = null;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Must match the boundary in the Content-Type header and the delimiters written into
			// the body.
			String boundary = "*****";
			int maxBufferSize = 1024 * 1024;

			UploadImageTaskParam param = params[0];

			try {
				// ------------------ CLIENT REQUEST

				URL url = new URL(param.url);
				// Open a HTTP connection to the URL
				conn = (HttpURLConnection) url.openConnection();
				// Allow Inputs
				conn.setDoInput(true);
				// Allow Outputs
				conn.setDoOutput(true);
				// Don't use a cached copy.
				conn.setUseCaches(false);
				// Use a post method.
				conn.setRequestMethod("POST");

				// Started before getOutputStream, so the timeout covers connecting, sending the
				// image and reading the reply.
				interrupter = new Thread(new InterruptThread(Thread.currentThread(), conn));
				interrupter.start();

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("ENCTYPE", "multipart/form-data");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				//Write file
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + param.filename + "\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd);

				dos.writeBytes(lineEnd);

				// Writes in chunks of at most 1 MiB: 2,500,000 bytes go out as 1,048,576,
				// 1,048,576 and 402,848. An empty array writes nothing, leaving an empty part.
				for (int offset = 0; offset < param.imageData.length; offset += maxBufferSize) {
					int bufferSize = Math.min(param.imageData.length - offset, maxBufferSize);
					dos.write(param.imageData, offset, bufferSize);
				}

				dos.writeBytes(lineEnd);
				// The closing delimiter is the boundary followed by "--".
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// ------------------ read the SERVER RESPONSE
				int code = conn.getResponseCode();
				// Unlike the GET, only 200 counts as success here.
				if (code != HttpURLConnection.HTTP_OK) {
					return new ResponseResult(code, "");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();

				ResponseResult result = new ResponseResult(null, sb.toString());

				// By now getResponseCode has already sent the request; this only releases the
				// stream.
				dos.flush();
				dos.close();

				return result;

			} catch (MalformedURLException ex) {
				// A malformed URL gets error 0 rather than ERROR_TIMEOUT, so Ajax reports
				// error("error", 0) without retrying.
				return new ResponseResult(0, "error");
			} catch (Exception e) {
				return new ResponseResult(ERROR_TIMEOUT, "timeout");
			} finally {
				if (interrupter != null) {
					interrupter.interrupt();
				}
			}
		}
	}

	/**
	 * Holder for the single argument passed to execute.
	 */
	private static class UploadImageTaskParam {

		public String url;
		public byte[] imageData;
		public String filename;

		public UploadImageTaskParam(String url, String filename, byte[] imageData) {
			this.url = url;
			this.imageData = imageData;
			this.filename = filename;
		}
	}

	/**
	 * error is null on success, otherwise an HTTP status, 0 or ERROR_TIMEOUT. Being an Integer, it
	 * is compared with equals against the autoboxed sentinel.
	 */
	private static class ResponseResult {
		private Integer error = null;
		private String response = null;

		public ResponseResult(Integer error, String response) {
			this.error = error;
			this.response = response;
		}

		public String getResponse() {
			return response;
		}

		public Integer getError() {
			return error;
		}
	}

}
