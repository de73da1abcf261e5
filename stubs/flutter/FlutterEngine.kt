// Stand-in for Flutter's engine: it runs no Dart code and only carries the messenger that the Dart side
// (a test or the start) talks through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
