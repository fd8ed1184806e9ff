package com.yahoo.ads

import android.util.Log

/**
 * Writes a class's messages to the Android log, tagged with the class's simple name.
 */
class Logger private constructor(private val tag: String) {
    fun d(message: String) {
        Log.d(tag, message)
    }

    fun i(message: String) {
        Log.i(tag, message)
    }

    fun w(message: String) {
        Log.w(tag, message)
    }

    fun e(message: String) {
        Log.e(tag, message)
    }

    companion object {
        /**
         * Each call makes a new Logger, and same-named classes from different packages share a
         * tag.
         */
        @JvmStatic
        fun getInstance(clazz: Class<*>) = Logger(clazz.simpleName)
    }
}
