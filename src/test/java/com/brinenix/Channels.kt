package com.brinenix

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What came back from one method call: its success value, its error, or not implemented. */
data class Reply(val kind: String, val value: Any? = null) {
    override fun toString() = if (kind == "success") "success: $value" else listOfNotNull(kind, value).joinToString(": ")
}

/** Plays the Dart side: sends method on channel through the activity's engine and waits for the reply. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Reply {
    var reply: Reply? = null
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = Reply("error", "$errorCode $errorMessage")
        }
        override fun notImplemented() { reply = Reply("not implemented") }
    })
    return checkNotNull(reply) { "$method on $channel gave no reply" }
}
