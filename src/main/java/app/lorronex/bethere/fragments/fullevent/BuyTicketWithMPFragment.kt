/*
 * Shows an event's ticket price breakdown and sends the buyer to an external MercadoPago payment
 * page. onCreate reads the event and optional survey answers from the arguments and registers a
 * local broadcast receiver. onCreateView binds the views, computes the fees and installs back
 * handling. Pressing continue uploads the survey answers, asks a callable cloud function for a
 * payment link, stores a "paying" flag in SharedPreferences and opens the link in a browser. An
 * "approved" broadcast makes retrievePaymentState pick the details, success or failure screen from
 * the stored flags and then clear them.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.QuestionType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.mercadolibre.android.device.sdk.DeviceSDK
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil

/**
 * Top-level flag shared across the app; this fragment only ever resets it to false, on back press
 * and in closeFragment.
 */
var isBuyTicketWithMPClicked = false

class BuyTicketWithMPFragment : Fragment() {

    /**
     * Must be set through useInterface before the close button is tapped after a successful
     * payment, or reading this lateinit throws.
     */
    lateinit var buyTicketWithMPFragmentDelegate: BuyTicketWithMPFragmentDelegate

    /**
     * Set in onCreate from the "event" argument and read by onCreateView, so the fragment must be
     * built with that argument, as newInstance does.
     */
    lateinit var event: Event
    /**
     * When null, handleContinueToMercadoPago skips the survey upload.
     */
    var surveyAnswers: ArrayList<Answer>? = null

    private lateinit var buyTicketDetailsScrollView: ScrollView
    private lateinit var paymentSuccessfulRelativeLayout: RelativeLayout
    private lateinit var paymentFailedRelativeLayout: RelativeLayout

    private lateinit var backButton: Button
    private lateinit var eventNameTextView: TextView

    private lateinit var ticketPriceTextView: TextView
    private lateinit var downArrowImageView: ImageView
    private lateinit var serviceChargeTextView: TextView

    private lateinit var mpCommissionLinearLayout: LinearLayout
    private lateinit var mpCommissionTextView: TextView

    private lateinit var bondiCommissionLinearLayout: LinearLayout
    private lateinit var bondiCommissionTextView: TextView

    private lateinit var bondiDiscountLinearLayout: LinearLayout
    private lateinit var bondiDiscountTextView: TextView

    private lateinit var totalPriceTextView: TextView
    private lateinit var continueToMPButtonFrameLayout: FrameLayout
    private lateinit var continueToMPButton: Button
    private lateinit var continueToMPProgressBar: ProgressBar
    private lateinit var closeButton: Button
    /**
     * True while the breakdown is expanded; only setShowChargeInfo writes it.
     */
    private var showChargeInfo = false
    private lateinit var paymentApprovedReceiver: BroadcastReceiver
    /**
     * Loaded from SharedPreferences by retrievePaymentState; decides whether the close button
     * reports the purchase to the delegate.
     */
    var wasPaymentSuccessful = false

    private var isLoading: Boolean = false

    fun useInterface(buyTicketWithMPInterface: BuyTicketWithMPFragmentDelegate) {
        this.buyTicketWithMPFragmentDelegate = buyTicketWithMPInterface
    }

    /**
     * Swaps the continue button for a spinner while the payment-link request is in flight; the
     * completion listener turns it off in each branch that runs while attached.
     */
    private fun setLoading(value: Boolean) {
        this.isLoading = value

        if (value) {
            this.continueToMPButton.visibility = View.GONE
            this.continueToMPProgressBar.visibility = View.VISIBLE
        } else {
            this.continueToMPButton.visibility = View.VISIBLE
            this.continueToMPProgressBar.visibility = View.GONE
        }
    }

    // region [ - Lifecycle - ]
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        val binding = inflater.inflate(R.layout.fragment_buy_ticket_with_mp, container, false)

        // Must run before setupListeners and the text assignments below, because every view field
        // is lateinit.
        setupViews(binding)
        setupListeners(binding)

