package com.brirovex.reader

import android.app.Application

/** Holds the one [AppContainer] of the process. */
class BrirovexApp : Application() {
    val container by lazy { AppContainer(this) }
}
