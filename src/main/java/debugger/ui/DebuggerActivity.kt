/*
 * Acts as its own LifecycleOwner and ViewModelStoreOwner. It moves its LifecycleRegistry along in
 * each callback so that LiveData observers bound to it get updates. It clears its ViewModelStore
 * when destroyed. Each LiveData fills one TextView, and each button calls one view model action.
 */
package debugger.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.core.InstanceRegistry
import com.brinenix.R

/**
 * The debugger screen: opened with a log level (and an app id, else the default instance), it shows
 * the log window's state, settings, remaining time and logged test events, with controls to enable,
 * extend and disable it.
 */
class DebuggerActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debugger_activity)
        // When no instance is returned, the screen finishes before the view model or any observer
        // is set up.
        val sdkInstance = InstanceRegistry.getInstance(intent.getStringExtra(EXTRA_APP_ID)) ?: return finish()
        // Without the extra, the level defaults to 5.
        val logLevel = intent.getIntExtra(EXTRA_LOG_LEVEL, 5)
        val viewModel = ViewModelProvider(this, DebuggerViewModelFactory(logLevel, sdkInstance, this))[DebuggerViewModel::class.java]
        viewModel.loadingStateLiveData.observe(this) { show(R.id.debugger_state, it.name) }
        viewModel.currentSettingsLiveData.observe(this) {
            show(R.id.debugger_settings, "log level ${it.logLevel}, enabled ${it.isEnabled}, expiry ${it.expiryTime}")
        }
        // Rounds milliseconds up to whole minutes: 60,001 ms shows 2 min and 0 shows 0 min.
        viewModel.remainingTimeLiveData.observe(this) { show(R.id.debugger_remaining_time, "${(it + 59_999) / 60_000} min left") }
        viewModel.loggedEventsLiveData.observe(this) { events ->
            show(R.id.debugger_events, events.joinToString("\n") { "${it.time} ${it.campaignId} ${it.details}" })
        }
        findViewById<TextView>(R.id.debugger_enable).setOnClickListener { viewModel.enableDebuggerLogs(logLevel) }
        findViewById<TextView>(R.id.debugger_extend).setOnClickListener { viewModel.updateDebuggerExpiry(logLevel) }
        findViewById<TextView>(R.id.debugger_disable).setOnClickListener { viewModel.disableDebuggerLogs() }
        // LiveData delivers only from STARTED onward. Observers registered above get values once
        // onStart moves the registry on.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDestroy() {
        // Moving to DESTROYED removes the observers before the view model store is cleared.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
        super.onDestroy()
    }

    private fun show(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }

    companion object {
        const val EXTRA_LOG_LEVEL = "logLevel"
        const val EXTRA_APP_ID = "appId"
    }
}
