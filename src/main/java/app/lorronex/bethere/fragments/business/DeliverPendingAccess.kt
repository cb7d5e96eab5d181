/*
 * Hands the collected pending-access list unchanged to the caller's completion callback.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

internal fun deliverPendingAccess(
  completion: (ArrayList<User>) -> Unit,
  pendingAccessUsers: ArrayList<User>
) = completion(pendingAccessUsers)
