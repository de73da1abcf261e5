// Stand-in for Flutter's MethodChannel, its call handler and its Result.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Calls the dart lambda directly; Flutter sends encoded messages instead.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, MethodCall(method, arguments))
}
