/*
 * Wraps the fragment's accepted-access list reload in a suspend callable object.
 */
package app.lorronex.bethere.fragments.business

class ReloadAcceptedAccessTask(
    private val fragment: VerifyPaymentFragment
) {
    suspend operator fun invoke() {
        fragment.reloadAcceptedAccessRecyclerView()
    }
}
