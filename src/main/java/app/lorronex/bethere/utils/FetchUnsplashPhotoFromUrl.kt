/*
 * Sends a GET request to the URL, reads the whole body as one JSON object and turns it into an
 * UnsplashPhoto through Database.convertJsonToUnsplashPhoto.
 */
package app.lorronex.bethere.utils

import android.util.Log
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import org.json.JSONObject

suspend fun fetchUnsplashPhotoFromUrl(url: URL): UnsplashPhoto? {
    var photo: UnsplashPhoto? = null

    try {
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "GET"

        // use closes the reader even when parsing or conversion throws.
        BufferedReader(InputStreamReader(urlConnection.inputStream)).use { reader ->
            val response = reader.readText()
            val jsonObject = JSONObject(response)

            photo = Database.convertJsonToUnsplashPhoto(jsonObject)
        }
    } catch (e: Exception) {
        Log.d(
            "FirebaseUtils",
            "Error fetching unsplash photo: ${e.localizedMessage}"
        )
    }

    return photo
}
