/*
 * Stand-in for an online payment gateway: a billing service that cannot be reached here. It takes
 * no payment and answers every transaction as unpaid, in the form of a gateway's answer.
 */
package com.paymentgateway;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PaymentGateway {

    public interface Callback {
        void onTransactionResponse(HashMap<String, String> answer);
    }

    public static void startTransaction(Map<String, String> order, Callback callback) {
        HashMap<String, String> answer = new HashMap<>();
        answer.put("ORDERID", order.get("ORDERID"));
        answer.put("TXNAMOUNT", order.get("TXNAMOUNT"));
        answer.put("STATUS", "TXN_FAILURE");
        answer.put("RESPMSG", "Payment not received");
        new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(answer));
    }
}