        // To handle device back button on each fragment
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle the back button press within the fragment
                // Check if there are any fragments in the back stack
                val fragmentManager = parentFragmentManager

                if (fragmentManager.backStackEntryCount > 0) {
                    // If there are fragments, pop the back stack
                    fragmentManager.popBackStack()
                } else {
                  // Disabling the callback before re-dispatching keeps the activity's back
                  // handling from calling straight back into this callback.
                  this.isEnabled = false
                  // If no fragments, allow the activity to handle the back action
                  requireActivity().onBackPressed()
                }
                isBuyTicketWithMPClicked = false
            }
        })

        eventNameTextView.text = event.eventName

        // When priceAmount is null, the whole breakdown is skipped and the price views keep their
        // layout text.
        event.priceAmount?.let { priceAmount ->
            val numberFormat = NumberFormat.getNumberInstance(Locale("es", "CL"))
            val bondiHostUserID = event.coHosts.firstOrNull()?.uid

            val ticketPrice = priceAmount.toDouble()
            // The service charge shown is 11.9% of the ticket price, for example 1190 for a ticket
            // of 10000.
            val serviceCharge = ticketPrice * 0.119

            // 1. Start from the ticket price
            var totalPrice = ticketPrice

            // 2. Gross up the price so the MercadoPago commission (3.8%) is covered:
            // the rest of the service charge is Bondi's commission
            val totalPriceWithMPCommission = ceil(totalPrice / 0.962)
            // The total is grossed up by dividing by 0.962, which is 1 minus 0.038. For example,
            // 10000 / 0.962 = 10395.01, which rounds up to 10396. The commission is then 10396 ×
            // 0.038 = 395.05, which rounds up to 396.
            val mpCommission = ceil(totalPriceWithMPCommission * 0.038)
            // totalPrice still equals ticketPrice here, so this is serviceCharge minus
            // mpCommission. For example, 1190 − 396 = 794.
            val bondiCommission = serviceCharge + ticketPrice - totalPrice - mpCommission

            mpCommissionTextView.text = "$" + numberFormat.format(mpCommission)
            bondiCommissionTextView.text = "$" + numberFormat.format(bondiCommission)
            // The discount row shows the same amount as the Bondi commission, negated.
            bondiDiscountTextView.text = "-$" + numberFormat.format(bondiCommission)

            // The total shown is the grossed-up price (10396 in the example), not the ticket price
            // plus the service charge.
            totalPrice = totalPriceWithMPCommission
            ticketPriceTextView.text = "$" + numberFormat.format(ticketPrice)
            serviceChargeTextView.text = "$" + numberFormat.format(serviceCharge)
            totalPriceTextView.text = "$" + numberFormat.format(totalPrice)
        }

        // The breakdown starts collapsed.
        setShowChargeInfo(false)
        val coHostId = event.coHosts.firstOrNull()?.uid

        return binding
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 and later use the type-checked getSerializable overload; older versions use
            // the untyped one and cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                event = it.getSerializable("event", Event::class.java) as Event
            } else {
                event = it.getSerializable("event") as Event
            }
            // This is an unchecked cast; it yields null when no answers were passed.
            surveyAnswers = it.getSerializable("answers") as ArrayList<Answer>?
        }

        // The receiver lives from onCreate to onDestroy, so it can fire while the fragment has no
        // view. It forwards only the three extras.
        paymentApprovedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Extract payment info from the intent
                val status = intent.getStringExtra("status")
                val paymentId = intent.getStringExtra("paymentId")
                val externalReference = intent.getStringExtra("externalReference")

                handlePaymentCompletion(status, paymentId, externalReference)
            }
        }

        // Register the receiver for local broadcasts
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            paymentApprovedReceiver,
            IntentFilter("PAYMENT_APPROVED_ACTION")
        )
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep a reference
        // to this fragment.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(paymentApprovedReceiver)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the host's bottom navigation as the caller asked, hiding it when the argument
        // is missing. This expects the activity layout to contain nav_view.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false

        val bottomNavigationView = requireActivity().findViewById<BottomNavigationView>(
            R.id.nav_view
        )
        bottomNavigationView.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }


    companion object {
        /**
         * The bundle keys must match those read in onCreate and onDestroyView.
         */
        fun newInstance(event: Event, answers: ArrayList<Answer>?,
                        shouldShowBottomBar: Boolean
        ): BuyTicketWithMPFragment {
            val fragment = BuyTicketWithMPFragment()
            val args = Bundle().apply {
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                putSerializable("event", event)
                putSerializable("answers", answers)
            }
            fragment.arguments = args
            return fragment
        }
    }

    // endregion



    //region [ - Handlers - ]
    private fun handlePaymentCompletion(status: String?, paymentId: String?,
                                        externalReference: String?
    ) {
        // Only the status "approved" acts. Other statuses, the payment ID and the external
        // reference are ignored.
        when (status) {
            "approved" -> {
                // Show success message, navigate back to the event details
                retrievePaymentState()
            }
        }
    }

    private fun handleShowChargeInfo() {
        setShowChargeInfo(!showChargeInfo)
    }
    
    /**
     * Does nothing without a signed-in user. Otherwise it uploads the survey answers, then
     * independently requests the payment link.
     */
    fun handleContinueToMercadoPago() {
        val buyerID = currentUser?.uid
        if (buyerID == null) {
            return
        } else {
            setLoading(true)
            // Update survey answers
            if (surveyAnswers != null) {
                // Prepare the data to upload
                val answersMap: MutableMap<String, Any> = LinkedHashMap()
                for (answer in surveyAnswers!!) {
                    when (answer.type) {
                        // Null answers are stored as an empty string, or an empty list for
                        // checkboxes, so every handled question gets a key.
                        QuestionType.TextAnswer -> answersMap[answer.questionId] = answer.textAnswer ?: ""
                        QuestionType.MultipleChoice -> answersMap[answer.questionId] = answer.multipleChoiceAnswer ?: ""
                        QuestionType.Checkboxes -> answersMap[answer.questionId] = answer.checkboxesChoiceAnswers ?: listOf<String>()
                        else -> {}
                    }
                }

                val currentUserId = currentUser?.uid
                if (currentUserId != null) {
                    val database = FirebaseDatabase.getInstance()
                    val ref = database.getReference("event-survey-answers").child(event.eventID).child(currentUserId)
                    // updateChildren merges these keys into the user's node without removing other
                    // ones. It is not awaited, so the payment request goes ahead whatever the
                    // upload result.
                    ref.updateChildren(answersMap)
                }
            }

            val functions = Firebase.functions
            // Uses the first co-host's username, or an empty string when the event has no
            // co-hosts.
            val bondiHostUsername = event.coHosts.firstOrNull()?.username ?: ""

            // Get device session id
            val device = DeviceSDK.getInstance()
            val infoMap = device.getInfoAsMap()
            val info = device.getInfo()
            val deviceSessionId = infoMap["deviceSessionId"]?.toString()

            // These are the callable function's arguments; the locale and the two account flags
            // are fixed values.
            val data = hashMapOf(
                "eventID" to event.eventID,
                "hostUsername" to bondiHostUsername,
                "buyerID" to buyerID,
                "isAppUser" to true,
                "locale" to "es",
                "hasAccount" to true
            )

            functions
                .getHttpsCallable("createMercadoPagoPaymentLink")
                .call(data)
                .addOnCompleteListener { task ->
                    if (!isAdded) return@addOnCompleteListener
                    if (task.isSuccessful) {
                        // If successful, get data
                        val result = task.result?.data
                        // Expects a map result holding the link string under "pl"; any other shape
                        // just ends the loading state.
                        val paymentLink = (result as? Map<*, *>)?.get("pl") as? String
                        if (paymentLink != null) {
                            // Save payment state in SharedPreferences
                            savePaymentState(event.eventID, true)

                            // Open the payment URL in a default external web browser (external from app)
                            val url = URL(paymentLink)
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                            startActivity(intent)
                            setLoading(false)
                        } else {
                            setLoading(false)
                        }
                    } else {
                        // If failed, handle the error here.
                        val exception = task.exception
                        // The error's code, message and details are read, but the user only sees
                        // the loading state end.
                        if (exception is FirebaseFunctionsException) {
                            val code = exception.code
                            val message = exception.message
                            val details = exception.details
                        }
                        setLoading(false)
                    }
                }
        }
    }
    // endregion



    // region [ - Setters - ]
    private fun setShowChargeInfo(value: Boolean) {
        // Expanding swaps the single service-charge line for the two commission rows and flips the
        // arrow; the discount row is not touched here.
        showChargeInfo = value
        downArrowImageView.rotation = if (showChargeInfo) 180f else 0f
        if (value) {
            serviceChargeTextView.visibility = View.GONE
            mpCommissionLinearLayout.visibility = View.VISIBLE
            bondiCommissionLinearLayout.visibility = View.VISIBLE
        } else {
            serviceChargeTextView.visibility = View.VISIBLE
            mpCommissionLinearLayout.visibility = View.GONE
            bondiCommissionLinearLayout.visibility = View.GONE
        }
    }
    // endregion



    // region [ - Setup - ]
    private fun setupViews(binding: View) {
        buyTicketDetailsScrollView = binding.findViewById(R.id.scrollView_BuyTicketWithMPFragment)
        paymentSuccessfulRelativeLayout =
            binding.findViewById(R.id.paymentSuccessful_relativeLayout_BuyTicketWithMPFragment)
        paymentFailedRelativeLayout =
            binding.findViewById(R.id.paymentFailed_relativeLayout_BuyTicketWithMPFragment)
        backButton = binding.findViewById(R.id.cancel_button_BuyTicketWithMPFragment)
        eventNameTextView = binding.findViewById(R.id.eventName_textView_BuyTicketWithMPFragment)
        ticketPriceTextView = binding.findViewById(R.id.ticketPrice_textView_BuyTicketWithMPFragment)
        downArrowImageView = binding.findViewById(R.id.downArrow_imageView_BuyTicketWithMPFragment)
        serviceChargeTextView = binding.findViewById(R.id.serviceCharge_textView_BuyTicketWithMPFragment)
        mpCommissionLinearLayout = binding.findViewById(R.id.mercadoPagoCommission_linearLayout_BuyTicketWithMPFragment)
        mpCommissionTextView = binding.findViewById(R.id.mpCommission_textView_BuyTicketWithMPFragment)
        bondiCommissionLinearLayout = binding.findViewById(R.id.bondiCommission_linearLayout_BuyTicketWithMPFragment)
        bondiCommissionTextView = binding.findViewById(R.id.bondiCommission_textView_BuyTicketWithMPFragment)
        bondiDiscountLinearLayout = binding.findViewById(R.id.bondiDiscount_linearLayout_BuyTicketWithMPFragment)
        bondiDiscountTextView = binding.findViewById(R.id.bondiDiscount_textView_BuyTicketWithMPFragment)
        totalPriceTextView = binding.findViewById(R.id.totalPrice_textView_BuyTicketWithMPFragment)
        continueToMPButtonFrameLayout =
            binding.findViewById(R.id.continueToMP_buttonFrameLayout_BuyTicketWithMPFragment)
        continueToMPButton =
            binding.findViewById(R.id.continueToMP_button_BuyTicketWithMPFragment)
        continueToMPProgressBar =
            binding.findViewById(R.id.continueToMP_progressBar_BuyTicketWithMPFragment)
        closeButton =  binding.findViewById(
            R.id.close_button_BuyTicketWithMPFragment)
    }

    private fun setupListeners(binding: View) {
        // Back always closes without notifying the delegate.
        backButton.setOnClickListener {
            closeFragment()
        }

        closeButton.setOnClickListener {
            // After a successful payment, the event is marked as attended and handed to the
            // delegate before the screen closes.
            if (wasPaymentSuccessful) {
                event.isGoing = true
                buyTicketWithMPFragmentDelegate.didFinishBuyingWithMP(event)
                closeFragment()
            } else {
                closeFragment()
            }
        }

        continueToMPButton.setOnClickListener {
            handleContinueToMercadoPago()
        }

        downArrowImageView.setOnClickListener {
            handleShowChargeInfo()
        }

    }

    private fun closeFragment() {
        // Throws if the fragment is detached, since context is then null. It uses the activity's
        // fragment manager, not parentFragmentManager.
        val context = context as FragmentActivity
        val backStackEntryCount = context.supportFragmentManager.backStackEntryCount
        // Pops the top back-stack entry when there is one; otherwise it finishes the whole
        // activity.
        if (backStackEntryCount > 0) {
            context.supportFragmentManager.popBackStack()
        } else {
            context.finish()
        }

        isBuyTicketWithMPClicked = false
    }

    // endregion



    // region [ - Helpers - ]
    fun retrievePaymentState() {
        // Check if the fragment is added before proceeding
        if (!isAdded) return

        // Three screens are possible. Paying and successful shows the success screen with only a
        // close button. Paying and unsuccessful shows the failure screen with continue and back,
        // so the buyer can retry. Not paying shows the ticket details.
        val sharedPreferences = (context as FragmentActivity).getSharedPreferences("PaymentPreferences", Context.MODE_PRIVATE)
        val wasPayingWithMercadoPago = sharedPreferences.getBoolean("wasPayingWithMercadoPago", false)
        wasPaymentSuccessful = sharedPreferences.getBoolean("wasPaymentSuccessful", false)

        if (wasPayingWithMercadoPago) {
            buyTicketDetailsScrollView.visibility = View.GONE

            if (wasPaymentSuccessful) {
                // Close button, remove Continue button
                continueToMPButtonFrameLayout.visibility = View.GONE
                closeButton.visibility = View.VISIBLE
                backButton.visibility = View.GONE
                // Show payment successful screen
                paymentSuccessfulRelativeLayout.visibility = View.VISIBLE
                paymentFailedRelativeLayout.visibility = View.GONE
            } else {
                // Remove Close button
                continueToMPButtonFrameLayout.visibility = View.VISIBLE
                closeButton.visibility = View.GONE
                backButton.visibility = View.VISIBLE
                // Show payment failed screen
                paymentSuccessfulRelativeLayout.visibility = View.GONE
                paymentFailedRelativeLayout.visibility = View.VISIBLE
            }
        } else {
            continueToMPButtonFrameLayout.visibility = View.VISIBLE
            closeButton.visibility = View.GONE
            backButton.visibility = View.VISIBLE
            // Show ticket details screen
            buyTicketDetailsScrollView.visibility = View.VISIBLE
            paymentSuccessfulRelativeLayout.visibility = View.GONE
            paymentFailedRelativeLayout.visibility = View.GONE
        }

        // The flags are consumed once, so a later broadcast without a new payment falls back to
        // the details screen.
        clearPaymentState()
    }

    /**
     * Removes the three payment keys. apply writes asynchronously, but the in-memory preferences
     * change at once.
     */
    fun clearPaymentState() {
        // Clear save of payment retry flow
        val sharedPreferences = requireActivity().getSharedPreferences("PaymentPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove("wasPayingWithMercadoPago")
        editor.remove("wasPaymentSuccessful")
        editor.remove("eventId")
        editor.apply()
        val wasPayingWithMercadoPago = sharedPreferences.getBoolean("wasPayingWithMercadoPago", false)
    }

    /**
     * Writes only the paying flag and the event ID; it leaves "wasPaymentSuccessful" unchanged.
     */
    fun savePaymentState(eventId: String, wasPayingWithMercadoPago: Boolean) {
        val sharedPreferences = requireActivity().getSharedPreferences("PaymentPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("wasPayingWithMercadoPago", wasPayingWithMercadoPago)
        editor.putString("eventId", eventId)
        editor.apply()
    }

    // endregion



    // region [ - Custom Components - ]
    private fun showToast(message: String) {
        // Throws if the fragment is detached, since context is then null.
        Toast.makeText(context as FragmentActivity, message, Toast.LENGTH_SHORT).show()
    }
    // endregion
}
