/*
 * Sends one event file through AnalyticsUtility.postEventVolley and retries failed posts itself,
 * up to four attempts with a 1.5 second pause between them, before handing the final result to the
 * callback. send and onResult pair up through m_isSending: each send sets it, and onResult accepts
 * only the first result per send. The callback's onRetry can cut the retries short.
 */
package com.lorrazo.analytics;

import android.content.Context;

public class CANativeVolleyRequest {
    private String m_id;
    private String m_urlAddress;
    private String m_deviceId;
    private String m_idToken;
    private String m_filePath;
    private String m_eventName;
    private int m_channel;
    private int m_tries;
    private int m_maxTries;
    private boolean m_isSending;
    private Context m_context;

    private CANativeRequestCallback m_callback;

    public CANativeVolleyRequest(Context context, CANativeRequestCallback callback, String urlString, String deviceInstallationId, String idToken, String filePath, String eventName, int channel) {
        m_context = context;
        m_callback = callback;
        m_urlAddress = urlString;
        m_deviceId = deviceInstallationId;
        m_idToken = idToken;
        m_filePath = filePath;
        m_id = filePath;
        m_eventName = eventName;
        m_channel = channel;
        m_tries = 0;
        m_maxTries = 4;
        m_isSending = false;
    }
    public void send() {
        try {
            m_isSending = true;

            AnalyticsUtility.postEventVolley(this, m_context, m_urlAddress, m_filePath, m_deviceId, m_idToken, m_channel);
        }
        catch(Exception e) {
            AnalyticsUtility.logEx(new Exception("CANativeVolleyRequest.send: ", e));
            // A synchronous failure goes through the same retry path as an asynchronous one.
            onResult(PostResult.otherErr(e));
        }
    }
    public void onResult(PostResult postResult) {
        // A second result for the same send is logged and dropped, so the callback never sees it
        // twice.
        if(!m_isSending) {
            android.util.Log.e("CANative", "duplicate onResult: " + m_id + " " + postResult);
            return;
        }
        if(postResult.Type == PostResult.ResultType.OKorNOK) {
            android.util.Log.d("CANative", "success: " + m_id);
        }
        m_isSending = false;

        if(postResult.Type != PostResult.ResultType.OKorNOK) {
            ++m_tries;

            // m_tries counts failures: failures 1 to 3 lead to a resend and the fourth goes to the
            // callback, giving at most four posts.
            if(m_tries < m_maxTries) {
                // The pause blocks whatever thread delivered the result.
                try { Thread.sleep(1500);  } catch(Exception e) { e.printStackTrace(); }

                if(m_callback.onRetry(m_tries, m_maxTries)) {
                    send();
                }
                else {
                    m_callback.onResult(postResult);
                }
            }
            else {
                // forward the decision to the callback (for example to see if we should delete the file or not)
                m_callback.onResult(postResult);
            }
        }
        else {
            // success, forward to callback
            m_callback.onResult(postResult);
        }
    }
}
