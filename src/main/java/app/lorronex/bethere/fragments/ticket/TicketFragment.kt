/*
 * Shows one user's ticket for an event: the user's name, the event name, the first co-host, the
 * price and payment method, a ticket ID and a QR code. The QR payload is the string
 * EVENTID…FIREBASEUSERID…, XORed byte by byte with a SHA-256 hex key derived from the event ID and
 * creation timestamp, then Base64-encoded and drawn into a bitmap with ZXing. The ticket ID
 * instead shifts the letters of the user and event IDs by 3 and joins them around EVENT, and
 * extractIDs reverses that. Both back paths reset the global isTicketClicked. onDestroyView sets
 * the bottom navigation bar's visibility from the shouldShowBottomBar argument.
 */
package app.lorronex.bethere.fragments.ticket

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser as signedInUser
import app.lorronex.bethere.fragments.SeeSurveyAnswersFragment
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.squareup.picasso.Picasso
import java.security.MessageDigest

/**
 * Indicates whether the ticket has been clicked.
 *
 * This variable is used to track the state of the ticket interaction.
 * It can be set to true when the ticket is clicked and reset to false as needed.
 */
var isTicketClicked: Boolean = false

class TicketFragment : Fragment() {

    companion object {
        /**
         * shouldShowBottomBar is not read in onCreate; onDestroyView takes it from arguments when
         * the view goes away.
         */
        @JvmStatic
        fun newInstance(currentUser: User, event: Event, shouldShowBottomBar: Boolean, didOpenFromChats: Boolean = true) =
            TicketFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("event", event)
                    putSerializable("currentUser", currentUser)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                    putBoolean("didOpenFromChats", didOpenFromChats)
                }
            }
    }

    /**
     * Set only in onCreate from arguments, so without them onCreateView throws on first access.
     */
    lateinit var event: Event
    lateinit var currentUser: User
    var didOpenFromChats: Boolean = true
    private lateinit var backButton: Button
    private lateinit var qrTicketImageView: ImageView
    private lateinit var eventNameTextView: TextView
    private lateinit var hostProfilePhotoImageView: ImageView
    private lateinit var hostUsernameTextView: TextView
    private lateinit var participantNameTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var paymentMethodTextView: TextView
    private lateinit var paymentMethodMercadoPagoImageView: ImageView
    private lateinit var ticketIDTextView: TextView
    private lateinit var seeAnswersButton: Button

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Typed lookup on API 33 and up, untyped call plus cast below; the annotation silences
            // the deprecation warning for the latter.
            event = if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("event", Event::class.java) as Event
            } else {
                it.getSerializable("event") as Event
            }
            currentUser = if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("currentUser", User::class.java) as User
            } else {
                it.getSerializable("currentUser") as User
            }
            // A missing key reads as false, unlike the field's own default of true.
            didOpenFromChats = it.getBoolean("didOpenFromChats")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ticket, container, false)

        backButton = view.findViewById(R.id.back_button_TicketFragment)
        qrTicketImageView = view.findViewById(R.id.qrTicket_imageView_TicketFragment)
        eventNameTextView = view.findViewById(R.id.eventName_textView_TicketFragment)
        hostProfilePhotoImageView = view.findViewById(R.id.hostProfilePhoto_imageView_TicketFragment)
        hostUsernameTextView = view.findViewById(R.id.hostUsername_textView_TicketFragment)
        participantNameTextView = view.findViewById(R.id.participantName_textView_TicketFragment)
        amountTextView = view.findViewById(R.id.amount_textView_TicketFragment)
        paymentMethodTextView = view.findViewById(R.id.paymentMethod_textView_TicketFragment)
        paymentMethodMercadoPagoImageView = view.findViewById(R.id.paymentMethod_mercadoPagoImageView_TicketFragment)
        ticketIDTextView = view.findViewById(R.id.ticketID_textView_TicketFragment)
        seeAnswersButton = view.findViewById(R.id.seeAnswers_button_TicketFragment)

        // Set the username part
        participantNameTextView.text = currentUser.name

        // Do the QRCode part
        val eventID = event.eventID
        val firebaseUserID = currentUser.uid

        // Plain payload; for example, event E1 and user U9 give EVENTIDE1FIREBASEUSERIDU9.
        val dataToEncrypt = "EVENTID${eventID}FIREBASEUSERID${firebaseUserID}"
        val creationTimestamp = event.creationTimestamp
        // The same event ID and timestamp always give the same key, so xorEncryptDecrypt with
        // isEncrypting false and this key restores the payload.
        val key = generateDynamicKey(eventID, creationTimestamp.toString())

        val encryptedData = xorEncryptDecrypt(dataToEncrypt, key, true)
        // generateQRCode yields null on WriterException, and a null bitmap leaves the image view
        // empty.
        encryptedData?.let {
            val qrCodeBitmap = generateQRCode(it)
            qrTicketImageView.setImageBitmap(qrCodeBitmap)
        } ?: println("Encryption failed")

        // Set the event name
        eventNameTextView.text = event.eventName

        // Set the host profile image and username
        // Assuming the first coHost is the main host
        event.coHosts.firstOrNull()?.let { host ->
            hostUsernameTextView.text = host.username

            // Load and set the host profile image
            val imageUrl = host.profileImageURL
            // Only valid URLs start a load. fit() waits until the view is measured. With an
            // invalid URL, or with no co-hosts at all, the host views keep their layout content.
            if (isValidUrl(imageUrl)) {
                Picasso.get().load(imageUrl).fit().centerCrop().placeholder(R.drawable.one_person).into(hostProfilePhotoImageView)
            }

            hostProfilePhotoImageView.clipToOutline = true
        }

        // Set the amount and payment method based on the event pricing
        val paymentMethodFree = (context as FragmentActivity).getString(R.string.paymentMethodFree)
        val paymentMethodBankTransfer = (context as FragmentActivity).getString(R.string.paymentMethodBankTransfer)
        // A Free price type and a missing price type both show $0 with the free label.
        when (event.eventPriceType) {
            EventPriceType.Free -> {
                amountTextView.text = "$0"
                paymentMethodTextView.text = paymentMethodFree
            }
            EventPriceType.Paid -> {
                // Paid events write nothing when no payment method is set, so both views keep
                // their layout text. Any other method leaves the label untouched but still sets
                // the amount.
                event.eventPaymentMethod?.let { paymentMethod ->
                    when (paymentMethod) {
                        EventPaymentMethod.BankTransfer -> paymentMethodTextView.text = paymentMethodBankTransfer
                        EventPaymentMethod.MercadoPago -> paymentMethodTextView.text = "Mercado Pago"
                        else -> {}
                    }

                    event.priceAmount?.let {
                        // For example, a priceAmount of 1500 shows as $ 1500.
                        amountTextView.text = "$ $it"
                    } ?: run {
                        amountTextView.text = "No price specified"
                    }
                }
            }
            null -> {
                amountTextView.text = "$0"
                paymentMethodTextView.text = paymentMethodFree
            }
            else -> {}
        }

        // Generate and set the TicketID
        val ticketID = generateTicketID(event.ID, currentUser.uid)
        ticketIDTextView.text = ticketID


        backButton.setOnClickListener {
            // Uses the activity's fragment manager; the system-back callback below uses
            // parentFragmentManager.
            val context = this.context as FragmentActivity
            val fragmentManager = context.supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                context.finish()
            }
            isTicketClicked = false
        }
        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val fragmentManager = parentFragmentManager
                    if (fragmentManager.backStackEntryCount > 0) {
                        fragmentManager.popBackStack()
                    } else {
                        // Disables itself before re-dispatching, so the dispatcher falls through
                        // to the next handler or to the activity's default instead of calling this
                        // callback again.
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                    isTicketClicked = false
                }
            })

        // do not show survey button if there are no questions
        if (event.surveyQuestions.size < 1) {
            seeAnswersButton.visibility = View.GONE
        }

        // see all survey answers
        seeAnswersButton.setOnClickListener {
            // Reads the app-wide signed-in user, not this fragment's currentUser argument; nothing
            // happens while it is null.
            if (signedInUser != null) {
                val fragment = SeeSurveyAnswersFragment.newInstance(signedInUser!!, event, false)
                val activity = this.context as FragmentActivity
                val navView: BottomNavigationView? = activity.findViewById(R.id.nav_view)
                // Hides the bottom bar while the answers screen is shown on top.
                navView!!.visibility = View.GONE
                val fragmentManager = activity.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.none,  // exit
                    R.anim.none,  // popEnter
                    R.anim.slide_out_right    // popExit
                )
                // add rather than replace keeps this ticket under the new fragment, and the
                // back-stack entry lets back return to it.
                transaction.add(R.id.container, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }


        return view
    }

    fun generateDynamicKey(eventID: String, creationTimestamp: String): String {
        val dataToHash = "eventID:$eventID-timestamp:$creationTimestamp"
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 yields 32 bytes, written as 64 lowercase hex characters because %02x pads every
        // byte, negative ones included, to two digits.
        val hash = digest.digest(dataToHash.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    fun xorEncryptDecrypt(input: String, key: String, isEncrypting: Boolean): String? {
        // Encrypting takes the raw string bytes, while decrypting first undoes the Base64 step.
        // XOR with the same key is its own inverse, so both directions share one loop.
        val inputBytes = if (isEncrypting) input.toByteArray() else Base64.decode(input, Base64.NO_WRAP)
        val keyBytes = key.toByteArray()
        val outputBytes = ByteArray(inputBytes.size)

        for (i in inputBytes.indices) {
            // The key repeats every key length; with the 64-character key, input byte 64 uses key
            // byte 0. The key must be non-empty, since i % 0 throws, and keys from
            // generateDynamicKey always have 64 characters.
            outputBytes[i] = (inputBytes[i].toInt().xor(keyBytes[i % keyBytes.size].toInt())).toByte()
        }

        return if (isEncrypting) {
            // NO_WRAP keeps the Base64 text on a single line, with no line breaks inside the QR
            // payload.
            Base64.encodeToString(outputBytes, Base64.NO_WRAP)
        } else {
            String(outputBytes)
        }
    }

    /**
     * Repeats the QR step of onCreateView for the given inputs; it needs qrTicketImageView already
     * bound, so it must run after onCreateView.
     */
    fun handleQRCodeCreation(event: Event, currentUser: User) {
        val eventID = event.eventID
        val firebaseUserID = currentUser.uid

        val dataToEncrypt = "EVENTID${eventID}FIREBASEUSERID${firebaseUserID}"
        val creationTimestamp = event.creationTimestamp
        val key2 = generateDynamicKey(eventID, creationTimestamp.toString())

        val encryptedData = xorEncryptDecrypt(dataToEncrypt, key2, true)
        encryptedData?.let {
            val qrCodeBitmap = generateQRCode(it)
            qrTicketImageView.setImageBitmap(qrCodeBitmap)
        } ?: println("Encryption failed")
    }

    fun shiftCharacter(char: Char, shift: Int): Char {
        // Lowercase then uppercase, 52 letters in one ring, so z wraps to A and Z wraps to a.
        val charList = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toList()
        val index = charList.indexOf(char)
        return if (index == -1) {
            char // Character not found in the list, return it as is
        } else {
            // Adding the size keeps the sum non-negative for shifts down to -52; for example, a
            // with shift -3 gives (0 - 3 + 52) % 52 = 49, which is X.
            charList[(index + shift + charList.size) % charList.size]
        }
    }

    fun encryptID(id: String, shift: Int): String {
        // Digits and other characters outside the ring pass through unchanged.
        return id.map { shiftCharacter(it, shift) }.joinToString("")
    }

    fun decryptID(id: String, shift: Int): String {
        return encryptID(id, -shift)
    }

    fun generateTicketID(eventID: String, userID: String): String {
        // For example, user abc1 becomes def1 and event XyZ becomes aBc, so the ID reads
        // def1EVENTaBc.
        val encryptedUserID = encryptID(userID, 3)
        val encryptedEventID = encryptID(eventID, 3)
        return "${encryptedUserID}EVENT${encryptedEventID}"
    }

    fun extractIDs(ticketID: String): Pair<String, String>? {
        // If either shifted ID itself contains EVENT, the split yields more than two parts and the
        // result is null. The pair lists the event ID first and the user ID second.
        val parts = ticketID.split("EVENT")
        if (parts.size == 2) {
            val encryptedUserID = parts[0]
            val encryptedEventID = parts[1]
            val userID = decryptID(encryptedUserID, 3)
            val eventID = decryptID(encryptedEventID, 3)
            return Pair(eventID, userID)
        }
        return null
    }

    fun generateQRCode(string: String): Bitmap? {
        return try {
            // 140 dp in pixels for both sides. The bitmap is sized from the returned matrix, not
            // from this value.
            val size = dpToPixels(140f)
            val bitMatrix = MultiFormatWriter().encode(
                string,
                BarcodeFormat.QR_CODE,
                size,
                size
            )
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha channel; each matrix cell becomes one black or white pixel, set
            // one call at a time.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Retrieve the argument
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        val activity = requireActivity()
        val navView: BottomNavigationView = activity.findViewById(R.id.nav_view)
        navView.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }
}
