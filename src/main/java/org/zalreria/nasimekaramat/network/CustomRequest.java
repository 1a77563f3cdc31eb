package org.zalreria.nasimekaramat.network;

import android.app.Activity;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * Posts the params, with the stored session id "sid", to the server address plus the endpoint, and
 * hands the JSON reply to the ResponseAction. A reply that carries a "sid" replaces the stored one.
 */
public class CustomRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final ResponseAction action;
    private final MySharedPreferences sp;

    public CustomRequest(Context context, String endpoint, Map<String, String> params, final ResponseAction action) {
        super(Method.POST, Globals.serverUrl + endpoint, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                action.onErrorAction(error);
            }
        });
        action.context = context;
        this.action = action;
        sp = new MySharedPreferences(context);
        this.params = new HashMap<>(params);
        this.params.put("sid", sp.getFromPreferences("sid"));
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (response.has("sid"))
            sp.saveToPreferences("sid", response.optString("sid"));
        action.onResponseAction(response);
    }

    public static abstract class ResponseAction {

        private Context context;

        public abstract void onResponseAction(JSONObject object);

        /**
         * Tells the user that the request failed.
         */
        public void onErrorAction(VolleyError error) {
            if (context instanceof Activity)
                Tools.showSnack((Activity) context, context.getString(R.string.request_failed), (short) 3500, -1);
        }
    }
}
