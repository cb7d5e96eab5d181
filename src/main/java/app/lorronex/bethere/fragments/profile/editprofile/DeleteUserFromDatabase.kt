package app.lorronex.bethere.fragments.profile.editprofile

import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches every job in the receiver scope, waits for all of them, then calls the fragment. With 3
 * hosted and 2 business events that is 11 + 3*14 + 1 + 2*4 + 3 = 65 jobs.
 */
suspend fun CoroutineScope.deleteUserFromDatabase(
    fragment: EditProfileFragment,
    currentUserID: String,
    dbReference: DatabaseReference,
    currentUsername: String
) {
    val deleteJobs = arrayListOf<Job>()

    // These jobs start before the event id fetches below, so they run while those ids are loaded.
    deleteJobs += launch { deleteUserTask1(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask2(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask3(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask4(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask5(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask6(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask7(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask8(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask9(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask10(dbReference, currentUserID) }
    deleteJobs += launch { deleteUserTask11(dbReference, currentUserID) }

    // hosting events
    val hostedEventIds = Database.fetchAllEventsHostingIds(currentUserID)
    // With no hosted events this loop adds nothing, but task 26 still runs.
    for (eventId in hostedEventIds) {
        deleteJobs += launch { deleteUserTask12(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask13(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask14(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask15(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask16(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask17(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask18(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask19(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask20(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask21(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask22(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask23(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask24(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask25(dbReference, eventId) }
    }
    deleteJobs += launch { deleteUserTask26(dbReference, currentUserID) }

    // business-created events
    val businessEventIds = Database.fetchBusinessCreatedEventIds(currentUserID)
    for (eventId in businessEventIds) {
        deleteJobs += launch { deleteUserTask27(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask28(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask29(dbReference, eventId) }
        deleteJobs += launch { deleteUserTask30(dbReference, eventId) }
    }
    deleteJobs += launch { deleteUserTask31(dbReference, currentUserID) }
    // Unlike the other tasks, this one is keyed by username rather than user id.
    deleteJobs += launch { deleteUserTask32(dbReference, currentUsername) }
    deleteJobs += launch { deleteUserTask33(dbReference, currentUserID) }

    // If a child fails and the scope is not a supervisor, the scope is cancelled and the fragment
    // call is never reached.
    for (job in deleteJobs) {
        job.join()
    }
    // Runs only after every launched job has finished.
    fragment.deleteUserFromFirebase()
}
