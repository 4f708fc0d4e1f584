/*
 * Plain holder for the order fields, including the sign, that PayInstance.pay receives.
 */
package net.alvedor.jmq.mobileapp.api;

public class PayOrder {
    public String partnerId;
    public String prepayId;
    public String appId;
    public String nonceStr;
    public String timestamp;
    public String packageStr;
    public String sign;
}
