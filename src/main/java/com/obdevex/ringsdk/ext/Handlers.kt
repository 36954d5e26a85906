package com.obdevex.ringsdk.ext

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** Handler on the main looper. */
class MainHandler : Handler(Looper.getMainLooper())

/** Handler on its own background thread; posted tasks run one after another. */
class AppThreadHandler : Handler(HandlerThread("AppThreadHandler").apply { start() }.looper)
