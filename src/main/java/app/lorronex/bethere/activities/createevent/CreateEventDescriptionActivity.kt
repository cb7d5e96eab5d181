/*
 * Edits an event's description. onCreate reads the current text from the "descriptionBundle" extra
 * under "eventDescription" and fills the EditText. The done button returns the edited text with
 * RESULT_OK inside an "eventDescriptionBundle" extra, and the back button finishes without a
 * result. The incoming and outgoing bundle names differ, so the result must be read under the
 * second name.
 */
package app.lorronex.bethere.activities.createevent

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.R

class CreateEventDescriptionActivity : AppCompatActivity() {
    private lateinit var backButton: Button
    private lateinit var doneButton: Button
    private lateinit var descriptionEditText: EditText
    private var description: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_description)

        val bundle = intent.getBundleExtra("descriptionBundle")
        // Requires a String under this key; if the bundle or the value is missing, the cast to
        // non-null String throws.
        description = bundle?.getSerializable("eventDescription") as String

        backButton = findViewById(R.id.back_button_CEDescriptionActivity)
        doneButton = findViewById(R.id.done_button_CEDescriptionActivity)
        descriptionEditText = findViewById(R.id.description_editText_CEDescriptionActivity)

        descriptionEditText.setText(description)

        // Keeps the soft keyboard hidden when the screen opens, until the user taps the field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        backButton.setOnClickListener {
            this.finish()
            this.overridePendingTransition(R.anim.none, R.anim.slide_to_bottom);
        }

        doneButton.setOnClickListener {
            // Reads the text at the moment of the tap; the description field itself is not
            // updated.
            val description = descriptionEditText.text.toString()

            val bundle = Bundle().apply {
                putSerializable("eventDescription", description)
            }
            val intent = Intent().apply {
                putExtra("eventDescriptionBundle", bundle)
            }
            setResult(RESULT_OK, intent)

            this.finish()
            this.overridePendingTransition(R.anim.none, R.anim.slide_to_bottom);
        }
    }
}
