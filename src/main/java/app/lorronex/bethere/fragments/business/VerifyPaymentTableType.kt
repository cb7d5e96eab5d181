/*
 * Lists four table kinds: pending or accepted access, and pending or verified payments.
 */
package app.lorronex.bethere.fragments.business

enum class VerifyPaymentTableType {
    PENDING_ACCESS,
    ACCEPTED_ACCESS,
    PENDING_PAYMENTS,
    VERIFIED_PAYMENTS
}
