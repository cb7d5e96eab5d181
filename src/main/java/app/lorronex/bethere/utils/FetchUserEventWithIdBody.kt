/*
 * Loads one event from the 'user-posts' node by id and fills in its hosts, staff and cover before
 * building it with Database.createEventWithHosts. Users are taken from the shared loadedUsers list
 * when present and fetched otherwise. It returns null when the read fails, the data is missing or
 * is not a map, or no host can be resolved.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

import com.google.firebase.database.FirebaseDatabase

import java.net.URL

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun fetchUserEventWithIdBody(id: String): Event? {
    // Fetch event object in the 'user-posts' node
    val eventRef = FirebaseDatabase.getInstance().reference.child("user-posts").child(id)
    // Any exception from the read yields null instead of propagating.
    val eventSnapshot = try {
        eventRef.get().await()
    } catch (e: Exception) {
        return null
    }

    if (!eventSnapshot.exists()) return null

    val eventDataMap = eventSnapshot.value as? Map<String, Any?> ?: return null

    val hydratedCover = Cover(eventDataMap)
    val eventHosts = mutableListOf<User>()
    val eventStaff = mutableListOf<User>()

    // A single eventHostUID string wins; the eventHosts map is used only when that field is absent
    // or not a string.
    when(val eventHostUid = eventDataMap["eventHostUID"] as? String){
        null -> {
            // Only the map's keys (uids) are used; its boolean values are ignored.
            val eventHostsMap = eventDataMap["eventHosts"] as? Map<String, Boolean> ?: return null
            val eventHostsDeferred = eventHostsMap.keys.mapNotNull { uid ->
                val localHost = loadedUsers.find { it.uid == uid }
                // coroutineScope returns only after its async child finishes, so uids resolve one
                // after another. Cached users are wrapped the same way so that every entry is a
                // Deferred.
                localHost?.let { coroutineScope { async { it } } } ?: coroutineScope { async { Database.fetchUserWithUid(uid) } } //if the host is not in the loadedUserCache  //
            }
            val flatHosts = eventHostsDeferred.awaitAll().filterNotNull()
            // Unresolved hosts are dropped. With two uids and one unknown, one host remains; with
            // none resolved, the event is rejected.
            if(flatHosts.isEmpty()) return null
            eventHosts.addAll(flatHosts)
        }
        else -> {
            val hostInLoadedUsersList = loadedUsers.find { it.uid == eventHostUid }
            if(hostInLoadedUsersList != null) {
                eventHosts.add(hostInLoadedUsersList)
            } else {
                val hostUser: User? = Database.fetchUserWithUid(eventHostUid)
                if(hostUser == null) return null
                else {
                    eventHosts.add(hostUser)
                    // Caching the fetched host lets later lookups for this uid skip the database.
                    loadedUsers.add(hostUser)
                }
            }
        }
    }



    // Fetch each staff member listed under 'staffUsers'
    val adminStaffMap = eventDataMap["staffUsers"] as? Map<String, Boolean>

    if (adminStaffMap != null) {
        val adminUsersDeferred = adminStaffMap.keys.mapNotNull { uid ->
            val localHost = loadedUsers.find { it.uid == uid }
            localHost?.let { coroutineScope { async { it } } } ?: coroutineScope { async { Database.fetchUserWithUid(uid) } } //if the user is not in the loadedUserCache  //
        }

        val flatStaff = adminUsersDeferred.awaitAll().filterNotNull()
        // Unlike hosts, an empty staff result is allowed and leaves the staff list empty.
        if (flatStaff.isNotEmpty()) eventStaff.addAll(flatStaff)
    }

    // Fetch unsplashPhotoURL
    val unsplashPhotoID: String? = eventDataMap["coverUnsplashPhotoID"] as? String
    if (unsplashPhotoID != null) {
        val unsplashPhotoURLString = "https://api.unsplash.com/photos/$unsplashPhotoID?client_id=YourUnsplashClientID"
        val unsplashPhotoURL = URL(unsplashPhotoURLString)

        val unsplashPhoto = Database.fetchUnsplashPhoto(unsplashPhotoURL)

        if (unsplashPhoto != null) {
            hydratedCover.setUnsplashPhotoUrl(unsplashPhoto.urls.regular)
            // The cropped URL is set to the same regular-size image URL.
            hydratedCover.croppedUnsplashPhotoURL = unsplashPhoto.urls.regular
            hydratedCover.setUnsplashPhotoAuthor(unsplashPhoto.user.name)
        }
    }


    // Hosts and staff are passed as ArrayList copies, together with the raw event map.
    return Database.createEventWithHosts(id, cohosts = ArrayList(eventHosts), staffUsers = ArrayList(eventStaff), cover = hydratedCover, postDictionary = eventDataMap)
}
