/*
 * Shows the donation web page in a WebView and passes the stored login as the email query
 * parameter. SimpleWebViewClient keeps the payment host and the two listed payment-service hosts
 * inside the WebView, and sends any other link to an outside app through ACTION_VIEW. While the
 * page is open, the menu's touch mode is set to 2, and reaching the donate/finish page sets it
 * back to 1.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.talderen.stylist.helpers.Helper;

public class DonateFragment extends Fragment{

	WebView web;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.donate, null);
        Helper helper = new Helper(getActivity());
	    helper.setTitle(getResources().getString(R.string.donate_title));
	    web = (WebView) v.findViewById(R.id.wvDonate); 
	    web.getSettings().setDefaultTextEncodingName("utf-8"); //Устанавливаем кодировку

 		web.getSettings().setBuiltInZoomControls(true); // Разрешаем зум
 		web.getSettings().setJavaScriptEnabled(true);
 		web.setWebViewClient(new SimpleWebViewClient(getActivity()));
 		web.loadUrl("https://payhost.example/donate/?email="+OptionsBase.getString("login",""));	 				
		((MainActivity) getActivity()).menu.setTouchModeAbove(2);
		return v;
	}
	
	public class SimpleWebViewClient extends WebViewClient {	
	    private Activity activity = null;
	 
	    private SimpleWebViewClient(Activity activity) {	        
	        this.activity = activity;
	    }	
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// The finish check must come before the general host check, because the finish URL
	    	// also contains the payment host.
	    	if (url.contains("payhost.example/donate/finish")) {
	    		((MainActivity) getActivity()).menu.setTouchModeAbove(1);
	    		return false;
	    	} else if (url.contains("payhost.example")) {
	    		return false;
	    	} else if((!url.contains("money.yandex.ru")) && (!url.contains("yamoney.ru"))) {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); //Загружаем осатьные уелы в новом браузере
	            activity.startActivity(intent);	 
	            // Returning true stops the WebView from loading the link itself once the outside
	            // app has been asked to open it.
	            return true;
	        } else return false;
	    }
	}

}
