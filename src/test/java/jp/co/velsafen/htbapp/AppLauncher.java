package jp.co.velsafen.htbapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: starts the app from its launcher SplashActivity as Android would, against the
 * stand-in server, runs it until the screen it opens, and prints that screen's class and visible texts.
 * Not part of the test run (its name is no test name); run with -Dtest=AppLauncher.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() {
        open(launcher());
        Activity screen = open(nextStarted());
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() == 0) text = ((TextView) v).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
