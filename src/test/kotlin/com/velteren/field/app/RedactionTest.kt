/*
 * Drives the app through FieldHost steps to check what a visit shows and saves after it is left
 * and reopened, before and after the offline entitlement runs out.
 */
package com.velteren.field.app

import androidx.lifecycle.ViewModelProvider
import com.velteren.field.R
import com.velteren.field.ui.FieldViewModel
import kotlinx.coroutines.runBlocking
import launcher.FieldHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RedactionTest {
    /**
     * A getter, so the application is looked up only when a test body uses it.
     */
    private val app get() = FieldApplication.from(RuntimeEnvironment.getApplication())

    @Test
    fun leavingAndReturningShowsTheVisitAgainAfterAFreshAuthorization() {
        val controller = FieldHost.launch()
        FieldHost.step(controller, app.getString(R.string.start_visit))
        FieldHost.step(controller, "leave")
        // Returning re-authorizes, so the in-progress text must be back.
        FieldHost.step(controller, "return")
        assertTrue(FieldHost.texts().contains(app.getString(R.string.task_in_progress)))
    }

    @Test
    fun afterTheEntitlementExpiresNoContentOrActionComesBack() {
        val controller = FieldHost.launch()
        FieldHost.step(controller, app.getString(R.string.start_visit))
        // This wait must outlast the entitlement: afterwards only the banner and the blank locked
        // text may remain, in this order.
        FieldHost.step(controller, "wait:960")
        FieldHost.step(controller, "leave")
        FieldHost.step(controller, "return")
        assertEquals(
            listOf(app.getString(R.string.environment_banner), app.getString(R.string.locked_blank_content)),
            FieldHost.texts(),
        )
    }

    @Test
    fun aStepAttemptedAfterExpirySavesNothing() {
        val controller = FieldHost.launch()
        FieldHost.step(controller, app.getString(R.string.start_visit))
        FieldHost.step(controller, "wait:960")
        // Called on the view model directly, bypassing the screen; settle lets the refused attempt
        // finish before the checks.
        ViewModelProvider(controller.get())[FieldViewModel::class.java].completeVisit()
        FieldHost.settle()

        assertTrue(FieldHost.texts().contains(app.getString(R.string.attention_access_denied)))
        val runtime = app.runtimeOrNull!!
        // Revision 1 is the start-visit save, so the refused completion wrote nothing.
        runBlocking { assertEquals(1L, runtime.database.offlineWorkDao().getRecord(runtime.recordId)!!.localRevision) }
    }
}
