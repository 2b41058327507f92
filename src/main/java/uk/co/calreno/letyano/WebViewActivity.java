package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the URL from createIntent in an in-app WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String ARG_URL = "arg_url";

    public static Intent createIntent(Context c, String url) {
        Intent i = new Intent(c, WebViewActivity.class);
        i.putExtra(ARG_URL, url);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = findViewById(R.id.web_view);
        // Links followed from the page stay in this view too.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(ARG_URL));
    }
}
