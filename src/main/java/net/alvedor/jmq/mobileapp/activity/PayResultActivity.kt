/*
 * Web page activity fixed to the pay_result page, ignoring the pageCode extra.
 */
package net.alvedor.jmq.mobileapp.activity

open class PayResultActivity : WebPageActivity() {
    init {
        pageCode="pay_result"
    }
}
