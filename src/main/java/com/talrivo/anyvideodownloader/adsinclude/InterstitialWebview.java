/*
 * Shows a bundled local HTML page in a full-screen WebView with JavaScript and DOM storage turned
 * on. Every link the page tries to open goes to an external app through an ACTION_VIEW intent. A
 * close button becomes visible five seconds after creation, and pressing back closes the screen
 * only after the same five-second delay.
 */
package com.talrivo.anyvideodownloader.adsinclude;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talrivo.anyvideodownloader.R;

public class InterstitialWebview extends Activity {
    @Override
    public void onBackPressed() {
        // Back does not call the superclass, so the activity stays open; finish is posted to run
        // 5000 ms later, and each press posts another one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_webview);
        WebView webView=(WebView)this.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Show the bundled fallback page when loading fails.
                webView.loadUrl("file:///android_asset/ban.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                // Returning true stops the WebView from loading the URL itself, so the local page
                // stays in place while the intent handles the link.
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/viewnew.html");
        final Button button=(Button)this.findViewById(R.id.closebutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setVisibility(Button.VISIBLE);
            }
        }, 5000);
    }
}
