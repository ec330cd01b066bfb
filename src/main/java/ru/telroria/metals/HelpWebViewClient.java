/*
 * Loads each link followed in the help WebView back into that same view and reports the URL as
 * handled.
 */
package ru.telroria.metals;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	   view.loadUrl( url);
	   return true;
    }
}
