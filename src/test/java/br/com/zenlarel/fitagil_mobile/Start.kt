package br.com.zenlarel.fitagil_mobile

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts the app as Android would. MainActivity is launched from the manifest's
 * launcher entry; then, as Flutter's Dart side, the device channel is asked for the app's versions and its
 * opening intent, and each reply is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        for (method in listOf("versionCode", "supportVersion", "openingIntent")) {
            println("$method: ${activity.call(method).answers.single()}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
