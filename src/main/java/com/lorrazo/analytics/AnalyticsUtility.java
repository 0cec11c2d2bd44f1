/*
 * Uploads event files to an analytics endpoint over HTTPS and reports problems to Logcat and
 * Firebase Crashlytics. postEvent reads the whole file into memory and opens a configured
 * HttpsURLConnection through getConnection. It writes the bytes with writeBytes, then reads the
 * body with readInput on HTTP 200 or with readError otherwise, and turns the outcome into a
 * PostResult. The file is deleted only when the reply carries a quoted OK or NOK marker, so other
 * failures leave it on disk for a later try. postEventVolley sends the same bytes through a shared
 * Volley queue and hands its PostResult to a callback, deleting nothing.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrazo.utility.Utility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AnalyticsUtility {
    /**
     * Milliseconds since the Unix epoch as a decimal string; BatchUtility puts it in batch file
     * names, so two batches named in the same millisecond differ only by their uid suffix.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Writes to Logcat and to the Crashlytics breadcrumb log; a Crashlytics failure goes to logEx
     * instead of being thrown, so callers can log without a try block.
     */
    public static void logD(String message) {
        Log.d(TAG, message);
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            logEx(new Exception("Failed to log to crashlytics.", e));
        }
    }

    /**
     * Wraps the throwable in a fixed-message Exception before recording it as a non-fatal; if
     * Crashlytics fails it only writes to Logcat and never calls logD, so logD and logEx cannot
     * recurse into each other.
     */
    public static void logEx(Throwable e) {
        try {
            Log.e(TAG, "logEx", e);
            FirebaseCrashlytics.getInstance().recordException(new Exception("CANative exception.", e));
        } catch (Exception ex) {
            Log.e(TAG, "logEx: Failed to send to crashlytics.", ex);
        }
    }

    /**
     * Checks existence first so a missing path gives a FileNotFoundException naming the path; the
     * caller owns the returned stream and must close it.
     */
    public static FileInputStream getFileInputStream(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) throw new FileNotFoundException("File not found: " + filePath);
        return new FileInputStream(file);

    }

    public static void writeBytes(byte[] bytes, HttpsURLConnection connection) throws IOException {
        // Fixed-length mode sends a Content-Length of bytes.length instead of buffering the body
        // inside the connection, and it must be set before getOutputStream connects.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream os = connection.getOutputStream();
        os.write(bytes);
        os.flush();
    }

    public static void writeFile(FileInputStream fileInputStream, HttpsURLConnection connection) throws IOException {
        // Chunked mode lets the body be streamed without knowing its total length; it copies 4096
        // bytes at a time, and the finally block closes both streams even if a read or write
        // throws, with a failed file close only logged.
        connection.setChunkedStreamingMode(4096);
        OutputStream os = connection.getOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        try {
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                logEx(new Exception("Failed to close file input stream", e));
            }
            os.close();
        }
    }

    /**
     * Reads the whole error body as UTF-8, 4096 chars at a time; postEvent uses it for non-200
     * codes, where getInputStream would throw instead of returning the body.
     */
    public static String readError(HttpsURLConnection connection) throws IOException {
        InputStream errorStream = connection.getErrorStream();
        BufferedInputStream bufferedErrorStream = new BufferedInputStream(errorStream);
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(bufferedErrorStream, StandardCharsets.UTF_8));
        StringBuilder errorResponse = new StringBuilder();
        char[] errorBuffer = new char[4096];
        int errorLength;
        while ((errorLength = errorReader.read(errorBuffer)) != -1) {
            errorResponse.append(errorBuffer, 0, errorLength);
        }
        try {
            // Only the underlying stream is closed, after the body is fully read, so a close
            // failure is logged and the text is still returned.
            errorStream.close();
        } catch (Exception e) {
            logEx(new Exception("Failed to close error stream", e));
        }
        return errorResponse.toString();
    }

    /**
     * Same read loop as readError but over the success stream; an IOException during the read
     * propagates to the caller.
     */
    public static String readInput(HttpsURLConnection connection) throws IOException {
        InputStream inputStream = connection.getInputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8));
        StringBuilder inputResponse = new StringBuilder();
        char[] inputBuffer = new char[4096];
        int inputLength;
        while ((inputLength = inputReader.read(inputBuffer)) != -1) {
            inputResponse.append(inputBuffer, 0, inputLength);
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            logEx(new Exception("Failed to close input stream", e));
        }
        return inputResponse.toString();
    }

    public static HttpsURLConnection getConnection(String urlString, String method) throws IOException {
        // Shorthand for a request whose body is not gzip-encoded.
        return getConnection(urlString, method, false);
    }

    /**
     * Configures but does not connect: the connection opens on the first getOutputStream or
     * getResponseCode call, and the cast to HttpsURLConnection needs an https URL.
     */
    public static HttpsURLConnection getConnection(String urlString, String method, boolean isCompressed) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (isCompressed) {
            // Tells the server the body is already gzip-compressed, while Content-Type still names
            // the JSON inside it.
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        connection.setRequestProperty("Accept", "*/*");
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Both timeouts are 120000 ms, so one stalled connect plus one stalled read can take up to
        // 240 s per request.
        connection.setConnectTimeout(120000);
        connection.setReadTimeout(120000);
        return connection;
    }

    /**
     * Fills in the fixed endpoint, a device id from Utility.getAndroidIdMD5 and the fixed token
     * string, then delegates; the device id only ever appears in error messages.
     */
    public static PostResult postEvent(Context context, String filePath) {
        String deviceId = Utility.getAndroidIdMD5(context);
        String url = "https://analytics.example/post_event/";
        String idToken = "periodic_work";
        return postEvent(url, filePath, deviceId, idToken);
    }

    /**
     * Catches each Exception and returns it as a PostResult: fileErr if the file can't be read,
     * connectionErr if opening, writing or reading fails, okOrNok when the body holds a quoted OK
     * (only on 200) or NOK (on any code), and otherErr for any other reply.
     */
    public static PostResult postEvent(String audrixUrl, String filePath, String deviceId, String idToken) {
        String response;
        // The extension only picks the Content-Encoding header; the bytes are sent exactly as
        // stored, with no compression done here.
        boolean isCompressed = filePath.endsWith(".gz");
        byte[] bytes;
        try {
            bytes = FileUtility.readFile(filePath);
        } catch (Exception e) {
            return PostResult.fileErr(new Exception("Failed to read file. filePath: " + filePath + ", deviceId: " + deviceId));
        }
        HttpsURLConnection connection;
        try {
            connection = getConnection(audrixUrl, "POST", isCompressed);
        } catch (Exception e) {
            return PostResult.connectionErr(new Exception("Failed to get connection. url: " + audrixUrl, e));
        }
        int responseCode;
        try {
            // Request properties can't change once connected, so the token header has to be set
            // before writeBytes opens the connection.
            connection.setRequestProperty("Firebase-Key", idToken);
            try {
                writeBytes(bytes, connection);
            } catch (Exception e) {
                return PostResult.connectionErr(new Exception("Failed to write file. filePath: " + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId, e));
            }
            try {
                // getResponseCode completes the request and can block for up to the read timeout.
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                return PostResult.connectionErr(new Exception("Failed to get response code. filePath:" + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId, e));
            }
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                try {
                    response = readInput(connection);
                    Log.d(TAG, "postEvent: response: " + response);
                    // A plain substring test, so a quoted marker anywhere counts, e.g. a body
                    // {"status":"OK"}; the file is deleted before returning so the same events are
                    // not posted again.
                    if (response.contains("\"OK\"") || response.contains("\"NOK\"")) {
                        deleteFile(filePath);
                        return PostResult.okOrNok(response);
                    }
                    return PostResult.otherErr(new Exception("Failed to post event. 200 but no \"OK\" or \"NOK\". respCode: " + responseCode + ", response: " + response + ", filePath:" + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId));
                } catch (Exception e) {
                    return PostResult.connectionErr(new Exception("Failed to read input. respCode: " + responseCode + ", filePath:" + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId, e));
                }
            } else {
                try {
                    response = readError(connection);
                    Log.d(TAG, "postEvent: error: " + response);
                    // On non-200 codes only NOK is a final answer: e.g. a 500 with a body holding
                    // "NOK" deletes the file, while a 500 with any other body keeps it for a
                    // retry.
                    if (response.contains("\"NOK\"")) {
                        deleteFile(filePath);
                        return PostResult.okOrNok(response);
                    }
                    return PostResult.otherErr(new Exception("Failed to post event. respCode: " + responseCode + ", error: " + response + ", filePath:" + filePath + ", url: " + audrixUrl));
                } catch (Exception e) {
                    return PostResult.connectionErr(new Exception("Failed to read error. respCode: " + responseCode + ", filePath:" + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId, e));
                }
            }
        } catch (Exception e) {
            // Catches anything the inner blocks don't; the finally disconnect runs on every return
            // after the connection was opened, including the early returns above.
            return PostResult.otherErr(new Exception("Failed to post event, unknown error. filePath:" + filePath + ", url: " + audrixUrl + ", deviceId: " + deviceId, e));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A missing file is ignored, so deleting the same path twice is harmless; a failed delete is
     * only logged.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                logEx(new Exception("Failed to delete file. filePath: " + filePath));
            }
        }
    }

    /**
     * Reads the file on the calling thread, then queues the request; the callback receives its
     * PostResult from a Volley listener, or directly if the read fails. Unlike postEvent, it
     * leaves file deletion to the caller.
     */
    public static void postEventVolley(CANativeVolleyRequest callback, Context context, String audrixUrl, String filePath, String deviceId, String idToken, int processingPriority) {
        final byte[] bytes;
        try {
            bytes = FileUtility.readFile(filePath);
        } catch (Exception e) {
            logEx(new Exception("Failed to get file input stream. filePath: " + filePath + ", deviceId: " + deviceId, e));
            // The callback still gets a fileErr, so a caller waiting for a result receives one.
            callback.onResult(PostResult.fileErr(new Exception("Failed to get file input stream. filePath: " + filePath + ", deviceId: " + deviceId)));
            return;
        }
        VolleyManager vm = VolleyManager.getInstance(context);
        Request<String> request = new StringRequest(Request.Method.POST, audrixUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response == null) {
                    callback.onResult(PostResult.connectionErr(new Exception("Response is null for file " + filePath + ", deviceId: " + deviceId)));
                    logEx(new Exception("Response is null for file " + filePath + ", deviceId: " + deviceId));
                    return;
                }
                // Volley calls this listener only for 2xx replies; unlike the 200 path of
                // postEvent, a NOK here is also recorded as a non-fatal.
                boolean isOK = response.contains("\"OK\"");
                boolean isNOK = response.contains("\"NOK\"");
                if (!isOK && !isNOK) {
                    logEx(new Exception("OtherErr for file " + filePath + "\nResp: " + response + ", deviceId: " + deviceId));
                    callback.onResult(PostResult.otherErr(new Exception("OtherErr for file " + filePath + "\nResp: " + response + ", deviceId: " + deviceId)));
                } else {
                    if (isOK) {
                        Log.d(TAG, "onResponse: OK for file " + filePath + " deviceId: " + deviceId);
                    } else {
                        Log.e(TAG, "onResponse: NOK for file " + filePath + " deviceId: " + deviceId);
                        logEx(new Exception("NOK for file " + filePath + " deviceId: " + deviceId));
                    }
                    callback.onResult(PostResult.okOrNok(response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports non-2xx statuses as errors, so a NOK body sent with an error
                // status is read from networkResponse and still treated as a final answer, as in
                // postEvent; errors without a networkResponse give an empty body.
                String errorBody = (error != null && error.networkResponse != null) ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "";
                if (errorBody.contains("\"NOK\"")) {
                    Log.e(TAG, "onErrorResponse: NOK for file " + filePath + " deviceId: " + deviceId);
                    callback.onResult(PostResult.okOrNok(errorBody));
                    return;
                }
                if (error == null) {
                    logEx(new Exception("Error is null"));
                } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    logEx(new Exception("TimeoutError or NoConnectionError", error));
                } else if (error instanceof AuthFailureError) {
                    logEx(new Exception("AuthFailureError", error));
                } else if (error instanceof ServerError) {
                    logEx(new Exception("ServerError", error));
                } else if (error instanceof NetworkError) {
                    logEx(new Exception("NetworkError", error));
                } else if (error instanceof ParseError) {
                    logEx(new Exception("ParseError", error));
                } else {
                    logEx(new Exception("Unknown error", error));
                }
                // Every error without a NOK body ends as connectionErr, including auth and parse
                // errors.
                callback.onResult(PostResult.connectionErr(new Exception("Failed to post event. filePath: " + filePath + ", deviceId: " + deviceId, error)));
            }
        }) {
            @Override
            public byte[] getBody() {
                // Returns the raw stored bytes, so a .gz file goes out still compressed.
                return bytes;
            }

            @Override
            public Map<String, String> getHeaders() {
                // A new map on each call; the token header matches the one postEvent sets.
                Map<String, String> headers = new HashMap<>();
                headers.put("Firebase-Key", idToken);
                // As in postEvent, a ".gz" file is sent as it is stored, gzip-encoded.
                if (filePath.endsWith(".gz")) headers.put("Content-Encoding", "gzip");
                return headers;
            }

            @Override
            public Priority getPriority() {
                // e.g. a priority of 64 or 100 gives IMMEDIATE and 63 gives LOW; Volley's queue
                // takes higher-priority requests first.
                return processingPriority >= 64 ? Priority.IMMEDIATE : Priority.LOW;
            }

            @Override
            public String getBodyContentType() {
                // Volley sends this as the Content-Type.
                return "application/json";
            }
        };
        // Up to 3 attempts; with the default multiplier of 1 each retry doubles the timeout, so 60
        // s, 120 s and 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000, // timeout
                2, // retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Lets the retry policy apply to connection failures and 5xx server errors too, before the
        // error listener runs.
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryServerErrors(true);
        vm.addToRequestQueue(request);
    }

    /**
     * Logcat tag for every message here; the other analytics classes log under the same string
     * literal.
     */
    public static final String TAG = "CANative";
}
