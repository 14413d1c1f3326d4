package app.core

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.dorletec.generator.data.FirestoreManager
import com.dorletec.generator.payment.GooglePlayBillingManager

/** Gates of paid actions (diamond costs) and the purchase that removes them. */
object AdGate {

    /** The paid actions of the diamond wallet, their labels and the remove-ads purchase. */
    object PushSendGate {
        /** The label of a paid action [key]; an unknown or missing key gets the generic label. */
        fun labelFor(context: Context, key: String?): String = context.getString(
            when (key) {
                "build" -> ResourceIds.wallet_action_build
                "update" -> ResourceIds.wallet_action_update
                "remote_update" -> ResourceIds.wallet_action_remote_update
                "push_send" -> ResourceIds.wallet_action_push_send
                "inapp_save" -> ResourceIds.wallet_action_inapp_save
                "ai_export" -> ResourceIds.wallet_action_ai_export
                "ai_answer" -> ResourceIds.wallet_action_ai_answer
                else -> ResourceIds.wallet_action_other
            },
        )

        /**
         * Buys the Pro plan (ads and diamond costs removed) through Play billing; [onResult] gets
         * true once the purchase succeeded, false when it failed, was cancelled or is pending.
         */
        fun purchase(activity: Activity, onResult: (Boolean) -> Unit) {
            lateinit var billing: GooglePlayBillingManager
            billing = GooglePlayBillingManager(activity, FirestoreManager(activity))
            billing.startPayment("pro_plan", 0.0, 0, object : GooglePlayBillingManager.PaymentCallback {
                override fun onPaymentSuccess(orderId: String, transactionId: String, credits: Int) {
                    billing.destroy(); onResult(true)
                }
                override fun onPaymentFailure(orderId: String, errorMessage: String) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                    billing.destroy(); onResult(false)
                }
                override fun onPaymentCancelled(orderId: String) { billing.destroy(); onResult(false) }
                override fun onPaymentPending(orderId: String) { billing.destroy(); onResult(false) }
            })
        }
    }
}
