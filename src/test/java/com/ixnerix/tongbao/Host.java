/*
 * Drives the app under Robolectric as a line-oriented command host. main runs this class's single
 * test through JUnit. run launches MainActivity, then turns each line of standard input into a
 * bridge message, a back press, a reply to a pending script, a pause and resume, or a dialog
 * button tap, and prints what the WebView evaluated or what the dialog shows. launch, idle and
 * dialog are static so the other tests reuse them, and every action is followed by idle so queued
 * work has run before output is read.
 */
package com.ixnerix.tongbao;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (README): Robolectric hosts the app. It launches MainActivity, then takes the host's
 * events from standard input, one a line, and prints what the app does after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;

  public static void main(String[] args) {
    // Running through JUnitCore lets the Robolectric runner build the Android environment; the
    // exit status is 0 only when the test passed.
    System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
  }

  /** Gives the host an installed WebView package, as a device has, and launches the app. */
  static ActivityController<MainActivity> launch() throws InterruptedException {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // Registering a current WebView package before setup gives the activity an installed WebView
    // to find, as it would on a device.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Joins every live thread named xm-check, so whatever it posts is already queued when idle
    // runs; if no such thread exists, nothing waits.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("xm-check")) t.join();
    idle();
    return controller;
  }

  /** Runs what the app's threads and the main thread have queued. */
  static void idle() {
    // Three rounds let work that one looper posts to another during a round still run; a chain
    // longer than that stays queued.
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static AlertDialog dialog() {
    // Null when the latest dialog is not an AlertDialog or has been dismissed, so callers can
    // treat null as no dialog on screen.
    return ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing() ? d : null;
  }

  @Test
  public void run() throws Exception {
    controller = launch();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    System.out.println("loads: " + shadowOf(webView).getLastLoadedUrl());
    printDialog();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // The loop ends at end of input; lines are trimmed, so a bare js with no value falls through
    // to tap.
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.startsWith("{")) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(line);
        idle();
        printJs();
      } else if (line.equals("back")) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        printJs();
      } else if (line.startsWith("js ")) {
        // Answers the last evaluateJavascript callback with the rest of the line, for example js
        // "true" passes the quoted text as the WebView would; with no pending callback, nothing is
        // delivered.
        android.webkit.ValueCallback<String> pending = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (pending != null) pending.onReceiveValue(line.substring(3));
        idle();
        System.out.println("moved to background: " + shadowOf(activity).isTaskMovedToBack());
      } else if (line.equals("resume")) {
        // Pausing and resuming lets the activity show its warning dialog again, which printDialog
        // then reports.
        controller.pause().resume();
        idle();
        printDialog();
      } else if (!line.isEmpty()) {
        tap(line);
      }
    }
  }

  void tap(String label) {
    AlertDialog d = dialog();
    // The positive button is checked before the negative, and the label must equal the button text
    // exactly.
    for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
      Button button = d == null ? null : d.getButton(which);
      if (button != null && label.equals(button.getText().toString())) {
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        button.performClick();
        idle();
        // The script is printed only when the click led to a new evaluation, seen as the last
        // evaluated string no longer being the same object.
        if (shadowOf(webView).getLastEvaluatedJavascript() != before) printJs();
        System.out.println("finishing: " + activity.isFinishing());
        return;
      }
    }
    System.out.println("no such event or button: " + label);
  }

  void printJs() {
    System.out.println("js: " + shadowOf(webView).getLastEvaluatedJavascript());
  }

  static String title(AlertDialog d) {
    return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  void printDialog() {
    AlertDialog d = dialog();
    if (d == null) return;
    TextView message = d.findViewById(android.R.id.message);
    // Assumes both a negative and a positive button exist; a dialog lacking one throws here.
    System.out.println("dialog: " + title(d) + "\n" + message.getText()
        + "\nbuttons: [" + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
        + "] [" + d.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
  }
}
