/*
 * Checks the rules under the screens, running on Robolectric's application: how SessionStore
 * picks, keeps and replaces the selected mailbox and decides whether a session still counts as
 * signed in, how list dates are grouped, parsed and cut short, and how sizes, permissions and
 * sign-in identifiers are judged. The session test resets Host before it builds any store, and
 * each later assertion depends on the saves made before it.
 */
package com.altenex.mail

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: the stored session and its mailbox choice, dates, sizes, permissions. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun account(id: String, primary: Boolean = false) =
        JSONObject().put("mailboxId", id).put("email", "$id@mailbox.example").put("primary", primary)

    @Test
    fun sessionChoosesAMailboxAndKnowsWhenItHasEnded() {
        Host.reset(null) // the host's key store
        val store = SessionStore(RuntimeEnvironment.getApplication())
        val accounts = JSONArray().put(account("m1")).put(account("m2", primary = true))
        // With no valid choice stored, the answer's mailboxId wins over the primary account.
        store.save(JSONObject().put("token", "t").put("accounts", accounts).put("mailboxId", "m1"))
        assertEquals("m1", store.selectedAccount?.optString("mailboxId"))
        assertTrue(store.canSwitchMailboxes)
        // A stored id that names no account falls back to the primary one.
        store.select("gone")
        assertEquals("m2", store.selectedAccount?.optString("mailboxId"))
        // Dropping the selected account re-selects among the remaining ones.
        store.select("m1")
        // The new list has no m1 and no primary account, so the only remaining entry, m3, becomes
        // the selection.
        store.updateAccounts(JSONArray().put(account("m3")))
        assertEquals("m3", store.selectedAccount?.optString("mailboxId"))
        // A new store reads the encrypted session back.
        assertEquals("m3", SessionStore(RuntimeEnvironment.getApplication()).selectedAccount?.optString("mailboxId"))

        // A mailbox accessScope limits the session: it is neither full access nor allowed to
        // switch, even though two accounts are listed.
        store.save(JSONObject().put("token", "t").put("accessScope", "mailbox").put("accounts", accounts))
        assertFalse(store.fullAccess || store.canSwitchMailboxes)
        // A past expiry, an expiry that does not parse, and a blank token each leave the store
        // unauthenticated even though a token key is present.
        store.save(JSONObject().put("token", "t").put("expiresAt", "2000-01-01T00:00:00Z"))
        assertFalse(store.authenticated)
        store.save(JSONObject().put("token", "t").put("expiresAt", "tomorrow"))
        assertFalse(store.authenticated)
        store.save(JSONObject().put("token", " "))
        assertFalse(store.authenticated)
    }

    @Test
    fun datesGroupAndShortenTheWayTheListShowsThem() {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Gives the ISO UTC text for a time a given number of hours before now. The Long factor
        // keeps the product in Long.
        fun ago(hours: Int) = iso.format(Date(System.currentTimeMillis() - hours * 3_600_000L))
        // Worked cases: 2 hours back falls in today, 30 hours in yesterday, 144 hours (six days)
        // in the past week, and 216 hours (nine days) in earlier. Text that does not parse also
        // lands in earlier.
        assertEquals(listOf("今天", "昨天", "近一周", "更早", "更早"), listOf(ago(2), ago(30), ago(24 * 6), ago(24 * 9), "someday").map(::dateGroup))
        // A mail-header style date and the ISO text for the same instant parse to equal Date
        // values.
        assertEquals(parseDate("2030-01-31T08:00:00Z"), parseDate("Thu, 31 Jan 2030 08:00:00 +0000"))
        // Fractional seconds are kept, so .250 adds exactly 250 milliseconds.
        assertEquals(parseDate("2030-01-31T08:00:00Z")!!.time + 250, parseDate("2030-01-31T08:00:00.250Z")!!.time)
        // Text that is not a date is cut to its first 16 characters instead of being refused, and
        // null gives an empty string.
        assertEquals("not a date at al", shortDate("not a date at all"))
        assertEquals("", shortDate(null))
    }

    @Test
    fun sizesPermissionsAndSignInIdentifiers() {
        // Zero reads as unknown size. Under 1024 bytes the size shows in whole bytes. Units step
        // by 1024 with one decimal: 1536 bytes is 1.5 KB and 2 × 1024 × 1024 bytes is 2.0 MB.
        assertEquals(listOf("大小未知", "1023 B", "1.5 KB", "2.0 MB"), listOf(0L, 1023L, 1536L, 2L * 1024 * 1024).map(::fileSizeLabel))
        // An empty permissions array allows send, but a non-empty array that names only manage
        // does not.
        assertTrue(accountAllows(JSONObject().put("permissions", JSONArray()), "send"))
        assertFalse(accountAllows(JSONObject().put("permissions", JSONArray().put("manage")), "send"))
        // Of two 11-digit SMS numbers, the one starting 13 passes and the one starting 12 fails.
        // As an email, a@b is refused.
        assertTrue(validVerificationIdentifier("sms", "13812345678"))
        assertFalse(validVerificationIdentifier("sms", "12812345678"))
        assertFalse(validVerificationIdentifier("email", "a@b"))
        // A local part may hold an inner dot but not a leading one, and an uppercase letter is
        // refused.
        assertEquals(listOf(true, true, false, false), listOf("a", "a.b", ".a", "A").map(::validMailboxLocalPart))
    }
}
