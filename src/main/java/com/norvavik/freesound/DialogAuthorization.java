/*
 * Shows the OAuth2 authorization page in a WebView inside a dialog without a title, and checks the
 * URL of each finished page for an authorization code. When a URL has "code=" and no "error", the
 * code is cut out, kept in mCode and passed to the target fragment, which must implement
 * OnAuthorizationListener. The request uses response_type=code, so the code comes back as a query
 * parameter of the redirect URL.
 */
package com.norvavik.freesound;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.norvavik.utils.Log;

import org.valmevan.api.FreesoundClient;

public class DialogAuthorization extends DialogFragment {
	final static String TAG = "DialogAuthorization";
	/**
	 * Stays empty until a code has been parsed from a page URL.
	 */
	String mCode;
	
	public interface OnAuthorizationListener {
		void onAuthorizationCode(String code);
	}
	
	public DialogAuthorization() {
		mCode = "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.login, null);

		// requestFeature only works before the dialog window gets its content, which
		// DialogFragment sets after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    
		WebView web = v.findViewById(R.id.webView);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Scale 1 together with a wide viewport and overview mode shows the page zoomed out to the
		// dialog's width.
		web.setInitialScale(1);
		web.setWebChromeClient(new WebChromeClient());
		
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d("WEB LOAD " + url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("WEB FINISHED " + url);
				// The code runs from "code=" to the next parameter or the end of the URL. A URL that
				// contains "error" anywhere never triggers the callback.
				int stInd = url.indexOf("code=");
				int errorInd = url.indexOf("error");
				if (errorInd == -1 && stInd != -1) {
					int endInd = url.indexOf("&", stInd);
					// For example, "...?code=abc12&state=xyz" puts stInd at "code=" and endInd at
					// the next "&", so mCode is "abc12".
					mCode = endInd == -1 ? url.substring(stInd+5) : url.substring(stInd+5, endInd);
					Log.d("WEB CODE " + mCode);
					((OnAuthorizationListener)getTargetFragment()).onAuthorizationCode(mCode);
				}
			}
		});
		
		final String CLIENT_ID = "YOUR_CLIENT_ID";
		StringBuilder sb = new StringBuilder(FreesoundClient.URI_BASE);
		sb.append("/oauth2/authorize/?client_id=");
		sb.append(CLIENT_ID);
		sb.append("&response_type=code&state=xyz");
		web.loadUrl(sb.toString());
		
		return v;
	}
}
