/*
 * Makes blocking HTTP requests with Apache HttpClient and returns each response body as a string.
 * It also checks connectivity and opens the app's store page. getUrl builds URLs for the dev host,
 * and infoGet, infoPost and infoPostHttpsException send GET or form POST requests. uploadPhoto
 * shrinks a tall image and posts it as Base64 text. The request methods block until a response or
 * failure, and Android throws NetworkOnMainThreadException for network use on the main thread, so
 * callers run them on a background thread. parent_context serves the connectivity checks, the
 * store intents and the package name.
 */
package ru.talderen.stylist.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import ru.talderen.stylist.Stylist;

public class HelperRequest {
    private String scheme = "http";
    private String host = "dev.service.example";
    Context parent_context;

    public HelperRequest(Context context) {
        parent_context = context;
    }

    @SuppressWarnings("deprecation")
    public String getUrl(String url, String query) {
        String result = "";

        try {
            URI uri = new URI(scheme, host, url, query, null);
            result = uri.toASCIIString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }

	@SuppressWarnings("deprecation")
	public String infoGet(String url) {
        String content = "";
        // Only spaces are encoded here; other characters must already be valid in the URL.
        url = url.replaceAll(" ", "%20");
        // An empty url returns "" without any request.
        if (!url.equals("")) {
            HttpParams sup_httpParams = new BasicHttpParams();
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            SSLSocketFactory sf;
            sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(hostnameVerifier);
            SchemeRegistry registry = new SchemeRegistry();
            // Only the https scheme is registered, so the URL is expected to use https.
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager manager = new SingleClientConnManager(sup_httpParams, registry);
            HttpClient client = new DefaultHttpClient(manager, sup_httpParams);
            HttpGet req = new HttpGet(url);
            HttpResponse resp;
            try {
                // No timeouts are set on these params, so the call waits as long as the library's
                // defaults allow.
                resp = client.execute(req);
                HttpEntity entity = resp.getEntity();
                content = EntityUtils.toString(entity, "UTF-8");
            }  catch(ParseException e) {
                // A parse or I/O failure is logged, and "" is returned just as for an empty body.
                Log.d("MASCALL", e.getMessage());
            } catch (IOException e) {
            	Log.d("MASCALL", e.getMessage());
			}
        }
        return content;
	}

	@SuppressWarnings("deprecation")
	public String infoPost(String url, String names[], String values[]) {
		url = url.replaceAll(" ", "%20");
		HttpParams sup_httpParams = new BasicHttpParams();
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		
		SSLSocketFactory sf;
		sf = SSLSocketFactory.getSocketFactory();
		sf.setHostnameVerifier(hostnameVerifier);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", sf, 443));
		
		ClientConnectionManager manager = new SingleClientConnManager(sup_httpParams, registry);
		HttpClient client = new DefaultHttpClient(manager, sup_httpParams);
		HttpPost req = new HttpPost(url);
		HttpResponse resp;
		HttpEntity entity;
        String result = "";
        
		// Every exception, including a short values array, is caught silently, so "" is returned
		// for any failure.
		try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>(names.length);
            for (int i = 0; i < names.length; i++)
            	nvps.add(new BasicNameValuePair(names[i], values[i]));
            
            req.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            
			resp = client.execute(req);
			entity = resp.getEntity();
			result = EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
		}
		
		return result;
	}

    @SuppressWarnings("deprecation")
    public String infoPostHttpsException(String url, String names[], String values[]) throws Exception {
        url = url.replaceAll(" ", "%20");
        HttpParams sup_httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(sup_httpParams, 7000);
        // SoTimeout bounds each wait for data on the socket, not the total response time.
        HttpConnectionParams.setSoTimeout(sup_httpParams, 7000);

        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        SSLSocketFactory sf;
        sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(hostnameVerifier);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager manager = new SingleClientConnManager(sup_httpParams, registry);
        HttpClient client = new DefaultHttpClient(manager, sup_httpParams);
        HttpPost req = new HttpPost(url);
        HttpResponse resp;
        HttpEntity entity;
        String result = "";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(names.length);
        for (int i = 0; i < names.length; i++)
            nvps.add(new BasicNameValuePair(names[i], values[i]));

        req.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

        resp = client.execute(req);
        entity = resp.getEntity();
        result = EntityUtils.toString(entity, "UTF-8");
        return result;
    }

    /**
     * path must be a decodable image, because decodeFile returns null otherwise. An image taller
     * than 800 px is scaled to 800 px high, keeping its aspect ratio (1200×1600 becomes 600×800),
     * and the file at path is overwritten before the upload.
     */
    @SuppressWarnings("deprecation")
	public String uploadPhoto(String url, String path, String names[], String values[]) {
        String response = "";
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        int height = bitmap.getHeight(), width = bitmap.getWidth();

        if (height > 800) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width * 800 / height, 800, false);

            FileOutputStream fOut;
            try {
                fOut = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The image is always JPEG-encoded at quality 100 in memory, whether or not it was scaled.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();

        // Android's Base64.DEFAULT inserts line breaks into the encoded text.
        String image_str = Base64.encodeToString(byte_arr,Base64.DEFAULT);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The image goes under the "image" key, ahead of the caller's pairs.
        nameValuePairs.add(new BasicNameValuePair("image",image_str));

        for (int i = 0; i < names.length; i++)
            nameValuePairs.add(new BasicNameValuePair(names[i], values[i]));

        try{
            // A default client handles both http and https URLs, with no timeouts set here.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            // No charset is given, so the form uses the library's default, ISO-8859-1; Base64 text
            // is plain ASCII either way.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpclient.execute(httppost);

            HttpEntity entity = httpResponse.getEntity();
            response = EntityUtils.toString(entity, HTTP.UTF_8);

            bitmap.recycle();
        }catch (Exception e){
            // Failures are logged, and the method returns "".
            Log.e("MAS","Error in http connection "+e.toString());
        }

        return response;
    }

    public String loadPhoto(String url, String filePath, String names[], String values[]){
        String response = "";
        return response;
    }

	/**
	 * True when any active network exists, without checking whether it is actually connected.
	 */
	public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) parent_context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity.getActiveNetworkInfo() == null)
        	return false;
        else
        	return true;
    }

	/**
	 * True only when the Wi-Fi network reports CONNECTED, not merely when Wi-Fi is switched on.
	 */
	public boolean isWifiEnabled() {
		ConnectivityManager connectivity = (ConnectivityManager) parent_context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		 NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	     if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
	         return true;
	     }
	     else { 
	    	 return false;
	     }  
	}

	public void goToMarket() {
        // Any CURRENT_MARKET value other than MARKET_GOOGLE_PLAY opens the other store.
        if(Stylist.CURRENT_MARKET == Stylist.MARKET_GOOGLE_PLAY)
            goToGooglePlay();
        else
            goToAppGallery();
    }

    public void goToGooglePlay(){
        // The store page for this app's own package name.
        final Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + parent_context.getPackageName());
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateAppIntent.setPackage("com.android.vending");
        // NEW_TASK lets parent_context start the activity even when it is not an Activity.
        rateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            parent_context.startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent_context.startActivity(marketIntent);
        }
    }

    public  void goToAppGallery(){
        // The appmarket: scheme is pinned to its store app package below.
        final Uri appUri = Uri.parse("appmarket://details?id=" + parent_context.getPackageName());
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, appUri);
        rateAppIntent.setPackage("com.huawei.appmarket");
        rateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            parent_context.startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/C" + "YOUR_APPGALLERY_ID"));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent_context.startActivity(marketIntent);
        }
    }
}
