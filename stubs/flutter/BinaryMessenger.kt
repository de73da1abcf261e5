// Stand-in for Flutter's BinaryMessenger: calls pass as MethodCall objects, with no codec between the sides.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Whoever plays the Dart side: receives what Android sends with invokeMethod. */
    var dart: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    /** Sends a call from the Dart side to the channel's handler; the reply comes back through [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
