/*
 * Loads the URL from the "URL" intent extra in a WebView after turning on JavaScript and DOM
 * storage, setting a desktop browser user-agent string and clearing the cache and history. A
 * custom WebViewClient then cancels link navigation unless it goes to one of two fixed pages. The
 * back button only finishes the activity.
 */
package app.lorronex.bethere.activities.onboarding

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.R

class WebViewActivity : AppCompatActivity() {



    private lateinit var backButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)


        backButton = findViewById(R.id.back_button_WebViewActivity)

        val url = intent.getStringExtra("URL")
        val webView = findViewById<WebView>(R.id.webview)
        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
        webView.clearCache(true)
        webView.clearHistory()
        // Navigation is blocked unless it targets the terms or privacy page
        webView.webViewClient = object : WebViewClient() {

            val termsUrlString = "https://app.example/terms-and-conditions"
            val privacyUrlString = "https://app.example/privacy-policy"

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                // A null request gives the string "null", which matches neither address, so that
                // navigation is blocked.
                val urlLoading = request?.url.toString()

                // Returning true cancels the load, and only exact string matches pass, so the
                // privacy address with "?x=1" appended, or with a trailing slash, is blocked.
                if ((urlLoading != termsUrlString) and (urlLoading != privacyUrlString) ) {
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request);

            }
        }





        // With no extra, nothing is loaded and the view stays blank.
        if (url != null) {
            webView.loadUrl(url)
        }



        backButton.setOnClickListener {
            finish()
        }
    }
}
