/*
 * Hosts the Capacitor web view, registers a native plugin, routes the back button through the page
 * and runs the integrity check off the main thread. A background thread calls
 * IntegrityCheck.verify, and only a confirmed mismatch (0) posts the warning dialog to the UI
 * thread. warningShown stays set, so each later resume shows the dialog again if it is not already
 * on screen.
 */
package com.ixnerix.tongbao;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import app.integrity.IntegrityCheck;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  public boolean warningShown = false;
  public androidx.appcompat.app.AlertDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate builds the bridge.
    registerPlugin(XmPermissionsPlugin.class);
    super.onCreate(savedInstanceState);

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() { dispatchBack(); }
    });

    // Hashing every asset can be slow, so it runs at the lowest priority away from the UI thread.
    Thread thread = new Thread(() -> verifyIntegrity(), "xm-check");
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  // Lets the web app handle back first; the task goes to the background if it doesn't.
  public final void dispatchBack() {
    Bridge bridge = getBridge();
    android.webkit.WebView wv = (bridge != null) ? bridge.getWebView() : null;
    if (wv == null) { moveTaskToBack(true); return; }

    // The page's window.__xmBack, if defined, decides; its return value is stringified so the
    // callback receives a consistent shape.
    wv.evaluateJavascript(
        "window.__xmBack ? String(window.__xmBack()) : 'false'",
        this::onBackResult);
  }

  public final void onBackResult(String result) {
    // evaluateJavascript hands back JSON, so a string result arrives quoted as "\"true\"";
    // anything else, including null, sends the task to the background.
    boolean consumed = "\"true\"".equals(result) || "true".equals(result);
    if (!consumed)
      moveTaskToBack(true);
  }

  public final void verifyIntegrity() {
    if (IntegrityCheck.verify(getApplicationContext()) == 0)
      runOnUiThread(() -> showModifiedWarning());
  }

  public final void exitApp(android.content.DialogInterface dialogInterface, int which) { finishAndRemoveTask(); }

  public final void backupFirst(android.content.DialogInterface dialogInterface, int which) { openBackupPage(); }

  public final void openBackupPage() {
    Bridge bridge = getBridge();
    android.webkit.WebView wv = (bridge != null) ? bridge.getWebView() : null;
    if (wv != null) {
      wv.evaluateJavascript("location.hash = '#/tools/backup'", null);
    }
  }

  public final void showModifiedWarning() {
    // Set before the lifecycle checks so onResume can retry when the dialog cannot be shown now.
    warningShown = true;
    if (isFinishing() || isDestroyed()) return;
    // Prevents stacking a second dialog on resume.
    if (dialog != null && dialog.isShowing()) return;
    boolean zh = "zh".equals(java.util.Locale.getDefault().getLanguage());
    // Non-cancelable, so the user must either close the app or jump to the backup page in the web
    // app.
    dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
        .setTitle(zh ? "安装包被改动过" : "This app has been modified")
        .setMessage(zh
            ? "这个星漫痛包不是官方原版，可能被别人改过、夹带了不安全的东西，会员功能已经关闭。\n\n"
              + "建议先导出一份备份，再卸载它，到官方渠道重新下载；装好后用备份把谷子和作品恢复回来。"
            : "This copy of StarCel Itabag isn't the official app. Someone may have changed it, "
              + "and it could contain something unsafe. Membership features are turned off.\n\n"
              + "Export a backup first, then uninstall it and download the app again from the "
              + "official site. After installing, restore your backup to get your goods and designs back.")
        .setCancelable(false)
        .setNegativeButton(zh ? "关闭" : "Close", this::exitApp)
        .setPositiveButton(zh ? "先导出备份" : "Back up first", this::backupFirst)
        .show();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (warningShown) showModifiedWarning();
  }
}
