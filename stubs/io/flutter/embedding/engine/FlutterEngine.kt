// Stands in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry
// here serves: no Dart runs; its messenger is where the Dart side's calls arrive.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()

    val plugins = PluginRegistry(FlutterPluginBinding(context.applicationContext, dartExecutor))

    fun destroy() = plugins.removeAll()
}
