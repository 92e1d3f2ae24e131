/*
 * Builds a PayPal donation link for a given euro amount and opens it in the browser, and also
 * holds the Discord invite link.
 */
package de.rennetix.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URLEncoder

/**
 * Entwickler unterstützen: Spende über die PayPal-Spendenseite mit festen Beträgen
 * (externer Checkout im Browser) und Link zur Discord-Community.
 */
object Support {
    const val PAYPAL_ACCOUNT = "donations@rennetix.example"
    val AMOUNTS_EUR = listOf(5, 10, 20)

    fun url(amountEur: Int): String {
        // The account and the item name are URL-encoded so that characters such as "@" are
        // escaped. The amount is inserted as given.
        val acc = URLEncoder.encode(PAYPAL_ACCOUNT, "UTF-8")
        val item = URLEncoder.encode("RenneTix", "UTF-8")
        return "https://www.paypal.com/donate?business=$acc&amount=$amountEur&currency_code=EUR&item_name=$item"
    }

    /** Öffnet die PayPal-Spendenseite im Browser. */
    fun open(ctx: Context, amountEur: Int) {
        // FLAG_ACTIVITY_NEW_TASK lets the browser be started from a context that is not an
        // Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url(amountEur))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Discord-Community. */
    const val DISCORD_URL = "https://discord.gg/INVITE_CODE"
}
