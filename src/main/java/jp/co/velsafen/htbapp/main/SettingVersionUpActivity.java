/*
 * Runs only the base RnbBaseActivity onCreate and sets no content.
 */
package jp.co.velsafen.htbapp.main;

import android.os.Bundle;

public class SettingVersionUpActivity extends RnbBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
