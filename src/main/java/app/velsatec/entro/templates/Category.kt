package app.velsatec.entro.templates

/**
 * The eight top-level families of the add-item catalogue. `VEHICLES` and
 * `DOCUMENTS` hold the legal-rules templates; the rest are generic flows.
 */
enum class Category { VEHICLES, DOCUMENTS, HOME, HEALTH, SUBSCRIPTIONS, BILLS, WARRANTIES, OTHER }
