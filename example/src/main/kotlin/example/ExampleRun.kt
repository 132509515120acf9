/*
 * Runs ExampleActivity under Robolectric against a local ad server whose base URL is set as the
 * SDK's alpha server URL before the activity starts. The main looper is then driven until the
 * status text stops starting with "Initializing", and the run fails if ten seconds pass first.
 */
package example

import android.os.Looper
import com.naver.gfpsdk.Gfp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn

/**
 * Runs the example app under Robolectric against the stand-in ad server (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdServerStandIn().start().use { server ->
            Gfp.Api.alphaServerUrl = server.baseUrl
            println("Stand-in ad server at ${server.baseUrl}")
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // Each pass idles the main looper so the SDK's callback can update the text, then
            // sleeps 5 ms so background work can answer.
            val end = System.currentTimeMillis() + 10_000
            while (activity.status.text.startsWith("Initializing") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            check(!activity.status.text.startsWith("Initializing")) { "The SDK did not answer." }
        }
    }
}
