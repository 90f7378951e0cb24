/*
 * Sends the app's asynchronous GET and POST requests through one shared AsyncHttpClient, with
 * results delivered to the caller's response handler. get and post put a base URL before a
 * relative path and add device and app fields to the parameters through getParamsLink. getOther
 * and postOther send an absolute URL with the parameters unchanged. Timeout and retry settings
 * live on the shared client, so each setting call changes every later request, whichever method
 * sends it.
 */
package ru.talderen.stylist.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;

public class HelperHTTP {

    /**
     * One static client serves every request from every caller; it is constructed with HTTP on
     * port 80 and HTTPS on port 443.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    private static final String BASE_URL = "https://service.example/api/";

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Sets a 7 s socket and connect timeout and up to 3 retries, 1 s apart. These are set on
        // the shared client before each request rather than once.
        client.setTimeout(7000);
        client.setConnectTimeout(7000);
        client.setMaxRetriesAndTimeout(3, 1000);

        // allowRetryExceptionClass is static on the library, so these exception types stay
        // retryable for all clients once added.
        AsyncHttpClient.allowRetryExceptionClass(IOException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
        // The relative url is appended to BASE_URL, and the common device fields are added into
        // params before sending.
        client.get(getAbsoluteUrl(url), getParamsLink(context, params), responseHandler);
    }

    public static void getOther(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(7000);
        client.setConnectTimeout(7000);
        client.setMaxRetriesAndTimeout(3, 1000);
        AsyncHttpClient.allowRetryExceptionClass(IOException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
        // The url is used as given, and params are sent without the common fields.
        client.get(url, params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // No timeout or retry setup here, so the request uses whatever the shared client last
        // received from get, getOther or postOther, or the library defaults if none ran yet.
        client.post(getAbsoluteUrl(url), getParamsLink(context, params), responseHandler);
    }

    public static void postOther(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(7000);
        client.setConnectTimeout(7000);
        client.setMaxRetriesAndTimeout(3, 1000);
        AsyncHttpClient.allowRetryExceptionClass(IOException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
        client.post(url, params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Fills params in place, so the caller's RequestParams object itself gains these keys.
     */
    private static RequestParams getParamsLink(Context context, RequestParams params) {
        if (params == null)
            params = new RequestParams();

        // Each field starts empty, so a failure part way leaves the later fields empty while the
        // ones read earlier keep their values.
        String language = "";
        String zone = "";
        String error = "";
        String version = "";

        try {
            language = context.getResources().getConfiguration().locale.getLanguage();

            // getTime gives the same instant whatever the calendar's zone; the offset comes from
            // the formatter, which uses the device's default time zone.
            Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            Date currentTime = currentCalendar.getTime();
            SimpleDateFormat dfm = new SimpleDateFormat("Z");
            // Pattern "Z" gives the RFC 822 offset, for example "+0300" for a device three hours
            // ahead of GMT.
            zone = dfm.format(currentTime);

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }catch (Exception e){
            // A failure in any of the three reads is reported to the server through the "error"
            // field instead of being thrown.
            error = e.getMessage();
        }

        params.put("error", error );
        params.put("language", language);
        params.put("imai", Helper.getUID(context));
        // unique_id is always sent, with an empty value.
        params.put("unique_id", "");
        params.put("zone", zone);
        params.put("version", version);
        params.put("device", Build.MODEL);
        params.put("platform", "android");

        return params;
    }
}
