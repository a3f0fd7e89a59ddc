// Stands in for Flutter's Android embedding, which no registry here serves: method channels whose calls,
// arguments and answers pass unchanged between the app and its Flutter side, by channel name, with no codec.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger {
    private val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val flutterListeners = HashMap<String, (MethodCall) -> Unit>()

    fun setAppHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        appHandlers[channel] = handler
    }

    /** A call from the Flutter side to the app's handler on that channel. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The app's handler runs at once on the caller's thread with the very objects given,
        // whereas in Flutter the call arrives encoded as a message on the platform thread.
        appHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Flutter side's listener for calls that the app makes on that channel. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        flutterListeners[channel] = listener
    }

    fun sendToFlutter(channel: String, call: MethodCall) {
        flutterListeners[channel]?.invoke(call)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setAppHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.sendToFlutter(name, MethodCall(method, arguments))
}
