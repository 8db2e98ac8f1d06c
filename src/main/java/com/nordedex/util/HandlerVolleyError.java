package com.nordedex.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Tells the user, in a toast, why a Volley request failed.
 */
public class HandlerVolleyError {
    private final Context mContext;

    public HandlerVolleyError(Context context) {
        this.mContext = context;
    }

    public void handler(VolleyError error) {
        String message = "Ocorreu um erro. Tente novamente.";
        if (error instanceof NoConnectionError) {
            message = "Sem conexão com a internet. Verifique sua conexão e tente novamente.";
        } else if (error instanceof TimeoutError) {
            message = "O servidor demorou para responder. Tente novamente.";
        } else if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            // The server's answer carries its own message in ErrorMsg.
            try {
                String errorMsg = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("ErrorMsg");
                if (!errorMsg.isEmpty()) {
                    message = errorMsg;
                }
            } catch (Exception e) {
                // Not JSON: the generic message stays.
            }
        }
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
}
