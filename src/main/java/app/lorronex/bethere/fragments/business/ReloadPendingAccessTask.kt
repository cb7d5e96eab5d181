/*
 * Wraps the fragment's pending-access list reload in a suspend callable object.
 */
package app.lorronex.bethere.fragments.business

class ReloadPendingAccessTask(
    private val fragment: VerifyPaymentFragment
) {
    suspend operator fun invoke() {
        fragment.reloadPendingAccessRecyclerView()
    }
}
