/*
 * Lazily creates a single shared VolleyManager and, on first use, a Volley RequestQueue built from
 * the stored context; callers submit requests through addToRequestQueue. Each getInstance call
 * replaces the stored context, but the queue keeps the context it was built with. Failures are
 * passed to AnalyticsUtility.logEx rather than thrown. getRequestQueue can therefore return null,
 * and addToRequestQueue then logs the resulting exception.
 */
package com.lorrazo.analytics;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyManager {

    private Context m_context;
    private RequestQueue m_requestQueue;
    private static VolleyManager s_instance = null;

    public static VolleyManager getInstance(Context context) {

        try {
            if (s_instance == null) {
                s_instance = new VolleyManager();
            }
            s_instance.setContext(context);
        }
        catch (Exception ex) {
            AnalyticsUtility.logEx(new Exception("VolleyManager.getInstance: ", ex));
        }

        return s_instance;
    }

    private void setContext(Context context) {
        m_context = context;
    }

    public RequestQueue getRequestQueue() {
        try {
            if (m_requestQueue == null) {
                m_requestQueue = Volley.newRequestQueue(m_context);
            }
        }
        catch (Exception ex) {
            AnalyticsUtility.logEx(new Exception("VolleyManager.getRequestQueue: ", ex));
        }
        return m_requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {

        try {
            getRequestQueue().add(req);
        }
        catch (Exception ex) {
            AnalyticsUtility.logEx(new Exception("VolleyManager.addToRequestQueue: ", ex));
        }
    }

}
