/*
 * Sends JSON requests through HttpURLConnection: get, post and put all call performRequest, which
 * builds a connection with createConnection, writes a POST or PUT body serialized by
 * JsonBodySerializer, and reads the reply. A 200 body goes to the caller's ResponseParser, and any
 * other status is read by readResponseBody and reduced to a message by PlainMessageParser. Each
 * outcome returns as an ApiResponse of status code and result; exceptions are logged rather than
 * thrown, and a failed GET is tried once more.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.BuildFlags;
import app.model.ApiResponse;
import app.model.ChildInfo;
import app.model.PushUtils;
import app.model.QuestionCapabilities;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RestClient {

    private static final Object lock = new Object();

    /* Creates a configured connection for the given request */
    private static HttpURLConnection createConnection(Context ctx, HttpRequestBase reqMethod, String auth) {
        HttpURLConnection urlConnection;
        URL url;

        try {
            // With logging on, the connection is used as opened; otherwise it is cast to
            // HttpsURLConnection and given a fresh TLS factory, so that branch needs an https URL,
            // and an http one throws ClassCastException, passed on by rethrow.
            if(BuildFlags.isLoggingEnabled()) {
                url = new URL(reqMethod.getURI().toString());
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            } else {
                url = new URL(reqMethod.getURI().toString());

                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // Null key and trust managers make SSLContext use the platform defaults.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            /** set the request method */
            urlConnection.setRequestMethod(reqMethod.getMethod());

            /** allow outputs, streamed in chunks, for any method other than GET */
            if (!"GET".equals(reqMethod.getMethod())) {
                // Chunk length 0 picks the default chunk size, so the body streams without a
                // Content-Length; a GET keeps output off.
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
            }

            /** set headers */
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestProperty("Content-Type", "application/json");

            // check if null if so, set to "???"
            String userAgentVersionString = (ctx == null) ? "???" : "" + PushUtils.getAppVersionCode(ctx);

            // With a null context the version part is the literal ???, and the same string is sent
            // again as the app version header.
            urlConnection.setRequestProperty("User-Agent", "jaltalio.mobile/" + userAgentVersionString + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")");

            /** set auth token but only if there is one present */
            if (auth != null) {
                urlConnection.setRequestProperty("Auth-Token", auth);
            }

            // The capability names travel as one JSON array string in a single header.
            final ArrayList<String> jaltalioRestClientCapabilities = QuestionCapabilities.getCapabilityNames();
            final JSONArray jsonArray = new JSONArray(jaltalioRestClientCapabilities);
            urlConnection.setRequestProperty("1q-App-Version", userAgentVersionString);

            final String jsonArrayString = jsonArray.toString();
            urlConnection.setRequestProperty("1q-App-Capabilities", jsonArrayString);

            urlConnection.setRequestProperty("1q-App-OS", "Android");
            urlConnection.setRequestProperty("1q-App-Android-DeviceID", getAndroidId(ctx));

            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
        } catch (Throwable t) {
            // rethrow lets checked failures such as IOException leave undeclared; performRequest's
            // catch of Exception still receives them.
            throw rethrow(t);
        }

        return urlConnection;
    }

    /* Reads the whole stream as a string and closes it */
    public static String readStream(InputStream is) {
        // Decodes with the platform default charset and appends a newline after every line, the
        // last included, so lines ending in \r\n come back ending in \n. On an IOException the
        // text read so far is returned, and the stream is closed in every case.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            JaltalioLog.log("RestClient", "convertStreamToString IOException occurred: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * getInputStream throws for error statuses, so the body is then taken from the error stream
     * instead.
     */
    private static String readResponseBody(HttpURLConnection httpConnection) {
        String responseStr;
        BufferedInputStream respInput;
        String contentType = httpConnection.getContentType();
        try {
            respInput = new BufferedInputStream(httpConnection.getInputStream());
        } catch (Exception ex) {
            respInput = new BufferedInputStream(httpConnection.getErrorStream());
        }
        responseStr = readStream(respInput);
        // strip html if it is html part 1.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The text is treated as HTML, dropping tags and decoding entities; the flagged
            // overload is used where API 24 or later provides it.
            responseStr = Html.fromHtml(responseStr, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            responseStr = Html.fromHtml(responseStr).toString();
        }
        // strip html if it is html part 2.
        switch (contentType == null ? "" : contentType) {
            case "application/json":
                JSONTokener tokener = new JSONTokener(responseStr);
                try {
                    Object finalResult = tokener.nextValue();
                    responseStr = finalResult.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return responseStr;
    }

    public static ApiResponse get(Context ctx, String endpoint, String authToken, ResponseParser responseParser) {
        // A GET sends no body and allows one retry.
        return performRequest(ctx, new HttpGet(endpoint), null, authToken, responseParser, true);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns true only for an active, connected network; a missing service, no active network or
     * a NullPointerException during the check all give false.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        try {
            if (conMan != null) {
                NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                if (netInfo != null) {
                    return netInfo.isConnected();
                }
            }
        } catch (NullPointerException e) {
            JaltalioLog.log("RestClient", "isOnline failed");
        }
        return false;
    }

    private static ApiResponse performRequest(Context ctx, HttpRequestBase requestMethod, SerializedBody body, String authToken, ResponseParser parser, boolean isRetry) {
        BufferedInputStream respInput = null;
        HttpURLConnection httpURLConnection = null;
        // Stays -1 until a status is read, so a failure before the response reports -1.
        int code = -1;

        try {
            httpURLConnection = createConnection(ctx, requestMethod, authToken);
            // Of the request types used here, only HttpPost and HttpPut implement
            // HttpEntityEnclosingRequest, so only they write a body, encoded in the platform
            // default charset.
            if (body != null && requestMethod instanceof HttpEntityEnclosingRequest) {
                /** for post or put, write the serialized body */
                String reqEntities = body.serialize();
                OutputStream os = new BufferedOutputStream(httpURLConnection.getOutputStream());
                os.write(reqEntities.getBytes());
                os.close();
            }

            // Reading the status code sends the request and waits for the reply.
            code = httpURLConnection.getResponseCode();
            // Only 200 reaches the caller's parser; another success code such as 201 takes the
            // error path and yields a message string.
            if (code == HttpStatus.SC_OK) {
                /** Get response as string */
                respInput = new BufferedInputStream(httpURLConnection.getInputStream());
                String responseStr = readStream(respInput);
                return new ApiResponse(code, parser.parse(responseStr));
            } else {
                if (code == 401) {
                    // The flag is stored, and the 401 is still returned as a normal response.
                    AppPreferences.of(ctx).markUnauthReceived();
                }
                final String responseStr = readResponseBody(httpURLConnection);

                ResponseParser respP = new PlainMessageParser();

                final String errMsg = respP.parse(responseStr).toString();
                return new ApiResponse(code, errMsg);

            }
        } catch (Exception ex) {
            // The RuntimeException is thrown and caught at once, so only its text, naming the
            // exception class, URI, status code and message, reaches the log; failures from the
            // caller's parser end here too.
            try {
                throw new RuntimeException("performRequest - " + ex.getClass().getName() + " : ( " + requestMethod.getURI() + " ) == " + code + " = " + ex.getMessage());
            } catch (Exception e) {
                JaltalioLog.log("RestClient", e.getMessage());
            }
        }finally {
            /** close buffered input stream */
            if (respInput != null) {
                try {
                    respInput.close();
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception ce) {
                    JaltalioLog.log("RestClient", "Failed to close input stream");
                }
            } else {
                JaltalioLog.log("RestClient", "inputStream is null");
            }

            // Runs on every path, the returns above included, so each connection is released.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        // Return error message from here to retain status code.
        if (isRetry && requestMethod instanceof HttpGet) {
            return performRequest(ctx, requestMethod, body, authToken, parser, false);
        } else {
            return new ApiResponse(code, "Server Connection Error.  Please contact help@support.example if issue persists.");
        }
    }

    public static ApiResponse post(Context ctx, String endpoint, Map reqEntities, String authToken, ResponseParser parser) {
        return performRequest(ctx, new HttpPost(endpoint), new SerializedBody(new JsonBodySerializer(), reqEntities), authToken, parser, true);
    }

    public static ApiResponse put(Context ctx, String endpoint, Map reqEntities, String authToken, ResponseParser parser) {
        return performRequest(ctx, new HttpPut(endpoint), new SerializedBody(new JsonBodySerializer(), reqEntities), authToken, parser, true);
    }

    /* Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }


    static interface BodySerializer {
        String apply(Object body);
    }

    static class JsonBodySerializer implements RestClient.BodySerializer {

        /**
         * Nested Maps become JSONObjects recursively and other values go through putValue, so a
         * map of a to an inner map of b to 1 gives {"a":{"b":1}}. Keys are cast to String, so
         * another key type throws ClassCastException.
         */
        private JSONObject toJsonObject(Map body) {
            // Prevent mutation of body by copying
            Map jsonSafe = new LinkedHashMap(body);

            for (Object o : body.entrySet()) {
                Map.Entry pairs = (Map.Entry) o;
                if (pairs.getValue() instanceof Map) {
                    jsonSafe.put((String) pairs.getKey(), toJsonObject((Map) pairs.getValue()));
                } else {
                    putValue(jsonSafe, (String) pairs.getKey(), pairs.getValue());
                }
            }
            return new JSONObject(jsonSafe);
        }

        public String serialize(Map body) {
            String data = toJsonObject(body).toString();
            return data;
        }


        @Override
        public String apply(Object body) {
            // The body must be a Map; any other object throws ClassCastException.
            return serialize((Map) body);
        }

        /**
         * Puts a value into the map, converting int arrays and child infos to JSON arrays.
         */
        protected void putValue(Map backgroundValues, String keyString, Object valueObj) {
            // An int array becomes a JSON array, so {3, 5} gives [3,5].
            if (valueObj instanceof int[]) {
                JSONArray valueArr = new JSONArray();
                final int[] valArr = (int[]) valueObj;
                for (int i = 0; i < valArr.length; i++) {
                    valueArr.put(valArr[i]);
                }
                backgroundValues.put(keyString, valueArr);
            } else if(keyString.equalsIgnoreCase("childInfos")) {
                // A childInfos key, in any letter case, must hold an ArrayList of ChildInfo; each
                // child gets gender and, when a month is set, a numeric age, so month 4 and year 7
                // give {"month":4,"year":7}. A non-numeric month or year throws
                // NumberFormatException, which is not caught here.
                JSONArray childInfoArr = new JSONArray();
                for(int i = 0; i < ((ArrayList<ChildInfo>)valueObj).size(); i++) {
                    ChildInfo currChild = ((ArrayList<ChildInfo>)valueObj).get(i);

                    JSONObject singleChild = new JSONObject();
                    JSONObject ageObj = new JSONObject();

                    try {
                        if (currChild.getMonth() != null) {
                            ageObj.put("month", Integer.parseInt(currChild.getMonth()));
                            ageObj.put("year", Integer.parseInt(currChild.getYear()));
                            singleChild.put("age", ageObj);
                        }
                        singleChild.put("gender", currChild.getGender());
                    } catch (JSONException e) {
                        // A JSON failure only prints a trace; the child is still added with
                        // whatever fields were set.
                        e.printStackTrace();
                    }

                    childInfoArr.put(singleChild);
                }
                backgroundValues.put(keyString, childInfoArr);

            } else {
                // Any other value is stored as is and left for JSONObject to convert.
                backgroundValues.put(keyString, valueObj);
            }
        }
    }

    /**
     * Pairs a serializer with its body so the text is produced only when serialize is called
     * during the request.
     */
    static class SerializedBody {
        private BodySerializer serializer;
        private Object body;

        SerializedBody(BodySerializer serializer, Object body) {
            this.serializer = serializer;
            this.body = body;
        }

        String serialize() {
            return serializer.apply(body);
        }
    }
}
