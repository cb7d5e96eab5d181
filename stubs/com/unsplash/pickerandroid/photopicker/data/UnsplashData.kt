// Stand-in for the Unsplash photo picker library (not served by the registry): the photo data the
// picker returns, Parcelable by hand (no kotlin-parcelize here) and Serializable.
package com.unsplash.pickerandroid.photopicker.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Photo data the picker returns, flattened into a Parcel field by field: each writeToParcel writes
 * its strings and ints in declaration order, nested urls, links and user follow through their own
 * writeToParcel, and each CREATOR reads them back in that same order, so changing one side alone
 * shifts every later field. A null string reads back as empty, except description, which stays
 * null.
 */
data class UnsplashPhoto(
    val id: String,
    val created_at: String,
    val width: Int,
    val height: Int,
    val color: String,
    val likes: Int,
    val description: String?,
    val urls: UnsplashUrls,
    val links: UnsplashLinks,
    val user: UnsplashUser
) : Parcelable, Serializable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(created_at)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(color)
        dest.writeInt(likes)
        dest.writeString(description)
        urls.writeToParcel(dest, flags)
        links.writeToParcel(dest, flags)
        user.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnsplashPhoto> {
            override fun createFromParcel(p: Parcel) = UnsplashPhoto(
                p.readString().orEmpty(), p.readString().orEmpty(), p.readInt(), p.readInt(), p.readString().orEmpty(),
                p.readInt(), p.readString(), UnsplashUrls.CREATOR.createFromParcel(p),
                UnsplashLinks.CREATOR.createFromParcel(p), UnsplashUser.CREATOR.createFromParcel(p)
            )

            override fun newArray(size: Int) = arrayOfNulls<UnsplashPhoto>(size)
        }
    }
}

data class UnsplashUrls(
    val thumb: String,
    val small: String,
    val medium: String,
    val regular: String,
    val large: String,
    val full: String,
    val raw: String
) : Parcelable, Serializable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(thumb, small, medium, regular, large, full, raw).forEach(dest::writeString)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnsplashUrls> {
            override fun createFromParcel(p: Parcel): UnsplashUrls {
                val s = List(7) { p.readString().orEmpty() }
                return UnsplashUrls(s[0], s[1], s[2], s[3], s[4], s[5], s[6])
            }

            override fun newArray(size: Int) = arrayOfNulls<UnsplashUrls>(size)
        }
    }
}

data class UnsplashLinks(
    val self: String,
    val html: String,
    val photos: String,
    val likes: String,
    val portfolio: String,
    val download: String,
    val download_location: String
) : Parcelable, Serializable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(self, html, photos, likes, portfolio, download, download_location).forEach(dest::writeString)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnsplashLinks> {
            override fun createFromParcel(p: Parcel): UnsplashLinks {
                val s = List(7) { p.readString().orEmpty() }
                return UnsplashLinks(s[0], s[1], s[2], s[3], s[4], s[5], s[6])
            }

            override fun newArray(size: Int) = arrayOfNulls<UnsplashLinks>(size)
        }
    }
}

data class UnsplashUser(
    val id: String,
    val username: String,
    val name: String,
    val portfolio_url: String,
    val bio: String,
    val location: String,
    val total_likes: Int,
    val total_photos: Int,
    val total_collection: Int,
    val profile_image: UnsplashUrls,
    val links: UnsplashLinks
) : Parcelable, Serializable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(id, username, name, portfolio_url, bio, location).forEach(dest::writeString)
        dest.writeInt(total_likes)
        dest.writeInt(total_photos)
        dest.writeInt(total_collection)
        profile_image.writeToParcel(dest, flags)
        links.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnsplashUser> {
            override fun createFromParcel(p: Parcel): UnsplashUser {
                val s = List(6) { p.readString().orEmpty() }
                return UnsplashUser(
                    s[0], s[1], s[2], s[3], s[4], s[5], p.readInt(), p.readInt(), p.readInt(),
                    UnsplashUrls.CREATOR.createFromParcel(p), UnsplashLinks.CREATOR.createFromParcel(p)
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<UnsplashUser>(size)
        }
    }
}
