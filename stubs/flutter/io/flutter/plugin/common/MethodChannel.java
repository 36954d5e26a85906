/* Stand-in for Flutter's Android embedding API (no registry serves io.flutter): only the members this plugin uses, with Flutter's signatures. */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Calls are handed over in-process by the engine stand-in's messenger (DartExecutor), with no codec. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        ((DartExecutor) messenger).setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
