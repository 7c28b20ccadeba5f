/*
 * The dialog shown when a restore from the paywall finds nothing to restore: a title, a message
 * and a button that closes it, with the texts of RestorePurchaseConfigProperties.
 */
package com.velnelia.paywall.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat.requireViewById
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.RestorePurchaseConfigProperties

class HeliumDialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_helium_dialog)
        requireViewById<TextView>(this, R.id.dialog_title).text = intent.getStringExtra(EXTRA_TITLE)
        requireViewById<TextView>(this, R.id.dialog_message).text = intent.getStringExtra(EXTRA_MESSAGE)
        requireViewById<Button>(this, R.id.dialog_button).apply {
            text = intent.getStringExtra(EXTRA_CLOSE_BUTTON_TEXT)
            setOnClickListener { finish() }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "helium_dialog_title"
        private const val EXTRA_MESSAGE = "helium_dialog_message"
        private const val EXTRA_CLOSE_BUTTON_TEXT = "helium_dialog_close_button_text"

        /** The intent is started from the application context, hence its own task. */
        internal fun createIntent(context: Context, properties: RestorePurchaseConfigProperties): Intent =
            Intent(context, HeliumDialogActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_TITLE, properties.title)
                putExtra(EXTRA_MESSAGE, properties.message)
                putExtra(EXTRA_CLOSE_BUTTON_TEXT, properties.closeButtonText)
            }
    }
}
