/*
 * Hosts the bundled HTML interface in a full-screen WebView and links its scripts to native code.
 * Page scripts call Native.call with an id, a method name and a JSON argument array. The call runs
 * jsApi.dispatch on the IO dispatcher, then hands the result to window.__resolve with the same id
 * on the main thread. ensureVpnPermission suspends until the system VPN consent dialog answers,
 * and all callers share one pending result.
 */
package ru.ixtavex.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var jsApi: JsApi
    /**
     * SupervisorJob keeps one failed bridge call from cancelling the others, and Main keeps
     * WebView access on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * This is non-null only while the consent dialog is open, so every caller in that window
     * awaits the same answer.
     */
    private var vpnPermission: CompletableDeferred<Boolean>? = null
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            vpnPermission?.complete(result.resultCode == Activity.RESULT_OK)
            // Clearing it makes the next request consult VpnService.prepare again.
            vpnPermission = null
        }
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        jsApi = JsApi(this)

        webView = WebView(this).apply { setBackgroundColor(0xFF0A0E13.toInt()) }
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("SetJavaScriptEnabled")
            allowFileAccess = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                if (url.scheme == "http" || url.scheme == "https") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                    return true
                }
                return false
            }
        }
        webView.addJavascriptInterface(Bridge(), "Native")
        webView.loadUrl("file:///android_asset/ui/index.html")
        setContentView(webView)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, and its result is ignored.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    suspend fun ensureVpnPermission(): Boolean {
        vpnPermission?.let { return it.await() }
        // prepare returns null when consent already exists, so no dialog is shown.
        val intent = VpnService.prepare(this) ?: return true
        CompletableDeferred<Boolean>().also {
            vpnPermission = it
            vpnPermissionLauncher.launch(intent)
            return it.await()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops pending calls from resolving into a destroyed WebView.
        scope.cancel()
        webView.destroy()
        super.onDestroy()
    }

    inner class Bridge {
        @JavascriptInterface
        fun call(id: Int, method: String, argsJson: String) {
            scope.launch {
                val resultJson = withContext(Dispatchers.IO) {
                    val args = try { JSONArray(argsJson) } catch (_: Exception) { JSONArray() }
                    jsApi.dispatch(method, args)
                }
                // resultJson is spliced in as a script expression, so dispatch must return valid
                // JSON text.
                webView.evaluateJavascript("window.__resolve($id, $resultJson)", null)
            }
        }
    }
}
