package de.evnotix.rezeptapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (surefire skips the name): Robolectric plays Android and creates the real MainActivity.
 *   mvn -q test-compile exec:exec@show
 * Prints the texts on screen and writes target/show-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ShowApp {
    @Test fun show() {
        val ui = ComposeDriver(MainActivity::class.java)
        try {
            ui.idle(1000)
            val f = File("target/show-start.png").absoluteFile
            ui.screenshot(f)
            println("${ui.texts()}\n-> $f")
        } finally {
            ui.close()
        }
    }
}
