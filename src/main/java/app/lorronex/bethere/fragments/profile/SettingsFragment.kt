/*
 * A settings screen where the signed-in user toggles hiding reported events and connects or
 * disconnects a MercadoPago account. onCreateView binds the views, attaches listeners and draws
 * the account row from the shared mercadoPagoUser value. The switch writes straight to the user's
 * node in Firebase Realtime Database and flips itself back if the write fails. Connecting opens an
 * OAuth page in a Custom Tab. When the shared isOpeningFromCallbackOauth flag is set, a Cloud
 * Function call fetches the account details, caches them in mercadoPagoUser and redraws the row.
 * Disconnecting deletes the stored tokens and redraws the row.
 */
package app.lorronex.bethere.fragments.profile

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.isOpeningFromCallbackOauth
import app.lorronex.bethere.mercadoPagoUser
import app.lorronex.bethere.model.MercadoPagoUser
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import java.net.URL

/**
 * The bottom-bar choice is passed through arguments by newInstance, not through a constructor
 * parameter.
 */
class SettingsFragment() : Fragment() {

    private lateinit var toggleHideReportedEventsSwitch: Switch
    private lateinit var backButton: Button
    private lateinit var mercadoPagoAccountStatusDotView: View
    private lateinit var mercadoPagoAccountStatusTextView: TextView
    private lateinit var mercadoPagoNameTextView: TextView
    private lateinit var mercadoPagoEmailTextView: TextView
    private lateinit var mercadoPagoLinearLayout: LinearLayout
    private lateinit var connectToMercadoPagoTextView: TextView
    private lateinit var moreOptionsMercadoPagoImageView: ImageView
    private lateinit var functions: FirebaseFunctions
    /**
     * True only while the switch is being flipped back in code after a failed write, so the change
     * listener skips that flip and does not write the reverted value.
     */
    private var revertingHideReportedSwitch = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        toggleHideReportedEventsSwitch = view.findViewById<Switch>(R.id.hide_reported_events_switch_SettingsFragment)
        // This sets the switch from the cached user before the change listener is attached below,
        // so it does not start a database write.
        currentUser?.let {
            toggleHideReportedEventsSwitch.isChecked = it.hideReportedEvents
        }

        backButton = view.findViewById<Button>(R.id.back_button_SettingsFragment)
        mercadoPagoAccountStatusDotView = view.findViewById(R.id.mercadoPagoAccountStatusDot_view_SettingsFragment)
        mercadoPagoAccountStatusTextView = view.findViewById(R.id.mercadoPagoAccountStatus_textview_SettingsFragment)
        mercadoPagoNameTextView = view.findViewById(R.id.mercadoPagoName_textview_SettingsFragment)
        mercadoPagoEmailTextView = view.findViewById(R.id.mercadoPagoEmail_textview_SettingsFragment)
        mercadoPagoLinearLayout = view.findViewById(R.id.mercadoPago_linearLayout_SettingsFragment)
        connectToMercadoPagoTextView = view.findViewById(R.id.connectToMercadoPago_textView_SettingsFragment)
        moreOptionsMercadoPagoImageView = view.findViewById(R.id.moreOptionsMercadoPago_imageView_SettingsFragment)


        // A large spinner added on top of the inflated layout, visible only while the switch's
        // database write is pending.
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        (view as ViewGroup).addView(progressBar)


        // Example: the user turns the switch on, so the listener gets true and writes
        // hideReportedEvents=true under users/<uid>. If that write fails, the switch is set back
        // to false with the guard raised, so no second write follows. With no cached user, nothing
        // is written and the switch keeps its new position.
        toggleHideReportedEventsSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (revertingHideReportedSwitch) return@setOnCheckedChangeListener
            progressBar.visibility = View.VISIBLE

