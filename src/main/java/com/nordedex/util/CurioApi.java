package com.nordedex.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.nordedex.curio.BuildConfig;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley client of the app's cloud functions. Each function is a POST of a JSON object to
 * baseUrl + "/" + functionName, carrying the signed-in user's Firebase uid as "uid", and answers
 * {"isError": bool, "ErrorMsg": string, "Data": ...}. The base URL is
 * BuildConfig.FIREBASE_BASE_URL unless the system property curio.functions.url points elsewhere.
 * The tag argument is the Volley request tag (null: none); a null error listener only logs.
 */
public class CurioApi {
    private static final String LOGTAG = CurioApi.class.getSimpleName();

    public CurioApi(Context context) {
    }

    public void registerAdView(boolean isBonus, AdContent adContent, double latitude, double longitude, int rating, Object tag,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("registerAdView", body("campaignId", adContent.campaignId, "isBonus", isBonus, "latitude", latitude,
                "longitude", longitude, "rating", rating), tag, listener, errorListener);
    }

    public void getProducts(Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("getProducts", body(), tag, listener, errorListener);
    }

    public void signUp(User user, String birthDate, String password, Object tag,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("signUp", body("name", user.getName(), "email", user.getEmail(), "cpf", user.getCpf(), "sex", user.getSex(),
                "birthDate", birthDate, "password", password, "pushToken", user.getPushToken(), "imageURL", user.getImageURL(),
                "phone", user.getPhone()), tag, listener, errorListener);
    }

    /**
     * An empty password keeps the current one; an empty image keeps the current photo.
     */
    public void updateProfile(User user, String birthDate, String password, String image, Object tag,
                              Response.Listener<JSONObject> listener) {
        post("updateProfile", body("name", user.getName(), "email", user.getEmail(), "phone", user.getPhone(),
                "birthDate", birthDate, "password", password, "image", image), tag, listener, null);
    }

    public void purchase(String productId, Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("purchase", body("productId", productId), tag, listener, errorListener);
    }

    public void getCampaigns(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("getCampaigns", body(), null, listener, errorListener);
    }

    public void getMyPrizes(Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("getMyPrizes", body(), tag, listener, errorListener);
    }

    public void validateCode(String code, Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("validateCode", body("code", code), tag, listener, errorListener);
    }

    public void getNearbyStores(double latitude, double longitude, Response.Listener<JSONObject> listener) {
        post("getNearbyStores", body("latitude", latitude, "longitude", longitude), null, listener, null);
    }

    private static JSONObject body(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            // A null value leaves its name out.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                body.put("uid", user.getUid());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    private void post(final String function, JSONObject body, Object tag,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOGTAG, function + " failed: " + error);
                }
            };
        }
        String url = System.getProperty("curio.functions.url", BuildConfig.FIREBASE_BASE_URL) + "/" + function;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener);
        request.setTag(tag);
        // The functions change data, so a request is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        CurioApplication.getInstance().getRequestQueue().add(request);
    }
}
