package app.velsatec.entro.rules

import java.time.LocalDate

/**
 * Document validity rules (sources in [RuleSource]).
 *
 * Known gaps: the CIE-minor caveat "2 years to age 3 if outside Italy" is not modelled; licence
 * validity depends on doctor certification, not just age; passport validity is conservative; health-card
 * validity varies by region, not just age.
 */
object Documents {
    /** Days of extra lead time before a passport expiry. */
    const val PASSPORT_EXTRA_LEAD_DAYS = 180 // ~6 months

    /**
     * Carta d'identità. For the 50-year validity (age ≥ 70 for electronic cards issued from 30/07/2026)
     * the issue date matters as well as the age. [electronic] = true assumes a CIE; a cartacea card keeps
     * the age-based value (documented gap).
     */
    fun identityCardYears(birth: LocalDate, issue: LocalDate, electronic: Boolean = true): Int {
        // The age on the issue date picks the band, so a 17-year-old keeps the 5-year term after
        // turning 18.
        val ageAtIssue = Dates.ageOn(birth, issue)
        return when {
            ageAtIssue < 3 -> 3
            ageAtIssue < 18 -> 5
            // All three are needed for 50 years: electronic, age 70 or more at issue, and issue on
            // or after the cut-over date; otherwise 10.
            electronic && ageAtIssue >= 70 && !issue.isBefore(LocalDate.of(2026, 7, 30)) -> 50
            else -> 10
        }
    }

    /** Identity-card expiry: issue + validity, then advanced to the holder's next birthday on/after
     *  that nominal end (cards expire on the birthday). */
    fun identityCardExpiry(birth: LocalDate, issue: LocalDate, electronic: Boolean = true): LocalDate {
        // Example: born May 10, adult card issued June 1: nominal end June 1 ten years on, moved
        // to the next May 10, almost 11 years.
        val nominal = issue.plusYears(identityCardYears(birth, issue, electronic).toLong())
        return Dates.birthdayOnOrAfter(birth, nominal)
    }

    /** Italian passport validity by age at issue: 3 years under 3, 5 years under 18, 10 years from 18. */
    fun passportYears(birth: LocalDate, issue: LocalDate): Int {
        // Same age bands as identity cards, without the 50-year case; passportExpiry never moves
        // to a birthday.
        val ageAtIssue = Dates.ageOn(birth, issue)
        return when {
            ageAtIssue < 3 -> 3
            ageAtIssue < 18 -> 5
            else -> 10
        }
    }

    /** Passport expiry: issue date + validity. */
    fun passportExpiry(birth: LocalDate, issue: LocalDate): LocalDate =
        issue.plusYears(passportYears(birth, issue).toLong())

    /**
     * Groups sharing one validity table in licenceYears.
     */
    enum class LicenceGroup { AB, C, D }

    /** Licence validity at a renewal on [renewal] — group AB carries the longer adult 10 years. */
    fun licenceYears(group: LicenceGroup, birth: LocalDate, renewal: LocalDate): Int {
        // Age on the renewal date, so renewing at 49 gives 10 years even though the holder turns
        // 50 during them.
        val ageOnRenewal = Dates.ageOn(birth, renewal)
        return when (group) {
            LicenceGroup.AB -> when {
                // Bands are tested from oldest down; reordering them would let 50+ swallow 70+ and
                // 80+.
                ageOnRenewal >= 80 -> 2
                ageOnRenewal >= 70 -> 3
                ageOnRenewal >= 50 -> 5
                else -> 10
            }
            LicenceGroup.C -> if (ageOnRenewal >= 65) 2 else 5
            LicenceGroup.D -> if (ageOnRenewal >= 70) 3 else 5
        }
    }

    /**
     * Next licence expiry when (re)issued on [renewal]. For group AB the expiry is moved to the holder's
     * birthday on/after the nominal end; groups C and D expire on the nominal date.
     */
    fun licenceNextExpiry(group: LicenceGroup, birth: LocalDate, renewal: LocalDate): LocalDate {
        val nominalExpiry = renewal.plusYears(licenceYears(group, birth, renewal).toLong())
        return if (group != LicenceGroup.AB) nominalExpiry
        else Dates.birthdayOnOrAfter(birth, nominalExpiry)
    }

    /** Tessera Sanitaria validity in years. */
    const val HEALTH_CARD_YEARS = 6
}
