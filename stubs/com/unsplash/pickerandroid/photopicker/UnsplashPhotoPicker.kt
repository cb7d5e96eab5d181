// Stand-in for the Unsplash photo picker library (not served by the registry): the picker
// (UnsplashPickerActivity) lists local image files instead of calling the Unsplash API, so the keys
// given here are not used.
package com.unsplash.pickerandroid.photopicker

import android.app.Application

object UnsplashPhotoPicker {
    @JvmStatic
    @JvmOverloads
    fun init(application: Application, accessKey: String, secretKey: String, pageSize: Int = 20): UnsplashPhotoPicker = this
}
