package io.cloudx.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * An app's part: initializes the SDK with an app key, then loads and shows each ad format,
 * logging every callback.
 */
class ExampleActivity : Activity() {

    /** Every line this example logged, in order. */
    val logLines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    lateinit var content: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
    }

    fun log(line: String) {
        logLines += line
        println("[example] $line")
    }

    fun initialize(appKey: String) {
        CloudX.initialize(
            this,
            CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    log("initialized (app key '$appKey'): $configuration")
                }

                override fun onInitializationFailed(cloudXError: CloudXError) {
                    log("initialization failed (app key '$appKey'): ${cloudXError.formattedMessage}")
                }
            },
        )
    }
}
