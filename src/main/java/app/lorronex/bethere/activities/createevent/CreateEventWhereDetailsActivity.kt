/*
 * Shows a form where the user refines a location picked on an earlier screen: the street field is
 * prefilled from the incoming "eventAddressBundle" extra, and the latitude and longitude are
 * carried through unchanged. On Done, a non-empty first line is joined by newlines with whichever
 * optional lines are filled, packed with the coordinates into a "streetAddressBundle" extra and
 * returned as RESULT_OK. An empty first line shows a toast and keeps the screen open. A helper
 * posts form-encoded map snapshot parameters to a backend with OkHttp and passes the URL-encoded
 * signature from its JSON reply to a SignatureCallback asynchronously.
 */
package app.lorronex.bethere.activities.createevent

import android.os.Bundle
import android.content.Intent
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.R

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class CreateEventWhereDetailsActivity : AppCompatActivity() {

    /**
     * These lateinit views are bound in setupViews, which onCreate calls before any of them is
     * read.
     */
    private lateinit var backButton : Button
    private lateinit var doneButton : Button

    private lateinit var streetAddressEditText : EditText
    private lateinit var aptFloorEditText : EditText
    private lateinit var businessBuildingEditText : EditText

    /**
     * Log tag used by generateSignature when it logs the request and response.
     */
    val tag = "CEWhereDetailsActivityTag"
    /**
     * These defaults are overwritten in onCreate from the incoming bundle, and the coordinates are
     * returned exactly as received.
     */
    var eventAddressFromCEWhere : String = ""
    var eventLatitudeFromCEWhere : Double = 0.0
    var eventLongitudeFromCEWhere : Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_where_details)

        setupViews()

        // Keeps the soft keyboard closed on entry, even though the street field already holds
        // text.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The incoming keys use the "event" prefix, but the result on Done uses "street" keys, so
        // the caller must read the latter.
        val bundleAddress = intent.getBundleExtra("eventAddressBundle")

        eventLatitudeFromCEWhere = bundleAddress?.getSerializable("eventLatitude") as Double
        eventLongitudeFromCEWhere = bundleAddress?.getSerializable("eventLongitude") as Double
        eventAddressFromCEWhere = bundleAddress?.getSerializable("eventAddress") as String

        streetAddressEditText.setText(eventAddressFromCEWhere)

        setupSnapshot()

        doneButton.setOnClickListener {
            val addressLine1 = streetAddressEditText.text.toString()
            val addressLine2 = aptFloorEditText.text.toString()
            val addressLine3 = businessBuildingEditText.text.toString()

            // Only the first line is required; the other two may stay blank.
            if (addressLine1.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.toast_no_address_error),
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                val addressString = editFullAddress(addressLine1, addressLine2, addressLine3)

                val bundle = Bundle().apply {
                    putSerializable("streetLatitude", eventLatitudeFromCEWhere)
                    putSerializable("streetLongitude", eventLongitudeFromCEWhere)
                    putSerializable("streetAddress", addressString)
                }

                val intent = Intent().apply {
                    putExtra("streetAddressBundle", bundle)
                }

                // Pressing Back instead finishes without calling setResult, so the caller receives
                // RESULT_CANCELED.
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        setupListeners()
    }

    private fun setupViews() {
        backButton = findViewById(R.id.back_button_CEWhereDetailsActivity)
        doneButton = findViewById(R.id.done_button_CEWhereDetailsActivity)

        streetAddressEditText = findViewById(R.id.streetAddress_editText_CEWhereDetailsActivity)
        aptFloorEditText = findViewById(R.id.aptFloor_editText_CEWhereDetailsActivity)
        businessBuildingEditText = findViewById(R.id.businessBuilding_editText_CEWhereDetailsActivity)
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            finish()
        }
    }


    private fun setupSnapshot() {

    }

    // Asks the backend to sign a map snapshot request for the given coordinates
    private fun generateSignature(lat: String, lon: String, callback: SignatureCallback) {
        val client = OkHttpClient()

        // Center is "lat,lon" URL-encoded once, so the comma is sent as %2C.
        val center = URLEncoder.encode("$lat,$lon", "UTF-8")
        val size = URLEncoder.encode("480x240", "UTF-8")
        // The already-encoded center goes into a one-point JSON annotation array, which is then
        // URL-encoded as a whole.
        val annotations = URLEncoder.encode("[{\"point\":\"$center\"}]", "UTF-8")
        // Fixed snapshot settings: 480x240 size, dark colour scheme and zoom 15.
        val requestBody = "center=$center&size=$size&colorScheme=${URLEncoder.encode("dark", "UTF-8")}&z=${URLEncoder.encode("15", "UTF-8")}&annotations=$annotations"

        val mediaType = "application/x-www-form-urlencoded".toMediaTypeOrNull()
        val body = requestBody.toRequestBody(mediaType)

        val request = Request.Builder()
            .url("https://functions.example/generateMapKitSignature")
            .post(body)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .build()

        Log.d(tag, "request is $request\nbody is ${request.body}")

        // enqueue returns at once, and OkHttp runs these callbacks on a background thread, so a
        // SignatureCallback must switch to the main thread before touching views.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("onfailure...", "failure because ${e.message}")
                callback.onError(e.message ?: "Unknown error")
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                Log.d(tag, "onResponse signature is $response")

                // Expects a JSON object whose "signature" field is a string.
                val json = JSONObject(responseBody)
                val signature = json.getString("signature")
                // The signature is URL-encoded before being passed to onSignatureReceived.
                val encodedSignature = URLEncoder.encode(signature, "UTF-8")
                callback.onSignatureReceived(encodedSignature ?: "No signature received")
            }
        })
    }

    private fun editFullAddress(addressLine1: String, addressLine2: String, addressLine3: String): String {
        var addressString = addressLine1

        if (!(addressLine2 == "" && addressLine3 == "")) {
            if (addressLine2 == "" && addressLine3 != "") {
                addressString += "\n$addressLine3"
            } else if (addressLine2 != "" && addressLine3 == "") {
                addressString += "\n$addressLine2"
            } else if (addressLine2 != "" && addressLine3 != "") {
                addressString += "\n$addressLine2\n$addressLine3"
            } else {
                addressString = ""
            }
        }

        return addressString
    }
}
