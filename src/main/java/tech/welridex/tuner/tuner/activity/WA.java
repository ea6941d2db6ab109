/*
 * Fills the screen with a WebView that has JavaScript turned on, and loads the URL taken from the
 * starting intent's "contentUrl" extra.
 */
package tech.welridex.tuner.tuner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the web page of the "contentUrl" extra. */
public class WA extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("contentUrl"));
    }
}
