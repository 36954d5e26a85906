/* Engine stand-in (Flutter's engine is a host program, not rebuilt here): plays the Dart side in-process. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's messenger. Channels register their handlers here by name; the Dart side's calls
 * (invokeMethod, listen, cancel) are handed to them as objects, with no codec in between.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> messageHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = messageHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback != null ? callback : reply -> { });
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(messageHandlers, channel, handler);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(methodHandlers, channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    /** Dart's invokeMethod: an unhandled channel answers notImplemented, as Flutter does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart's receiveBroadcastStream().listen: returns false when no stream handler is set. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) map.remove(channel);
        else map.put(channel, handler);
    }
}
