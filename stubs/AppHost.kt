// Stand-in for the Android device that hosts the app: runs MainActivity under Robolectric, pointed
// by its settings at the backend and probe stand-ins of this folder, and leaves a PNG of the screen.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.enroll
import com.dordetix.trichoscope.networkUp
import com.dordetix.trichoscope.until
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowPdfDocument::class])
class AppHost {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val code = System.getProperty("enrollCode", "DEMO42")
        val backend = BackendStub.start(0, code)
        val probe = ProbeStub.start("127.0.0.2", 8800, File("stubs/probe-frame.png"))
        try {
            networkUp()
            val settings = enroll(compose.activity, backend, code)
            val written = settings.setDeviceHost("127.0.0.2")
            until { written.isCompleted && settings.settings.value.deviceHost == "127.0.0.2" }
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            probe.stop()
            backend.stop()
        }
    }
}
