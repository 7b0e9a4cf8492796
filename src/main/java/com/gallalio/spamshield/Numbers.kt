/*
 * Turns raw phone-number text into one consistent form, treating ten-digit numbers as +1. It also
 * checks whether a number matches a saved contact.
 */
package com.gallalio.spamshield

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/** E.164 normalization + contact-book lookup. */
object Numbers {

    /** Returns E.164 (+1…/+…) or a short code when possible, otherwise the input with
     *  whitespace removed and uppercased (e.g. hidden numbers "#", "*67…"), or null for blank input. */
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        // Keeps only digits and '+', so "(555) 123-4567" gives "5551234567" and "+44 20 7946 0958"
        // gives "+442079460958".
        val digits = s.filter { it.isDigit() || it == '+' }
        // Only a leading '+' is accepted before trying the numeric forms
        if (digits.isNotEmpty() && digits.drop(1).all { it.isDigit() }) {
            val bare = digits.removePrefix("+")
            when {
                // Ten digits get +1 even after a '+', so "5551234567" and "+5551234567" both
                // become "+15551234567". Eleven digits starting with 1 get a '+', other '+'
                // numbers of seven or more digits keep their digits, and 4 to 6 bare digits come
                // back without '+'.
                bare.length == 10 -> return "+1$bare"
                bare.length == 11 && bare.startsWith("1") -> return "+$bare"
                digits.startsWith("+") && bare.length >= 7 -> return "+$bare"
                bare.length in 4..6 -> return bare                      // short codes
            }
        }
        // Anything else falls through with whitespace stripped. For example, "*67" has two digits
        // and matches no case, and "#" has no digits at all.
        return s.replace("\\s+".toRegex(), "").uppercase().ifEmpty { null } // #, *67…
    }

    fun isContact(c: Context, number: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            // A null cursor counts as no match, and use closes the cursor after its rows are
            // counted.
            c.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (_: Exception) {
            false   // lookup failed (e.g. no contacts permission): treat as not a contact
        }
    }
}
