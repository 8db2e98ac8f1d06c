/*
 * Shows the rewards portal's go-premium page for the logged-in user in a WebView and sends the
 * user to the store when closed. prepareComponents runs once from onCreate. It finds the views,
 * wires the close button, installs both clients, exposes PremiumWebAppInterface to the page and
 * then loads it. The clients share mErrorInRequest: a failure of the page itself sets it and stops
 * the chrome client from revealing the layout at full progress. Addresses that do not start with
 * the portal prefix go to another app.
 */
package com.nordedex.curio.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.nordedex.curio.R
import com.nordedex.curio.preferences.Preferences

class GoPremiumActivity : AppCompatActivity() {

    /**
     * Set by a load or HTTP error of the page itself and never reset, so after one failure the
     * layout never appears again in this activity.
     */
    private var mErrorInRequest: Boolean = false

    private lateinit var mWebView: WebView
    private lateinit var mLinearLayout: LinearLayout
    private lateinit var mLoadingProgressBar: ProgressBar
    protected lateinit var mButtonClose: AppCompatImageButton
    private val PROGRESS_DONE = 100
    private val PORTAL = "https://portal.rewards.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_premium)

        // setContentView has to come first, since findViewById in prepareComponents searches this
        // layout.
        prepareComponents()
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected fun prepareComponents() {
        mLinearLayout = findViewById(R.id.goPremiumLinearLayout)
        mWebView = findViewById(R.id.goPremiumWebView)
        mLoadingProgressBar = findViewById(R.id.goPremiumProgressBar)
        mButtonClose = findViewById(R.id.goPremiumCloseButton)

        mButtonClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The outer intent is the one that launched this activity, since the local intent
                // below is not yet declared; the result must be set before finish to reach the
                // caller.
                setResult(Activity.RESULT_OK, intent)
                val intent = Intent(this@GoPremiumActivity, MainActivity::class.java)
                intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.STORE_FRAGMENT_PARAM)
                startActivity(intent)
                finish()
            }
        })

        mWebView.settings.domStorageEnabled = true

        mWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress 100 means loading is complete; a page failure flagged earlier keeps the
                // layout hidden, but a layout already shown is never hidden again.
                if (newProgress == PROGRESS_DONE && !mErrorInRequest) {
                    mLinearLayout.visibility = View.VISIBLE
                }
            }
        }

        mWebView.webViewClient = object : WebViewClient() {

            // Pages of other sites would reach window.Android too, so they open in the browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only addresses with the exact portal prefix load here; anything else, including
                // plain http, is handed to an outside app and true stops this WebView from
                // following it.
                if (url.startsWith(PORTAL)) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only a failed page counts; a failed image or script of a loaded page doesn't.
                if (!request.isForMainFrame) return
                mErrorInRequest = true
                // Only a failed load of the page itself reaches this toast; the HTTP error handler
                // shows the invalid link text instead.
                Toast.makeText(view.context, R.string.AD_LINK_NETWORK_ERROR, Toast.LENGTH_SHORT).show()
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (!request.isForMainFrame) return
                mErrorInRequest = true
                Toast.makeText(view.context, R.string.AD_LINK_INVALID, Toast.LENGTH_SHORT).show()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The spinner goes away on every finished page, even a failed one.
                mLoadingProgressBar.visibility = View.GONE
            }
        }

        // Added before the first load so that the go-premium page can call this object as
        // window.Android from its first script.
        mWebView.addJavascriptInterface(PremiumWebAppInterface(this), "Android")

        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.useWideViewPort = false

        // Enable DOM storage, database and app cache through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                val arglist = arrayOfNulls<Class<*>>(1)
                val arglist2 = arrayOfNulls<Class<*>>(1)
                val arglist3 = arrayOfNulls<Class<*>>(1)
                val arglist4 = arrayOfNulls<Class<*>>(1)
                arglist[0] = java.lang.Boolean.TYPE
                arglist2[0] = java.lang.Boolean.TYPE
                arglist3[0] = String::class.java
                arglist4[0] = java.lang.Long.TYPE
                val arglist5 = arrayOfNulls<Class<*>>(1)
                arglist5[0] = java.lang.Boolean.TYPE
                // The String parameter list is shared by both path setters; a failure anywhere in
                // this chain skips the remaining setters and only logs.
                WebSettings::class.java.getMethod("setDomStorageEnabled", *arglist).invoke(webSettings, true)
                WebSettings::class.java.getMethod("setDatabaseEnabled", *arglist2).invoke(webSettings, true)
                WebSettings::class.java.getMethod("setDatabasePath", *arglist3).invoke(webSettings, "/data/data/" + packageName + "/databases/")
                // Caps the app cache at 8 MiB, which is 8,388,608 bytes.
                WebSettings::class.java.getMethod("setAppCacheMaxSize", *arglist4).invoke(webSettings, 1024 * 1024 * 8)
                WebSettings::class.java.getMethod("setAppCachePath", *arglist3).invoke(webSettings, "/data/data/" + packageName + "/cache/")
                WebSettings::class.java.getMethod("setAppCacheEnabled", *arglist5).invoke(webSettings, true)
            } catch (e: Exception) {
                Log.e("WEB_VIEW_JS", "Reflection fail", e)
            }

        }

        val loggedUser = Preferences.getUserCacheLocal(this)
        Log.d("GO_PREMIUM", "$PORTAL#!/goPremium?userId=${loggedUser.id}")
        mWebView.loadUrl("$PORTAL#!/goPremium?userId=${loggedUser.id}")
    }

}
