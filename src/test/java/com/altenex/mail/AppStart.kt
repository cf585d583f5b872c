package com.altenex.mail

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the app in its host against the stand-in with the example seed. It launches
 * the launcher activity through the manifest, lets the splash pass and prints the visible texts of
 * the screen it reaches, one per line. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.reset(Host.exampleSeed())
        Host.texts(Host.launch()).forEach(::println)
    }
}
