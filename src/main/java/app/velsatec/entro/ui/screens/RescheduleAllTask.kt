/*
 * Asks the app scheduler to reschedule everything, passing false.
 */
package app.velsatec.entro.ui.screens

import app.velsatec.entro.EntroApp

internal suspend fun rescheduleAllTask(app: EntroApp) {
    app.scheduler.rescheduleAll(false)
}
