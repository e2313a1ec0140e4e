package com.galvitor.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import com.galvitor.chat.stubs.InMemoryKeyStoreProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric creates the Application from the manifest, this
 * launches the manifest's launcher activity, presses the keys given in -Dkeys, saves the screen
 * to target/screen.png and prints the texts on it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        InMemoryKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        var activity: android.app.Activity = Robolectric.buildActivity(type, launch).setup().get()
        System.getProperty("keys")?.forEach { TestApp.click(activity, it.toString()) }
        // keys that start another activity of the app: that one is shown, as on the device
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == context.packageName }?.let { next ->
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.simpleName} (${context.javaClass.simpleName}); screen saved to target/screen.png")
        println("Texts on screen: " + TestApp.screen(activity))
    }
}
