/*
 * The fixed set of categories a Subject's kind can take.
 */
package app.velsatec.entro.data.db

enum class SubjectKind { VEHICLE, PERSON, HOME, OTHER }
