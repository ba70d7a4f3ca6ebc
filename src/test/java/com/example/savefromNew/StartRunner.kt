/*
 * Before the activity is built, system properties point the app's API and geo URLs at a local
 * server on a free port. The finally block stops that server even if a step throws. Dialog
 * fragment views are collected through a lifecycle callback, so they are kept even if the dialog
 * closes later. The screenshot draws the window's decor view, then draws each collected dialog
 * centred over it.
 */
package com.example.savefromNew

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.standin.ApiStandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command's runner (not a test): starts the web-services stand-in, opens MainActivity the
 * way Android would, prints the texts on screen (with any dialog over it) and writes target/screen.png.
 * Run: mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {

    @Test
    fun start() {
        // Port 0 asks the system for any free port.
        val server = ApiStandInServer(0).apply { start() }
        System.setProperty("app.downloaderApiUrl", server.baseUrl())
        System.setProperty("app.geoUrl", server.baseUrl())
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            // A dialog's view as it was shown: the update dialog closes again once its download fails.
            val dialogs = ArrayList<View>()
            // Registered before setup so dialogs created during the first lifecycle pass are
            // caught; false leaves out child fragment managers.
            controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f is DialogFragment) dialogs += v
                }
            }, false)
            controller.setup()
            var activity: Activity = controller.get()
            // An outdated app closes and opens the "app outdated" screen in its place.
            val next = shadowOf(activity).nextStartedActivity
            // Only a finishing first activity that started another is replaced; the started intent
            // is reused, so its extras reach the new one.
            if (activity.isFinishing && next != null)
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            val root = activity.window.decorView
            println("Screen texts (${activity.javaClass.simpleName}):")
            printTexts(root)
            dialogs.forEach { println("Dialog texts:"); printTexts(it) }
            // A view that was never laid out reports zero size, so 480 by 800 is used then.
            val width = if (root.width > 0) root.width else 480
            val height = if (root.height > 0) root.height else 800
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialogs.forEach {
                // Each dialog is measured at four fifths of the width, at most the full height,
                // and laid out at the origin; a 480 width gives 384 pixels.
                it.measure(View.MeasureSpec.makeMeasureSpec(width * 4 / 5, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
                it.layout(0, 0, it.measuredWidth, it.measuredHeight)
                canvas.save()
                // Centring: a 384-wide dialog on a 480-wide screen shifts 48 pixels right.
                canvas.translate((width - it.width) / 2f, (height - it.height) / 2f)
                it.draw(canvas)
                canvas.restore()
            }
            val out = File("target", "screen.png")
            out.parentFile.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
            controller.pause().stop().destroy()
            // The replacement activity does not belong to the controller, so it is finished
            // separately.
            if (activity !== controller.get()) activity.finish()
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // An invisible view ends the recursion, so nothing under it is printed; blank texts are
        // skipped too.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
