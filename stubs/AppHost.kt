// Stand-in for the Android device that hosts the app: runs MainActivity under Robolectric, pointed
// by its settings at the backend and probe stand-ins of this folder, and leaves a PNG of the screen.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.dordetix.trichoscope.MainActivity
import com.dordetix.trichoscope.ui.screen.settings.EnrollmentState
import com.dordetix.trichoscope.ui.screen.settings.SettingsViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppHost {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val code = System.getProperty("enrollCode", "DEMO42")
        val backend = BackendStub.start(0, code)
        val probe = ProbeStub.start("127.0.0.2", 8800, File("stubs/probe-frame.png"))
        try {
            // The device is online: Robolectric's default network has no validated internet.
            val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
            val online = ShadowNetworkCapabilities.newInstance()
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
            val settings = ViewModelProvider(compose.activity)[SettingsViewModel::class.java]
            settings.setBackendUrl(backend.url())
            settings.setDeviceHost("127.0.0.2")
            until { settings.settings.value.backendUrl == backend.url() }
            settings.enroll(code, "Robolectric")
            until { settings.enrollment.value == EnrollmentState.Idle && settings.settings.value.isEnrolled }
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

    /** Runs the main looper until [done], as the device would, for ten seconds at most. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "the app did not get there in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
