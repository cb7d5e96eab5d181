/*
 * Shows one image from a URL full screen over a translucent black backdrop, with a close button
 * and pinch zoom. newInstance stores the URL in the arguments bundle, onCreate reads it back, and
 * onCreateView starts the Picasso load. The progress bar hides once the load ends, or at once when
 * there is no valid URL. Pinch gestures on the image change a running scale factor applied to the
 * view.
 */
package app.lorronex.bethere.adapters

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import app.lorronex.bethere.R
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.math.min

class FullScreenImageDialogFragment  : DialogFragment() {

    private var imageUrl: String? = null
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * Running zoom kept across gestures, clamped between 0.1 and 10; 1.0 means unscaled.
     */
    private var scaleFactor = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        imageUrl = arguments?.getString("imageUrl")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_full_screen_image_dialog, container, false)
        val imageView: ImageView = view.findViewById(R.id.fullScreenImageView)
        val progressBar: ProgressBar = view.findViewById(R.id.fullScreenImageProgressBar)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        val closeButton: Button = view.findViewById(R.id.closeButton)


        // Alpha 204 of 255 gives a black backdrop about 80 percent opaque.
        view.setBackgroundColor(Color.argb(204, 0, 0, 0))

        // Get the screen width
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels

        // Load the image with Picasso, with progress indication for download
        if (imageUrl != null){
            // Each path hides the progress bar: both Picasso callbacks do, and so do the
            // invalid-URL and null-URL branches.
            if (imageUrl!!.isValidUrl()){
                Picasso.get()
                    .load(imageUrl)
                    .resize(screenWidth, 0) // Height 0 maintains aspect ratio
                    .onlyScaleDown() // Only scale down the image, not up
                    .centerCrop()
                    .into(imageView, object : Callback {
                        override fun onSuccess() {
                            progressBar.isVisible = false
                        }

                        override fun onError(e: Exception?) {
                            progressBar.isVisible = false
                        }
                    })
            } else {
                progressBar.isVisible = false
            }
        } else {
            progressBar.isVisible = false
        }

        // Set up the close button
        closeButton.setOnClickListener {

            dismiss()
        }

        // Set up the scale gesture detector
        scaleGestureDetector = context?.let {
            // Needs context to be non-null here, which holds while the fragment is attached; if it
            // is null, the !! below throws.
            ScaleGestureDetector(it, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Each gesture step multiplies the running factor, then clamps it: at 8.0 a
                    // step of 1.5 gives 12.0, stored as 10.0; at 0.15 a step of 0.5 gives 0.075,
                    // stored as 0.1.
                    scaleFactor *= detector.scaleFactor
                    scaleFactor = max(0.1f, min(scaleFactor, 10.0f))
                    imageView.scaleX = scaleFactor
                    imageView.scaleY = scaleFactor
                    return true
                }
            })
        }!!

        // Returns true for every touch so the image view consumes the whole gesture stream, which
        // the detector needs to follow a pinch.
        imageView.setOnTouchListener { _, event -> scaleGestureDetector.onTouchEvent(event); true }



        return view
    }

    companion object {
        /**
         * The URL travels in the arguments bundle, so onCreate can read it back even when the
         * system recreates the fragment.
         */
        fun newInstance(imageUrl: String): FullScreenImageDialogFragment {
            val fragment = FullScreenImageDialogFragment()
            val args = Bundle()
            args.putString("imageUrl", imageUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
