package app.velsatec.entro

/** A request to open a deadline; the nonce keeps repeated requests distinct. */
data class OpenRequest(val deadlineId: Long, val askDone: Boolean, val nonce: Long = System.nanoTime())
