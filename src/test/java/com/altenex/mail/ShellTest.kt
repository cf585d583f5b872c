/*
 * Drives MainActivity under Robolectric to check the app shell. It covers the splash and then
 * routing by the saved session, the screen stack with back navigation, the four tabs that replace
 * the stack's root, and the sign-out that follows a 401 answer. Each test starts from Host's
 * example seed. Screens are checked by type, or by identity through Host.screen.
 */
package com.altenex.mail

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J01 launch, J02 navigation, J03 sign-out on 401. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Before
    fun seed() = Host.reset(Host.exampleSeed())

    @Test
    fun launchShowsTheSplashThenRoutesByTheSavedSession() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.screen(first) is LaunchSplashScreen)
        // After the clock is idled two seconds with no saved session, the splash gives way to
        // LoginScreen.
        Host.idle(2_000)
        assertTrue(Host.screen(first) is LoginScreen)

        // launchSignedIn leaves a stored session for alice, so launching again restores it and
        // opens mail on her mailbox.
        assertTrue(Host.screen(Host.launchSignedIn("alice", "alice12345")) is MailScreen)
        // A new activity reads the same encrypted session back.
        val restarted = Host.launch()
        assertTrue(Host.screen(restarted) is MailScreen)
        assertEquals("alice@mailbox.example", restarted.session.selectedAccount?.optString("email"))
    }

    @Test
    fun sessionWithoutAMailboxStartsOnTheAccountScreen() {
        // This user has an empty mailboxes array. Sign-in succeeds, but with no mailbox to show,
        // the shell opens AccountScreen instead of MailScreen.
        Host.reset(JSONObject("""{"users":[{"login":"dave","password":"dave12345","displayName":"Dave","accountType":"personal","mailboxes":[]}]}"""))
        assertTrue(Host.screen(Host.launchSignedIn("dave", "dave12345")) is AccountScreen)
    }

    @Test
    fun screensStackGoBackAndTheTabsReplaceTheRoot() {
        val activity = Host.launchSignedIn("alice", "alice12345")
        val mail = Host.screen(activity)
        activity.navigate(LegalScreen(false))
        assertTrue(Host.screen(activity) is LegalScreen)
        // Back pops the pushed screen and returns the very same MailScreen instance, not a rebuilt
        // one.
        activity.onBackPressed()
        assertTrue(Host.screen(activity) === mail)

        // Tab clicks replace the root instead of pushing onto it. That is why one back press after
        // them finishes the activity.
        Host.click(activity, "联系人")
        assertTrue(Host.screen(activity) is ContactsScreen)
        Host.click(activity, "网盘")
        assertTrue(Host.screen(activity) is DriveScreen)
        Host.click(activity, "账号")
        assertTrue(Host.screen(activity) is AccountScreen)
        Host.click(activity, "邮件")
        assertTrue(Host.screen(activity) is MailScreen)
        // Back from a root screen closes the activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionCallAnswered401SignsOut() {
        val activity = Host.launchSignedIn("alice", "alice12345")
        // The activity still holds the token from before the reset, so the contacts load made by
        // the next click is answered 401.
        Host.reset(Host.exampleSeed()) // the stand-in forgets every session
        Host.click(activity, "联系人")
        // The sign-out happens only once that call has returned, so the test waits for LoginScreen
        // before checking the toast and the cleared token.
        Host.waitUntil { Host.screen(activity) is LoginScreen }
        assertTrue(ShadowToast.showedToast("登录状态已失效，请重新登录"))
        assertNull(activity.session.token)
    }
}
