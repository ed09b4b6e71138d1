package app.velsatec.entro.rules

import java.time.LocalDate

/**
 * RC auto insurance.
 *
 * Italian mandatory third-party insurance (RC auto) has a grace window of 15 days past the
 * expiry (D.Lgs. 209/2005, art. 170-bis): a policy expiring on a given day still covers until
 * that day + 15.
 */
object RcAuto {
    /**
     * Days after expiry, inclusive: a policy expiring March 10 still covers through March 25, with
     * no working-day shift.
     */
    const val GRACE_DAYS = 15

    /** The last day an expiring policy still legally covers you. */
    fun graceEnd(expiry: LocalDate): LocalDate = expiry.plusDays(GRACE_DAYS.toLong())

    /** A policy is renewed yearly; the next term expires one year later. */
    fun nextExpiry(expiry: LocalDate): LocalDate = expiry.plusYears(1)
}
