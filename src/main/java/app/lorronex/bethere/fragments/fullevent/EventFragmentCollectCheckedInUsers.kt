/*
 * Reads the event's checked-in node once, then launches one coroutine per entry in the given scope
 * to resolve each user. It waits for all of them and returns the same mutable list it was given,
 * now filled. Check-in details are written to the fragment along the way.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

internal suspend fun collectCheckedInUsers(
    scope: CoroutineScope,
    internalCheckedInUsers: MutableList<User>,
    checkedInRef: DatabaseReference,
    fragment: EventFragment,
    allGoingUsers: List<User>,
): List<User> {
    val checkedInSnapshot = suspendCoroutine<DataSnapshot> { continuation ->
        checkedInRef.addListenerForSingleValueEvent(EventFragmentCheckedInSnapshotListener(continuation))
    }
    // A missing node returns the list as it was passed in.
    if (!checkedInSnapshot.exists()) {
        return internalCheckedInUsers
    }

    // A value that is not a map is treated as having no entries.
    val map = (checkedInSnapshot.value as? Map<String, Any>) ?: emptyMap()
    val tasks = mutableListOf<Job>()

    map.entries.forEach { (userID, value) ->
        val task = scope.launch {
            addCheckedInUser(
                value = value,
                fragment = fragment,
                userID = userID,
                allGoingUsers = allGoingUsers,
                internalCheckedInUsers = internalCheckedInUsers,
            )
        }
        tasks.add(task)
    }

    // Waiting here makes sure every add has finished before the list is returned; without it the
    // caller could see a partial list.
    tasks.joinAll()
    return internalCheckedInUsers
}
