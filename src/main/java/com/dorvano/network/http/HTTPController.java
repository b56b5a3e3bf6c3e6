/*
 * Base class for HTTP clients bound to one endpoint URI. Path-based get and post resolve the path
 * against that endpoint and call the static request, which builds an OkHttp request, enqueues it
 * on the single shared client and reports through a Completion. Success hands over the
 * ResponseBody; transport failures and non-2xx replies become Network-domain errors. The response
 * is closed as soon as the completion returns, so callers must read the body inside their success
 * block.
 */
package com.dorvano.network.http;

import static com.dorvano.network.errors.ErrorFactory.SERVER_DOMAIN;
import static com.dorvano.network.errors.ErrorFactory.newError;

import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.utilities.URIs;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class HTTPController extends AppObject
{
    /**
     * One client shared by every controller instance and subclass, with 60-second connect, read
     * and write timeouts.
     */
    private static final OkHttpClient _httpClient;

    static
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);

        _httpClient = builder.build();
    }

    private final Uri _endpointURI;

    protected static OkHttpClient getHTTPClient()
    {
        return _httpClient;
    }

    public Uri getEndpointURI()
    {
        return _endpointURI;
    }

    public HTTPController(Uri endpointURI)
    {
        this._endpointURI = endpointURI;
    }

// MARK: Types

    public static class AuthInfo extends AppObject
    {
        public final String token;
        public final String user;

        public AuthInfo(String user, String token)
        {
            super(false);

            this.token = token;
            this.user = user;
        }

        public Map<String, String> toHeaders()
        {
            return toHeaders(new HashMap<>());
        }

        /**
         * Writes into the given map, replacing any existing entries under these two keys, and
         * returns that same map.
         */
        public Map<String, String> toHeaders(Map<String, String> headers)
        {
            headers.put("x-acty-token", token);
            headers.put("x-acty-user", user);

            return headers;
        }
    }

// MARK: Static Methods - Requests

    protected static void get(Uri uri, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        request(Method.GET, uri, headers, body, completion);
    }

    protected static void post(Uri uri, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        request(Method.POST, uri, headers, body, completion);
    }

    private static void request(Method method, Uri uri, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        Request.Builder builder = new Request.Builder();

        builder.url(uri.toString());

        // A null header map is allowed, and entries whose value is null are skipped rather than
        // passed to addHeader.
        if (headers != null)
        {
            for (String key : headers.keySet())
            {
                String value = headers.get(key);
                if (value != null)
                {
                    builder.addHeader(key, value);
                }
            }
        }

        switch (method)
        {
            case GET:
            {
                // A GET sends no body, so any body passed in is ignored.
                builder.get();
                break;
            }
            case POST:
            {
                // A POST with no body sends an empty JSON object, "{}".
                body = Utilities.replaceIfNull(body, () -> newRequestBody(new JSONObject()));
                builder.post(body);
                break;
            }
        }

        Request request = builder.build();
        Call httpCall = getHTTPClient().newCall(request);
        httpCall.enqueue(new Callback()
        {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException ex)
            {
                completion.executeWithError(newError(ErrorCode.HTTP_ERROR, "HTTP call failed.", ex));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
            {
                ResponseBody body = response.body();
                // Success needs a 2xx status and a non-null body; anything else takes the error
                // branch.
                if (response.isSuccessful() == true && body != null)
                {
                    completion.executeWithResult(body);
                }
                else
                {
                    int code = response.code();
                    // The server status and body text are kept as the cause; a 404 becomes a
                    // Server-domain error with code 404 nested inside REQUEST_FAILED.
                    Error error = new Error(SERVER_DOMAIN, code, getStringFromResponseBody(body));
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Request failed.", error));
                }

                // Runs after the completion has returned, which is why result handlers read the
                // body right away.
                response.close();
            }
        });
    }

    protected void get(String path, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        request(Method.GET, path, headers, body, completion);
    }

    protected void post(String path, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        request(Method.POST, path, headers, body, completion);
    }

    private void request(Method method, String path, Map<String, String> headers, RequestBody body, Completion<ResponseBody> completion)
    {
        // Paths are resolved relative to the endpoint URI given to the constructor.
        Uri uri = URIs.buildURI(getEndpointURI(), path);

        request(method, uri, headers, body, completion);
    }

// MARK: Instance Methods - Common

    protected void downloadChatImage(AuthInfo authInfo, String path, Completion<Image> completion)
    {
        // Sends the auth token and user as headers on a GET and wraps the downloaded bytes in a
        // lazily decoding Image.
        Map<String, String> headers = authInfo.toHeaders();

        request(Method.GET, path, headers, null, new Completion<>((body) ->
        {
            // The bytes are read now; they are decoded only when the image data is requested.
            byte[] data;
            try
            {
                data = body.bytes();
            }
            catch (IOException ex)
            {
                // A body that fails while being read is reported with the same error code as a
                // failed request.
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to download chat image.", ex));
                return;
            }
            // The decoder reads the bytes copied above, so it does not depend on the response staying open.
            completion.executeWithResult(new Image(() ->
            {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            },
                    null));
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to download chat image.", ex));
                }));
    }

// MARK: Static Methods - Conversion

    protected static String getStringFromResponseBody(ResponseBody body)
    {
        // A null body yields null, and a read failure is logged and also yields null, so callers
        // must treat null as unreadable. string() consumes the body, so it can be read only once.
        if (body == null)
        {
            return null;
        }

        String string = null;
        try
        {
            string = body.string();
        }
        catch (IOException e)
        {
            Logger.logError(HTTPController.class, "Failed to get string from response body.", e);
        }

        return string;
    }

    protected static RequestBody newRequestBody(JSONObject json)
    {
        // Serializes the object as a UTF-8 JSON request body.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
    }

// MARK: (Structures)

    private enum Method
    {
        GET,
        POST
    }
}
