/*
 * Barcode capture screen that uses CaptureActivity's scanning behavior unchanged.
 */
package net.alvedor.jmq.mobileapp.activity

import com.journeyapps.barcodescanner.CaptureActivity

class ScanPortraitActivity: CaptureActivity() {
}
