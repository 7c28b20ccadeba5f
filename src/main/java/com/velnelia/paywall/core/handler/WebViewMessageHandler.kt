/*
 * Receives JSON strings that page JavaScript posts through a bridge method, decodes them into
 * WebMessage and handles each in the given coroutine scope by branching on its type. Most branches
 * call a method on the actions delegate and then answer the page by running
 * window.handleNativeResponse with the message id and a map of strings. That call is posted to the
 * WebView's thread. A purchased or restored result, and a successful restore, also call
 * onCompletion. A failed restore can additionally open a dialog activity built from the config
 * provider's properties.
 */
package com.velnelia.paywall.core.handler

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.velnelia.paywall.core.RestorePurchaseConfigProperties
import com.velnelia.paywall.core.delegate.ActionsDelegate
import com.velnelia.paywall.ui.HeliumDialogActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * This class is used to handle messages from the WebView.
 * It is used to send messages to the WebView and to handle messages received from the WebView.
 */
internal class WebViewMessageHandler(
    private val context: Context,
    private val webView: WebView,
    private val delegate: ActionsDelegate,
    private val purchaseConfigProvider: () -> RestorePurchaseConfigProperties?,
    private val coroutineScope: CoroutineScope,
) {
    companion object {
        const val BRIDGE_NAME = "Android"
    }

    /**
     * Android runs JavaScript interface methods on a WebView thread rather than the main thread,
     * so the real handling is handed to the coroutine scope.
     */
    @JavascriptInterface
    fun postMessage(jsonMessage: String) {
        // Check the message type before parsing
        if (jsonMessage.contains("\"type\":\"logging\"")) {
            // This is a raw substring test, so it only catches the compact form with no spaces
            // around the colon; a spaced form is decoded and answered as an unknown type.
            return // Skip logging
        }

        val message =
            try {
                // The default Json settings reject unknown top-level keys and require all three
                // fields, so either case lands in the catch.
                Json.decodeFromString<WebMessage>(jsonMessage)
            } catch (e: Exception) {
                // Undecodable input is dropped without a reply, since no message id is available
                // to answer to.
                return
            }

        // Launching lets postMessage return to JavaScript at once while suspending delegate calls
        // such as makePurchase run in the scope.
        coroutineScope.launch {
            handleMessage(message)
        }
    }

    private suspend fun handleMessage(message: WebMessage) {
        when (message.type) {
            "subscribe" -> {
                // makePurchase takes no argument, so an optional product is selected first; a
                // missing key or JSON null skips the selection.
                message.data["product"]?.jsonPrimitive?.contentOrNull?.let {
                    delegate.selectProduct(it)
                }

                val purchaseResult = delegate.makePurchase()

                when (purchaseResult) {
                    // The response is queued before onCompletion, and only Purchased and Restored
                    // call onCompletion.
                    PurchaseResult.Purchased -> {
                        respond(message.messageId, mapOf("status" to "purchased"))
                        delegate.onCompletion()
                    }

                    PurchaseResult.Restored -> {
                        respond(message.messageId, mapOf("status" to "restored"))
                        delegate.onCompletion()
                    }

                    PurchaseResult.Cancelled -> {
                        respond(message.messageId, mapOf("status" to "cancelled"))
                    }

                    PurchaseResult.Pending -> {
                        respond(message.messageId, mapOf("status" to "pending"))
                    }

                    PurchaseResult.Failed -> {
                        respond(message.messageId, mapOf("status" to "failed"))
                    }
                }
            }

            "restore-purchases" -> {
                val restoreSuccessful = delegate.restorePurchases()
                if (restoreSuccessful) {
                    respond(message.messageId, mapOf("status" to "success"))
                    delegate.onCompletion()
                } else {
                    // The dialog opens only when the provider returns properties; null leaves just
                    // the failed response.
                    respond(message.messageId, mapOf("status" to "failed"))
                    // Show restore failure dialog
                    purchaseConfigProvider()?.let { properties ->
                        context.applicationContext.startActivity(
                            HeliumDialogActivity.createIntent(
                                context,
                                properties,
                            ),
                        )
                    }
                }
            }

            "show-secondary-paywall" -> {
                // Without a uuid no response is sent, so the page's request stays unanswered; the
                // same holds for select-product and cta-pressed.
                message.data["uuid"]?.jsonPrimitive?.contentOrNull?.let {
                    delegate.showSecondaryPaywall(it)
                    respond(message.messageId, mapOf("status" to "success"))
                }
            }

            "dismiss" -> {
                delegate.dismiss()
                respond(message.messageId, mapOf("status" to "success"))
            }

            "dismiss-all" -> {
                delegate.dismissAll()
                respond(message.messageId, mapOf("status" to "success"))
            }

            "select-product" -> {
                // This branch reads productId, unlike subscribe's product key; a reply looks like
                // {"status":"success","selectedProduct":"pro_yearly"}.
                message.data["productId"]?.jsonPrimitive?.contentOrNull?.let { product ->
                    delegate.selectProduct(product)
                    respond(message.messageId, mapOf("status" to "success", "selectedProduct" to product))
                }
            }

            "cta-pressed" -> {
                message.data["componentName"]?.jsonPrimitive?.contentOrNull?.let {
                    delegate.onCTAPress(it)
                    respond(message.messageId, mapOf("status" to "success"))
                }
            }

            "navigate" -> {
                message.data["target"]?.jsonPrimitive?.contentOrNull?.let {
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(it)).apply {
                            // NEW_TASK is required when the context used to start the activity is
                            // not an Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    try {
                        context.startActivity(intent)
                        respond(message.messageId, mapOf("status" to "success"))
                    } catch (e: ActivityNotFoundException) {
                        respond(message.messageId, mapOf("status" to "error", "message" to "No app can open the link"))
                    }
                }
            }

            "custom-action" -> {
                // jsonObject throws when params is present but not an object, so only absent keys
                // reach the error reply.
                val params = message.data["params"]?.jsonObject
                val actionName = message.data["actionName"]?.jsonPrimitive?.contentOrNull
                if (params == null || actionName == null) {
                    respond(message.messageId, mapOf("status" to "error", "message" to "Missing actionName or params"))
                } else {
                    delegate.onCustomAction(
                        actionName,
                        params,
                    )
                    respond(message.messageId, mapOf("status" to "success"))
                }
            }

            else -> {
                // Unknown types still get a reply, but it carries no status key.
                respond(message.messageId, mapOf("message" to "Unknown message type"))
            }
        }
    }

    private fun respond(
        messageId: String,
        data: Map<String, String>,
    ) {
        // evaluateJavascript must be called on the WebView's thread, and respond is called from
        // the coroutine, so the work is posted.
        webView.post {
            // Backslashes are doubled before quotes are escaped, otherwise the backslash added
            // before each quote would be doubled too. For example, a JSON escape \" becomes \\" in
            // the literal, which JavaScript reads back as \" for JSON.parse.
            val json =
                Json.encodeToString(MapSerializer(String.serializer(), String.serializer().nullable), data)
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
            // The message id is placed inside a single-quoted JS string, so escape it too
            val escapedMessageId =
                messageId
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
            val script = "window.handleNativeResponse('$escapedMessageId', JSON.parse('$json'))"
            // The null callback means the script's return value is ignored.
            webView.evaluateJavascript(script, null)
        }
    }
}
