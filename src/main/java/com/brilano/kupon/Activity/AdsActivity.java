/*
 * Shows a web page for a splash or push advertisement inside a JavaScript-enabled WebView. For
 * "splash" the URL comes from ApiHelper.splashUrl; for any other type it comes from the intent's
 * "pushUrl" extra. Reading the URL also blanks the matching ApiHelper statics. The close button,
 * which starts MainActivity, stays unclickable while a page loads and is enabled when the WebView
 * reports the page finished, or at once if the URL is not http or https.
 */
package com.brilano.kupon.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brilano.kupon.R;
import com.brilano.kupon.Settings.ApiHelper;

public class AdsActivity extends AppCompatActivity {

    /**
     * Defaults to "push"; any value other than "splash", including a missing extra, takes the push
     * branch.
     */
    public String type = "push";
    private String url = "";
    private Button closeButton;
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        // getExtras() returns null when the intent carries no extras, so this activity must be
        // started with at least one extra or this line throws NullPointerException.
        type = getIntent().getExtras().getString("type", "push");
        closeButton = findViewById(R.id.closeButton);
        webView = findViewById(R.id.webView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Yükleniyor...");
        progressDialog.setCancelable(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdsActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        // Not clickable until the page has loaded; set after setOnClickListener, which makes it
        // clickable.
        closeButton.setClickable(false);

        // After the URL is copied out, the splash branch clears splashUrl and adsType, and the
        // push branch clears titleText and tokenValue.
        if (type.equals("splash")) {
            // URL
            url = ApiHelper.splashUrl;
            // CLEAR
            ApiHelper.splashUrl = "";
            ApiHelper.adsType = "";

        } else {
            // URL
            url = getIntent().getExtras().getString("pushUrl");
            // CLEAR
            ApiHelper.titleText = "";
            ApiHelper.tokenValue = "";
        }

        // SET
        webView.getSettings().setJavaScriptEnabled(true);
        if (isWebUrl(url)) {
            webView.loadUrl(url);
        } else {
            closeButton.setClickable(true);
        }
        // onPageStarted shows the non-cancelable dialog and onPageFinished dismisses it and
        // enables closing, so only a finished page removes the dialog.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeButton.setClickable(true);
                progressDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
            }
        });
    }

    private static boolean isWebUrl(String value) {
        if (value == null) {
            return false;
        }
        String scheme = Uri.parse(value).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

}
