/*
 * Removes an account's records from the database as parallel child coroutines, then asks the
 * fragment to delete the account once every removal ends. Person accounts clear friend, request
 * and event links; business accounts instead clear each created post under three paths plus their
 * post-ID list. Both kinds always drop the username entry and the user record.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal suspend fun CoroutineScope.deleteUserFromDatabaseJobs(
    currentUserID: String,
    fragment: EditBusinessProfileFragment,
    dbReference: DatabaseReference,
    currentUsername: String
) {
    val deleteJobs = mutableListOf<Job>()

    // For a person this launches 8 jobs in total, counting the two shared ones below.
    if (currentUser!!.accountType == AccountType.Person) {
        deleteJobs.add(launch { removeFriends(dbReference, currentUserID) })
        deleteJobs.add(launch { removeFriendRequests(dbReference, currentUserID) })
        deleteJobs.add(launch { removeFriendsRequested(dbReference, currentUserID) })
        deleteJobs.add(launch { removeGoingEvents(dbReference, currentUserID) })
        deleteJobs.add(launch { removeInvitedEvents(dbReference, currentUserID) })
        deleteJobs.add(launch { removeRequestedInvitedUsersFromUser(dbReference, currentUserID) })
    } else {
        // Business accounts also remove every post they created
        val businessCreatedEventIds = Database.fetchBusinessCreatedEventIds(currentUserID)
        // The ID fetch suspends before any launch; 2 event IDs add 6 jobs here, 9 in all, and an
        // empty list adds none.
        businessCreatedEventIds.forEach { eventID ->
            deleteJobs.add(launch { dbReference.child("business-posts").child(eventID).removeValue().await() })
            deleteJobs.add(launch { dbReference.child("business-posts-public").child(eventID).removeValue().await() })
            deleteJobs.add(launch { dbReference.child("business-posts-geo").child(eventID).removeValue().await() })
        }
        deleteJobs.add(launch { removeBusinessPostIds(dbReference, currentUserID) })
    }

    deleteJobs.add(launch { removeUsernameEmails(dbReference, currentUsername) })
    deleteJobs.add(launch { removeUsers(dbReference, currentUserID) })

    // Joining every job keeps the fragment call below from running until all removals have ended.
    deleteJobs.forEach { job -> job.join() }

    fragment.deleteUserFromFirebase()
}
