/*
 * Builds a PayPal donation link for a given euro amount and opens it in the browser, and also
 * holds the Discord invite link.
 *
 * Two composables, each drawing an outlined button that sets its own remembered showDlg flag;
 * while that flag is true, an AlertDialog is composed below the button. In SupportButton's dialog,
 * each entry of Support.AMOUNTS_EUR becomes a button that calls Support.open with the current
 * context and that amount, then hides the dialog. HelpButton's dialog can open DISCORD_URL through
 * an ACTION_VIEW intent and offers a confirm action that closes the dialog and hands control to
 * the caller's onReport. The two composables share no state: each call site keeps its own flag.
 */
package de.rennetix.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/** Einladungslink zur Discord-Community. */
private const val DISCORD_URL = "https://discord.example/invite"

/**
 * Freiwillige Spende: ein Klick öffnet einen Dialog mit Beträgen; ein Betrag
 * öffnet PayPal im Browser. Die App sieht keine Zahlungsdaten.
 */
@Composable
fun SupportButton() {
    // The context is read here during composition because the click lambdas run later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // remember keeps the flag across recompositions, so the dialog stays open while other state
    // changes. Because it is not rememberSaveable, recreating the activity (for example on
    // rotation) resets it to false and closes the dialog.
    var showDlg by remember { mutableStateOf(false) }

    // The Column only wraps the single button, so the button gets top padding and start alignment.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedButton(
            onClick = { showDlg = true },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        ) { Text(tr("Spende ❤"), fontSize = 13.sp) }
    }

    // Dismissing by back press or an outside tap goes through onDismissRequest, which clears the
    // flag and removes the dialog.
    if (showDlg) {
        // The confirm slot holds only a cancel button, because the real choices are the amount
        // buttons inside the text slot.
        AlertDialog(
            onDismissRequest = { showDlg = false },
            confirmButton = {
                TextButton(onClick = { showDlg = false }) { Text(tr("Abbrechen")) }
            },
            title = { Text(tr("Freiwillige Spende")) },
            text = {
                Column {
                    Text(
                        tr("Freiwillige Unterstützung für die Weiterentwicklung. " +
                           "Wähle einen Betrag: PayPal öffnet sich im Browser, " +
                           "bezahlt wird dort. Die App sieht keine Zahlungsdaten."),
                        fontSize = 12.sp,
                    )
                    Text(
                        tr("Nach der Spende erhältst du einen Freischaltcode (Key). " +
                           "Er hebt das 30-Minuten-Limit dauerhaft auf; eingeben " +
                           "unter Steuerung → Freischalten."),
                        modifier = Modifier.padding(top = 8.dp),
                        fontSize = 12.sp,
                    )
                    Row(
                        modifier = Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With an amount of 5, the button is labelled "5 €" and its click calls
                        // Support.open(ctx, 5). The flag is cleared afterwards so the dialog is
                        // already closed when the user returns to the app.
                        Support.AMOUNTS_EUR.forEach { euro ->
                            Button(onClick = {
                                Support.open(ctx, euro)
                                showDlg = false
                            }) { Text("$euro €") }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Hilfe-Button: verweist auf die Discord-Community und bietet die Meldung
 * eines Fehlers an den Entwickler an.
 */
@Composable
fun HelpButton(onReport: () -> Unit) {
    val ctx = LocalContext.current
    var showDlg by remember { mutableStateOf(false) }

    // Unlike SupportButton, there is no wrapping Column, so the padding is applied directly to the
    // button.
    OutlinedButton(
        onClick = { showDlg = true },
        modifier = Modifier.padding(top = 4.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
    ) { Text(tr("Discord"), fontSize = 13.sp) }

    if (showDlg) {
        // In the confirm action the flag is cleared before onReport() runs, so the caller's
        // reporting flow starts with this dialog already scheduled to disappear.
        AlertDialog(
            onDismissRequest = { showDlg = false },
            title = { Text(tr("Hilfe & Feedback")) },
            text = {
                Column {
                    Text(
                        tr("Fragen, Probleme und Austausch mit anderen Nutzern: " +
                           "in unserer Discord-Community."),
                        fontSize = 12.sp,
                    )
                    // The link button is composed only when the constant is not blank; otherwise
                    // only the explanatory texts remain.
                    if (DISCORD_URL.isNotBlank()) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity, and
                        // Android requires this flag when starting an activity from a non-Activity
                        // context.
                        TextButton(onClick = {
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW,
                                    Uri.parse(DISCORD_URL))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }) { Text(tr("Discord jetzt öffnen")) }
                    }
                    Text(
                        tr("Wenn es ein Problem mit der App gibt, kannst du es dem " +
                           "Entwickler melden. Du beschreibst das Problem, ein " +
                           "Debug-Log wird angehängt, und alles geht per E-Mail " +
                           "an den Entwickler. Vorher fragen wir nach deinem " +
                           "Einverständnis."),
                        modifier = Modifier.padding(top = 8.dp),
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showDlg = false; onReport() }) {
                    Text(tr("Fehler melden"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDlg = false }) { Text(tr("Schließen")) }
            },
        )
    }
}
