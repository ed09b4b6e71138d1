package app.velsatec.entro.templates

/**
 * How a template produces its date.
 */
enum class DueMode {
    /** the due date is computed from the parameters. */
    COMPUTE,
    /** the expiry is printed on the document, so the date is entered. */
    PRINTED,
    /** no statutory date applies; the user types the due date themselves. */
    USER,
}
