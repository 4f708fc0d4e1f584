/*
 * Payment provider contract: setup, app id, and paying a given order.
 */
package net.alvedor.jmq.mobileapp.api;

import android.content.Context;

public interface PayInstance {
    void init(Context context);
    String getPayAppId();
    void pay(PayOrder payOrderData);
}
