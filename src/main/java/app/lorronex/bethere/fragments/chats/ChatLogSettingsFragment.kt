/*
 * Lets a user edit one chat setting for an event: whether participants can send messages, kept in
 * the Firebase Realtime Database at chat-settings/<eventID>/participantsSettings/canSendMessages.
 * onCreate reads the event from the arguments and starts a one-time read. When that read returns,
 * the switch and the saved baseline take the loaded value, and the progress bar gives way to the
 * switch. Each toggle is compared against the baseline to enable or grey out Done, and Done writes
 * the value back and closes the screen once the write succeeds.
 */
package app.lorronex.bethere.fragments.chats

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.hideKeyboard
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Top-level flag that this screen only clears, in closeFragment and in the back callback.
 */
var isChatLogSettingsClicked = false

class ChatLogSettingsFragment : Fragment() {
    lateinit var event: Event
    private lateinit var backButton: Button
    private lateinit var canSendMessagesSwitch: Switch
    private lateinit var doneTextView: TextView
    private lateinit var canSendMessagesProgressBar: ProgressBar

    /**
     * The setter writes the value into the switch, so the views from onCreateView must already be
     * bound. Setting isChecked from the switch's own listener does not loop, because the switch
     * only notifies on an actual change.
     */
    private var canSendMessages: Boolean = false
        set(value) {
            field = value
            canSendMessagesSwitch.isChecked = value
            checkForChanges()
        }

    /**
     * Last value loaded from the database, used as the baseline in checkForChanges.
     */
    private var initialCanSendMessages: Boolean = false

    /**
     * True makes Done tappable and white; false disables it and turns it placeholder gray.
     */
    var hasUnsavedChanges: Boolean = false
        set(value) {
            field = value
            if (value) {
                doneTextView.isEnabled = true
                doneTextView.setTextColor(Color.WHITE)
            } else {
                doneTextView.isEnabled = false
                doneTextView.setTextColor(requireActivity().getColor(R.color.placeholderGray))
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "event" entry from newInstance is required; without it the !! throws. API 33 and
        // later use the typed getSerializable overload, and older versions cast instead.
        arguments?.let {
            event =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) it.getSerializable(
                    "event",
                    Event::class.java
                )!!
                else (it.getSerializable("event") as Event?)!!
        }

        fetchCurrentChatSettings(event.eventID)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_chat_log_settings, container, false)


        backButton = view.findViewById(R.id.back_button_ChatLogSettingsFragment)
        canSendMessagesSwitch =
            view.findViewById(R.id.can_send_messages_switch_ChatLogSettingsFragment)
        doneTextView = view.findViewById(R.id.done_textView_ChatLogSettingsFragment)
        canSendMessagesProgressBar = view.findViewById(R.id.can_send_messages_progressBar_ChatLogSettingsFragment)


        backButton.setOnClickListener { closeFragment() }

        canSendMessagesSwitch.setOnCheckedChangeListener { _, isChecked -> canSendMessages = isChecked }
        doneTextView.setOnClickListener { saveSettingsAndDismiss() }


        // The callback is bound to the view lifecycle. With no back stack it disables itself
        // before re-dispatching, so the activity's default back handling runs instead of this
        // callback again.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (parentFragmentManager.backStackEntryCount > 0) {
                        parentFragmentManager.popBackStack()
                    } else {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                    isChatLogSettingsClicked = false
                }
            })


        return view
    }

    private fun checkForChanges() {
        // Example: loaded true, then switched off gives false != true, so Done is enabled.
        // Switching back on disables it again.
        hasUnsavedChanges = canSendMessages != initialCanSendMessages
    }


    private fun fetchCurrentChatSettings(eventID: String) {
        val databaseReference =
            FirebaseDatabase.getInstance().getReference("chat-settings").child(eventID)

        databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Drops the result if the fragment has been detached meanwhile.
                if (!isAdded) return
                if (snapshot.exists()) {
                    // Every as? yields null on an unexpected node shape, so a missing or
                    // non-Boolean value takes the false branch.
                    val canSendMessagesValue =
                        (snapshot.value as? Map<*, *>)?.get("participantsSettings")
                            ?.let { it as? Map<*, *> }
                            ?.get("canSendMessages") as? Boolean
                    if (canSendMessagesValue != null) {
                        canSendMessages = canSendMessagesValue
                        initialCanSendMessages = canSendMessagesValue
                    } else {
                        canSendMessages = false
                        initialCanSendMessages = false
                    }
                } else {
                    canSendMessages = false
                    initialCanSendMessages = false
                }

                hasUnsavedChanges = false
                canSendMessagesProgressBar.visibility = View.GONE
                canSendMessagesSwitch.visibility = View.VISIBLE
            }

            // On failure the switch appears at its default false, and the baseline also stays
            // false.
            override fun onCancelled(error: DatabaseError) {
                canSendMessagesProgressBar.visibility = View.GONE
                canSendMessagesSwitch.visibility = View.VISIBLE
            }
        })
    }

    fun saveSettingsAndDismiss() {
        // Disabled while the write is pending; on error, checkForChanges re-enables it if the
        // value still differs from the baseline.
        doneTextView.isEnabled = false
        // updateChildren sets participantsSettings to this one-key map, replacing any other keys
        // stored under it.
        FirebaseDatabase.getInstance().getReference("chat-settings").child(event.eventID)
            .updateChildren(
                mapOf(
                    "participantsSettings" to mapOf("canSendMessages" to canSendMessages)
                )
            ) { error: DatabaseError?, _ ->
                if (isAdded) {
                    if (error == null) {
                        closeFragment()
                    } else {
                        checkForChanges()
                    }
                }
            }
    }

    private fun closeFragment() {
        hideKeyboard(requireActivity())

        // Pops the host activity's support fragment manager, or finishes the activity when the
        // stack is empty.
        val activity = context as FragmentActivity
        val fragmentManager = activity.supportFragmentManager


        fragmentManager.let { fM ->
            if (fM.backStackEntryCount > 0) {
                fM.popBackStack()
            } else {
                activity.finish()
            }
        }

        isChatLogSettingsClicked = false

    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Restores the bottom navigation's visibility from the argument, hiding it when the
        // argument is absent.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(event: Event, shouldShowBottomBar: Boolean): ChatLogSettingsFragment {
            return ChatLogSettingsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("event", event)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }
            }
        }
    }
}
