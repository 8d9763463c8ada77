/*
 * Sends GET or POST requests over HttpURLConnection and returns the reply as text, or as a
 * JSONObject from sendJsonRequest. Each parameter arrives as a ContentValues holding one pair.
 * toKeyValueList flattens it so callers read the key at index 0 and the value at index 1. The pair
 * then goes into a query string, a JSON body or, through buildQuery, a form body. readStream
 * drains the reply and also keeps it in the static lastResponse, which every instance shares.
 * Errors from the network calls are printed, reported to Sentry and caught, so a failed request
 * gives null or a null responseText instead of an exception.
 */
package app.util;

import android.content.ContentValues;
import android.util.Log;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * Reused by both request methods: each call opens a new connection into it and disconnects it
     * in a finally block.
     */
    private HttpURLConnection connection = null;
    /**
     * Static, so it holds the body last read by readStream across all instances. That includes a
     * body read by sendRequest, which returns nothing itself.
     */
    static String lastResponse;
    /**
     * Static holder of the most recent response stream; readStream closes it after reading.
     */
    static InputStream responseStream;
    /**
     * sendJsonRequest resets this to null before each request, so a reply from an earlier call is
     * never parsed as the current one.
     */
    private String responseText;
    /**
     * Scratch field, like paramKey and paramValue below, overwritten for every parameter in each
     * method and in buildQuery; after a call these hold only the last pair handled.
     */
    private ArrayList keyValuePairs;
    /**
     * Built only for GET with params: it starts as the given URL and grows by one encoded pair per
     * parameter.
     */
    private String requestUrl;
    private String paramKey;
    private String paramValue;

    /**
     * Returns the parsed JSON reply, or {"forbidden": true} when a POST gets any status other than
     * 200. It returns null when the method is neither GET nor POST, the request fails, or the
     * reply is not a JSON object. method must not be null, since equals is called on it.
     */
    public JSONObject sendJsonRequest(URL url, String method, List<ContentValues> params, String token, List<ContentValues> deviceInfo) {
        JSONObject jsonObject = null;
        responseText = null;
        try {
            if (method.equals("GET")) {
                if (params != null) {
                    requestUrl = url.toString();

                    for (ContentValues param : params) {
                        keyValuePairs = toKeyValueList(param);
                        // Only the first key and value are read, so each ContentValues must hold
                        // exactly one pair. An empty one makes get(0) throw
                        // IndexOutOfBoundsException, which the IOException catch at the end does
                        // not handle.
                        paramKey = (String) keyValuePairs.get(0);
                        paramValue = (String) keyValuePairs.get(1);

                        // Appends ? before the first pair and & after it, or & at once if the URL
                        // already has a query. URLEncoder turns a space into +, so base /items
                        // with {a=1} then {b=x y} becomes /items?a=1&b=x+y.
                        requestUrl = (requestUrl + (requestUrl.contains("?") ? "&" : "?") + URLEncoder.encode(paramKey, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8"));
                    }

                    url = new URL(requestUrl);
                }

                connection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 s to wait for data and 15 s to connect.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                try {
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }

                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    // The status code is only logged. For a 4xx or 5xx status getInputStream
                    // throws, the catch below reports it, and responseText stays null, so the
                    // method returns null.
                    int response = connection.getResponseCode();

                    Log.v("HttpReqUtil", "The response is: " + response);

                    responseText = readStream(responseStream = connection.getInputStream());
                } catch(Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                } finally {
                    // Disconnects whether or not the read worked, releasing the connection before
                    // the text is parsed.
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
            } else if (method.equals("POST")) {
                Log.v("HttpReqUtil", "Post Method to API: " + url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                try {
                    if (token != null) {
                        Log.v("HttpReqUtil", "Post Method with token");
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    } else {
                        Log.v("HttpReqUtil", "Post Method without token");
                    }

                    connection.setRequestMethod("POST");
                    // The body is JSON, but every value in it is a string, because toKeyValueList
                    // calls toString on each value.
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoInput(true);

                    if (params != null) {
                        Log.v("HttpReqUtil", "Post Method with params");
                        // setDoOutput must be called before connect, because HttpURLConnection
                        // rejects it once connected.
                        connection.setDoOutput(true);
                        connection.connect();

                        JSONObject jsonParams = new JSONObject();

                        // The catch sits outside both loops, so a JSONException stops building and
                        // the pairs added so far are still sent.
                        try {
                            for (ContentValues param : params) {
                                keyValuePairs = toKeyValueList(param);
                                paramKey = (String) keyValuePairs.get(0);
                                paramValue = (String) keyValuePairs.get(1);

                                jsonParams.put(paramKey, paramValue);
                                Log.v("HttpReqUtil", "paramKey: " + paramKey + " : " + paramValue);
                            }

                            if (deviceInfo != null) {
                                JSONObject jsonDeviceInfo = new JSONObject();

                                for (ContentValues info : deviceInfo) {
                                    keyValuePairs = toKeyValueList(info);
                                    paramKey = (String) keyValuePairs.get(0);
                                    paramValue = (String) keyValuePairs.get(1);

                                    jsonDeviceInfo.put(paramKey, paramValue);

                                    Log.v("HttpReqUtil", paramKey + " : " + paramValue);
                                }

                                // device_info is put as the string form of a nested object, so in
                                // the body its value is one quoted JSON string, not an object.
                                jsonParams.put("device_info", jsonDeviceInfo.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                        }

                        Log.v("HttpReqUtil", "json param: " + jsonParams.toString());

                        // OutputStreamWriter without a charset uses the platform default, which on
                        // Android is UTF-8.
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                        out.write(jsonParams.toString());

                        out.flush();
                        out.close();
                    } else {
                        // With no params, no body is written and the POST goes out empty.
                        connection.connect();
                    }

                    int response = connection.getResponseCode();
                    Log.v("HttpReqUtil", "The response is: " + response);

                    // Only 200 is read as a reply; any other status, including 201 or 204, gets
                    // the marker object.
                    if(response == 200) {
                        responseText = readStream(responseStream = connection.getInputStream());
                    } else {
                        // any other status is answered right away with a "forbidden" marker
                        jsonObject = new JSONObject();

                        try {
                            jsonObject.put("forbidden", true);
                            // Returning here still runs the finally below, so the connection is
                            // disconnected before the marker reaches the caller.
                            return jsonObject;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("HttpReqUtil", "Exception: " + e);
                            Sentry.captureException(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("HttpReqUtil", "Exception: " + e);
                    Sentry.captureException(e);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
            }

            // Both branches meet here. A null responseText leaves jsonObject null, and a body that
            // is not a JSON object is reported and also leaves it null.
            if (responseText != null) {
                try {
                    jsonObject = new JSONObject(responseText);
                    Log.v("HttpReqUtil", "JSONObject built");
                } catch (JSONException e) {
                    Log.v("HttpReqUtil", "Error parsing data " + e.toString());
                    Sentry.captureException(e);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }


        return jsonObject;
    }

    /**
     * Follows the same flow as sendJsonRequest but with no token, device info or JSON. The POST
     * body is form-encoded by buildQuery, and the reply is left only in responseText and
     * lastResponse.
     */
    public void sendRequest(URL url, String method, List<ContentValues> params) {
        try {
            if (method.equals("GET")) {
                if (params != null) {
                    requestUrl = url.toString();

                    for (ContentValues param : params) {
                        keyValuePairs = toKeyValueList(param);
                        paramKey = (String) keyValuePairs.get(0);
                        paramValue = (String) keyValuePairs.get(1);

                        requestUrl = (requestUrl + (requestUrl.contains("?") ? "&" : "?") + URLEncoder.encode(paramKey, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8"));
                    }

                    url = new URL(requestUrl);
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                try {
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    int response = connection.getResponseCode();
                    Log.v("HttpReqUtil", "The response is: " + response);

                    responseText = readStream(responseStream = connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
            } else if (method.equals("POST")) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                try {
                    Log.v("HttpReqUtil", "Post Method without token");
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);

                    if(params != null){
                        Log.v("HttpReqUtil", "Post Method with params");
                        connection.setDoOutput(true);
                        connection.connect();

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

                        // Writes the pairs as key=value joined by &, in UTF-8 to match the UTF-8
                        // percent-encoding.
                        writer.write(buildQuery(params));
                        writer.flush();
                        writer.close();
                    } else {
                        connection.connect();
                    }

                    int response = connection.getResponseCode();
                    Log.v("HttpReqUtil", "The response is: " + response);

                    // Unlike the JSON POST, this reads the body for any status; an error status
                    // makes getInputStream throw into the catch below.
                    responseText = readStream(responseStream = connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Sentry.captureException(e);
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * Joins each single-pair ContentValues as encoded key=value, with & between pairs and none
     * before the first. [{a=1},{b=x y}] gives a=1&b=x+y, and an empty list gives an empty string.
     * It also overwrites the shared scratch fields.
     */
    private String buildQuery(List<ContentValues> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (ContentValues param : params) {
            keyValuePairs = toKeyValueList(param);
            paramKey = (String) keyValuePairs.get(0);
            paramValue = (String) keyValuePairs.get(1);

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(paramKey, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(paramValue, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Appends each entry's key, then its value as a string, so {k=v} becomes [k, v], and a
     * two-entry ContentValues gives four items in the map's iteration order. A null value makes
     * toString throw NullPointerException. The list is a local one that shadows the keyValuePairs
     * field.
     */
    public ArrayList toKeyValueList(ContentValues params) {
        Iterator<Map.Entry<String, Object>> iterator = params.valueSet().iterator();
        ArrayList<Object> keyValuePairs = new ArrayList<>();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String paramKey = entry.getKey();
            String paramValue = entry.getValue().toString();

            keyValuePairs.add(paramKey);
            keyValuePairs.add(paramValue);
        }

        return keyValuePairs;
    }

    /**
     * Reads the stream line by line and adds \n after every line, including the last, so a
     * one-line reply ok becomes ok\n. It closes the stream, stores the text in the static
     * lastResponse and returns it. On any error it returns null and leaves lastResponse unchanged.
     */
    public String readStream(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }

            stream.close();
            lastResponse = result.toString();

            return lastResponse;
        } catch (Exception e) {
            Log.v("Buffer Error", "Error converting result " + e.toString());
            Sentry.captureException(e);
        }

        return null;
    }
}
