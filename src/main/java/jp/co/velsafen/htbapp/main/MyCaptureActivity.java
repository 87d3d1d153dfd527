/*
 * Reuses the ZXing scanner screen unchanged, under a class the QR screens here launch.
 */
package jp.co.velsafen.htbapp.main;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity {
}
