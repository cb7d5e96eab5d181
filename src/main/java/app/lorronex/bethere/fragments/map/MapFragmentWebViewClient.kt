/*
 * A WebViewClient subclass that overrides nothing and keeps all default handling.
 */
package app.lorronex.bethere.fragments.map

import android.webkit.WebViewClient

class MapFragmentWebViewClient : WebViewClient()
