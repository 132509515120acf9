package example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.naver.gfpsdk.GfpSdk

/**
 * An app's first use of the SDK: initialize it and show the result.
 */
class ExampleActivity : Activity() {
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { text = "Initializing the SDK..." }
        setContentView(status)
        GfpSdk.initialize(this) { result ->
            status.text = "SDK initialized: success=${result.success}, ${result.message}"
            println(status.text)
        }
    }
}
