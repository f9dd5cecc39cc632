/*
 * Initialises the encrypted preferences at process start, before any activity reads them.
 */
package es.selnono.fichajes.terminal

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
