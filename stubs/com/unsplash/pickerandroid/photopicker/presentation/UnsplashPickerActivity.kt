// Stand-in for the Unsplash photo picker library (not served by the registry): a plain list, built in
// code, of the image files in one folder, set by the system property bthr.unsplash.dir, else env
// BTHR_UNSPLASH_DIR, else <java.io.tmpdir>/bthr-unsplash. Tapping one finishes with RESULT_OK and an
// ArrayList<UnsplashPhoto> under "EXTRA_PHOTOS" whose urls are the file's file:// URI.
package com.unsplash.pickerandroid.photopicker.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.unsplash.pickerandroid.photopicker.data.UnsplashLinks
import com.unsplash.pickerandroid.photopicker.data.UnsplashPhoto
import com.unsplash.pickerandroid.photopicker.data.UnsplashUrls
import com.unsplash.pickerandroid.photopicker.data.UnsplashUser
import java.io.File

class UnsplashPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = File(
            System.getProperty("bthr.unsplash.dir") ?: System.getenv("BTHR_UNSPLASH_DIR")
                ?: File(System.getProperty("java.io.tmpdir"), "bthr-unsplash").path
        )
        val files = folder.listFiles { f -> f.isFile && f.extension.lowercase() in IMAGE_EXTENSIONS }
            .orEmpty().sortedBy { it.name }
        if (files.isEmpty()) {
            setContentView(TextView(this).apply { text = "No photos in $folder" })
            return
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.nameWithoutExtension })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("EXTRA_PHOTOS", arrayListOf(photoOf(files[position]))))
            finish()
        }
        setContentView(list)
    }

    private fun photoOf(file: File): UnsplashPhoto {
        val uri = Uri.fromFile(file).toString()
        val urls = UnsplashUrls(uri, uri, uri, uri, uri, uri, uri)
        val folderUri = Uri.fromFile(file.parentFile).toString()
        val links = UnsplashLinks(folderUri, folderUri, folderUri, "", "", uri, uri)
        val user = UnsplashUser("local", "local", "Unsplash", "", "", "", 0, 0, 0, urls, links)
        return UnsplashPhoto(
            file.nameWithoutExtension, file.lastModified().toString(), 0, 0, "#000000", 0, null,
            urls, UnsplashLinks(uri, uri, uri, "", "", uri, uri), user
        )
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif")

        /** Single and multiple selection both return the one tapped photo. */
        fun getStartingIntent(callingContext: Context, isMultipleSelection: Boolean): Intent =
            Intent(callingContext, UnsplashPickerActivity::class.java)
    }
}
