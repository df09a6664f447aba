/*
 * Names the work CompleteDialogFragment is busy with, which sets its progress text and which
 * buttons are enabled.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

enum BusyStatus {
    init,
    submit,
    estimatePricing
}
