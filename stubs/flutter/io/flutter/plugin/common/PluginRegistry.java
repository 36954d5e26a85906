/* Stand-in for Flutter's Android embedding API (no registry serves io.flutter): only the members this plugin uses, with Flutter's signatures. */
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
