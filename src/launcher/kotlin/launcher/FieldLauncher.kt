package launcher

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Starts the app as the device would and takes the steps given in `-Dsteps=` (comma separated),
 * printing the screen's texts after each; `-Dscreenshot=FILE` saves the last screen as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FieldLauncher {
    @Test
    fun start() {
        val controller = FieldHost.launch()
        show("start")
        System.getProperty("steps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            FieldHost.step(controller, step)
            show(step)
        }
        System.getProperty("screenshot")?.let { FieldHost.screenshot(controller, File(it)) }
    }

    private fun show(step: String) {
        println("== $step")
        FieldHost.texts().forEach { println("   $it") }
    }
}