            val database = FirebaseDatabase.getInstance().reference.child("users")
            val updates = hashMapOf<String, Any>(
                "hideReportedEvents" to isChecked
            )
            currentUser?.uid?.let { uid ->
                database.child(uid).updateChildren(updates).addOnCompleteListener { task ->
                    progressBar.visibility = View.GONE
                    if (!task.isSuccessful) {
                        revertingHideReportedSwitch = true
                        toggleHideReportedEventsSwitch.isChecked = !isChecked
                        revertingHideReportedSwitch = false
                    }
                }
            } ?: run {
                progressBar.visibility = View.GONE
            }
        }

        // Returns to the previous fragment if the back stack has an entry, otherwise closes the
        // hosting activity.
        backButton.setOnClickListener {
            val activity = context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager

            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()
            }
        }

        mercadoPagoLinearLayout.setOnClickListener {
            openMercadoPagoOAuth()
        }

        moreOptionsMercadoPagoImageView.setOnClickListener {
            openMoreOptionsMercadoPago(view)
        }


        // The row is first drawn from the cached value. The callback check then refreshes it from
        // the server only after an OAuth return. onResume repeats this check.
        setupMercadoPagoAccount()
        checkIfCallbackOauth()


        return view
    }



    /**
     * Runs the fetch only when the shared flag marks a return from the OAuth redirect and a user
     * is cached.
     */
    private fun checkIfCallbackOauth() {
        if (isOpeningFromCallbackOauth && currentUser != null) {
            // Usuario autenticado
            fetchMercadoPagoAccountDetails(currentUser!!.uid)
        }
    }

    /**
     * Calls the getMercadoPagoAccountDetails callable with the user id and reads a map with a
     * status key. The callback can arrive after the view is gone, so UI updates are guarded by
     * isAdded. The shared cache and flag are updated either way.
     */
    private fun fetchMercadoPagoAccountDetails(userId: String) {
        functions = Firebase.functions

        val functionCall = functions.getHttpsCallable("getMercadoPagoAccountDetails")
        val data = mapOf("userId" to userId)

        functionCall.call(data)  // Esta llamada es asincrónica
            .addOnSuccessListener { result ->
                val response = result.data as? Map<String, Any> ?: return@addOnSuccessListener
                val status = response["status"] as? String

                when (status) {
                    "connected" -> {
                        // Missing fields fall back to placeholder text. Example: firstName "Ana"
                        // with no lastName gives the name "Ana No last name".
                        val email = response["email"] as? String ?: "No email"
                        val firstName = response["firstName"] as? String ?: "No first name"
                        val lastName = response["lastName"] as? String ?: "No last name"
                        mercadoPagoUser = MercadoPagoUser("$firstName $lastName", email)
                        if (isAdded) {
                            setupConnectedAccount(email, "$firstName $lastName")
                            // The success dialog appears only on the OAuth return. The flag is
                            // cleared right after, so later resumes neither refetch nor show the
                            // dialog again.
                            if (isOpeningFromCallbackOauth) showAccountConnectedSuccessDialog()
                        }
                        isOpeningFromCallbackOauth = false
                    }
                    "not_connected", "token_invalid" -> {
                        isOpeningFromCallbackOauth = false
                        mercadoPagoUser = null
                        if (isAdded) setupUnconnectedAccount()
                    }
                    else -> {
                        isOpeningFromCallbackOauth = false
                        mercadoPagoUser = null
                        if (isAdded) setupUnconnectedAccount()
                    }
                }
            }
            .addOnFailureListener { error ->
                isOpeningFromCallbackOauth = false
                println("Error: ${error.localizedMessage}")
            }
    }



    /**
     * Shows a dialog that cannot be cancelled, on a transparent window background. It is dismissed
     * on the main thread after 2500 ms if it is still showing.
     */
    fun showAccountConnectedSuccessDialog() {
        val activity = requireActivity()
        val successDialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_mercadopago_account_connected_success, null)

        val successDialog = AlertDialog.Builder(activity)
            .setView(successDialogView)
            .setCancelable(false)
            .create()

        successDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        successDialog.show()

        Handler(Looper.getMainLooper()).postDelayed({
            if (successDialog.isShowing) {
                successDialog.dismiss()
            }
        }, 2500)
    }


    /**
     * Does nothing when no Firebase user is signed in. Otherwise the Firebase uid goes in the
     * OAuth state parameter, which the authorization server returns to the redirect URI together
     * with the authorization code.
     */
    private fun openMercadoPagoOAuth() {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        user?.let {
            val userId = it.uid
            val clientId = "YOUR_MERCADOPAGO_CLIENT_ID"

            val redirectUri = "https://us-central1-project.example/mercadoPagoOAuth"

            val oauthUrl =
                "https://auth.mercadopago.com/authorization?client_id=$clientId&response_type=code&state=$userId&redirect_uri=$redirectUri"
            // The URL constructor throws MalformedURLException if the assembled string is not a
            // valid URL.
            val url = URL(oauthUrl)

            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            // The Custom Tab opens over the app. Returning from it triggers onResume, which runs
            // the callback check.
            customTabsIntent.launchUrl(requireActivity(), Uri.parse(url.toString()))
        }
    }



    /**
     * Opens a bottom sheet with two actions: disconnect the account or close the sheet.
     */
    private fun openMoreOptionsMercadoPago(view: View) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
        val bottomSheetView: View = LayoutInflater.from(context)
            .inflate(
                R.layout.bottom_sheet_editbusinessprofile_mercadopago,
                view.findViewById<ViewGroup?>(R.id.linearLayout_EditBusinessProfileMercadoPagoBottomSheet)
            )
        bottomSheetView.findViewById<TextView>(R.id.disconnectAccount_textView_EditBusinessProfileMercadoPagoBottomSheet)
            .setOnClickListener {
                handleDisconnectAccount(bottomSheetDialog)
            }
        bottomSheetView.findViewById<TextView?>(R.id.cancel_textView_EditBusinessProfileMercadoPagoBottomSheet)
            .setOnClickListener { v: View? ->
                bottomSheetDialog.dismiss()
            }
        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Deletes users/<uid>/mercadoPagoTokens. On success it clears the cached account, redraws the
     * row as unconnected and closes the sheet. On failure it only logs, leaving the sheet open so
     * the user can try again.
     */
    private fun handleDisconnectAccount(bottomSheetDialog: BottomSheetDialog) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        firebaseUser?.let { user ->
            val database = FirebaseDatabase.getInstance().reference
            val userToken = database.child("users").child(user.uid).child("mercadoPagoTokens")

            // Elimina el nodo mercadoPagoTokens
            userToken.removeValue().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    println("Account disconnected successfully")
                    mercadoPagoUser = null
                    setupMercadoPagoAccount()
                    bottomSheetDialog.dismiss()
                } else {
                    println("Error disconnecting MercadoPago account: ${task.exception?.localizedMessage}")
                }
            }
        }
    }



    /**
     * Draws the row from the shared cache alone and makes no network call. It is public and can be
     * called from outside the fragment.
     */
    fun setupMercadoPagoAccount() {
        // Verificar si mercadoPagoUser es nulo o no
        mercadoPagoUser?.let { user ->
            setupConnectedAccount(user.email, user.name) // Si los datos existen
        } ?: run {
            setupUnconnectedAccount() // Caso no conectado
        }
    }

    /**
     * Connected look: shows the name and email, a green status dot, the reconnect label and the
     * more-options icon that leads to disconnect.
     */
    private fun setupConnectedAccount(email: String, name: String) {
        connectToMercadoPagoTextView.text = getString(R.string.reConnectTo)
        mercadoPagoEmailTextView.text = email
        mercadoPagoNameTextView.text = name
        mercadoPagoNameTextView.visibility = View.VISIBLE
        mercadoPagoEmailTextView.visibility = View.VISIBLE
        mercadoPagoAccountStatusDotView.setBackgroundResource(R.drawable.rounded_green)
        mercadoPagoAccountStatusTextView.text = getString(R.string.accountConnected)
        mercadoPagoAccountStatusTextView.setTextColor(Color.WHITE)
        moreOptionsMercadoPagoImageView.visibility = View.VISIBLE
    }

    /**
     * Unconnected look: clears and hides the name and email, shows a gray dot and the connect
     * label, and hides the more-options icon so disconnect cannot be reached.
     */
    private fun setupUnconnectedAccount() {
        connectToMercadoPagoTextView.text = getString(R.string.connectTo)
        mercadoPagoEmailTextView.text = ""
        mercadoPagoNameTextView.text = ""
        mercadoPagoNameTextView.visibility = View.GONE
        mercadoPagoEmailTextView.visibility = View.GONE
        mercadoPagoAccountStatusDotView.setBackgroundResource(R.drawable.rounded_light_gray)
        mercadoPagoAccountStatusTextView.text = getString(R.string.noAccountConnected)
        mercadoPagoAccountStatusTextView.setTextColor(resources.getColor(R.color.lightGray))
        moreOptionsMercadoPagoImageView.visibility = View.GONE
    }




    /**
     * This is the point where control comes back after the Custom Tab closes, so the OAuth check
     * runs here as well as in onCreateView.
     */
    override fun onResume() {
        super.onResume()
        checkIfCallbackOauth()
    }


    /**
     * Sets the activity's bottom navigation bar from the argument given to newInstance. If the
     * arguments are missing, the bar is hidden.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Ocultar la barra de navegación inferior si corresponde
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        val bottomBar = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        bottomBar.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }


    /**
     * Stores the bottom-bar flag in the fragment arguments, which the platform keeps when it
     * recreates the fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance(shouldShowBottomBar: Boolean) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }
            }
    }
}
