package com.example.savefromNew

import com.example.savefromNew.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Opens MainActivity as Android would; closeAll() destroys what was opened, which stops the app's server on port 8080. */
object Launcher {
    private val open = ArrayList<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { open += it }

    fun closeAll() {
        open.forEach { runCatching { it.pause().stop().destroy() } }
        open.clear()
    }
}
