/*
 * Shows the rewards portal's early redeem page for one product in a WebView and returns to the
 * store when closed. onCreate reads the product from the launching intent and then calls
 * prepareComponents, which needs it for the JavaScript bridge and the page address. The web client
 * and the chrome client share mErrorInRequest. The web client sets it when the page itself fails,
 * and the chrome client then keeps the layout hidden when progress reaches 100. Links outside the
 * portal go to another app, while portal pages stay in this WebView.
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
import com.nordedex.curio.model.Product
import com.nordedex.curio.preferences.Preferences

import org.parceler.Parcels

class EarlyRedeemActivity : AppCompatActivity() {

    private lateinit var product: Product
    /**
     * Set by a load or HTTP error of the page itself and never reset, so after one failure the
     * layout stays hidden for the rest of this activity's life.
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
        setContentView(R.layout.activity_early_redeem)

        // The product must be unwrapped here, before prepareComponents, because it is lateinit and
        // is read there both for the bridge object and for the URL.
        product = Parcels.unwrap(intent.getParcelableExtra("PRIZE_PARAM"))

        prepareComponents()
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected fun prepareComponents() {
        mLinearLayout = findViewById(R.id.earlyRedeemLinearLayout)
        mWebView = findViewById(R.id.earlyRedeemWebView)
        mLoadingProgressBar = findViewById(R.id.earlyRedeemProgressBar)
        mButtonClose = findViewById(R.id.earlyRedeemCloseButton)

        mButtonClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Here intent is still the activity's own launching intent, because the local
                // intent is declared only on the next line; the result is set before finish so the
                // caller gets it.
                setResult(Activity.RESULT_OK, intent)
                val intent = Intent(this@EarlyRedeemActivity, MainActivity::class.java)
                // Reopens MainActivity with the store fragment requested; finish then removes this
                // screen from the back stack.
                intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.STORE_FRAGMENT_PARAM)
                startActivity(intent)
                finish()
            }
        })

        mWebView.settings.domStorageEnabled = true

        mWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // WebView progress runs from 0 to 100, so the layout is revealed only when loading
                // completes and no page error was flagged; nothing here hides it again once shown.
                if (newProgress == PROGRESS_DONE && !mErrorInRequest) {
                    mLinearLayout.visibility = View.VISIBLE
                }
            }
        }

        mWebView.webViewClient = object : WebViewClient() {

            // Pages of other sites would reach window.Android too, so they open in the browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith(PORTAL)) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only a failed page counts; a failed image or script of a loaded page doesn't.
                if (!request.isForMainFrame) return
                mErrorInRequest = true
                // A connection failure shows the network error text, while an HTTP error status
                // below shows the invalid link text.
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
                // Hides the spinner when any page finishes, failed or not, so it does not depend
                // on the layout being revealed.
                mLoadingProgressBar.visibility = View.GONE
            }
        }

        // Registered before loadUrl so that scripts of the first page already find this object,
        // built with the product, as window.Android.
        mWebView.addJavascriptInterface(WebAppInterface(this, product), "Android")

        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.useWideViewPort = false

        // Enable DOM storage, database and app cache through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                // Each setter is looked up by name and parameter type; if any lookup or call
                // throws, the setters after it in this block are skipped and only the log records
                // it.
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
                WebSettings::class.java.getMethod("setDomStorageEnabled", *arglist).invoke(webSettings, true)
                WebSettings::class.java.getMethod("setDatabaseEnabled", *arglist2).invoke(webSettings, true)
                WebSettings::class.java.getMethod("setDatabasePath", *arglist3).invoke(webSettings, "/data/data/" + packageName + "/databases/")
                // The cache limit is 1024 * 1024 * 8 = 8,388,608 bytes.
                WebSettings::class.java.getMethod("setAppCacheMaxSize", *arglist4).invoke(webSettings, 1024 * 1024 * 8)
                WebSettings::class.java.getMethod("setAppCachePath", *arglist3).invoke(webSettings, "/data/data/" + packageName + "/cache/")
                WebSettings::class.java.getMethod("setAppCacheEnabled", *arglist5).invoke(webSettings, true)
            } catch (e: Exception) {
                Log.e("WEB_VIEW_JS", "Reflection fail", e)
            }

        }

        val loggedUser = Preferences.getUserCacheLocal(this)

        Log.d("EARLY_REDEEM", "$PORTAL#!/earlyRedeem?productId=${product.id}&userId=${loggedUser.id}")
        mWebView.loadUrl("$PORTAL#!/earlyRedeem?productId=${product.id}&userId=${loggedUser.id}")
    }
}
