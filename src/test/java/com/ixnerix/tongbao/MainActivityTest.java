/*
 * Tests MainActivity's startup, its modified-app warning dialog, its back handling and the
 * IntegrityCheck helpers under Robolectric. Each test resets IntegrityCheck.cached and then starts
 * through Host.launch, so every launch recomputes the check. Tests then inspect the shadow
 * WebView, the latest dialog, or static IntegrityCheck methods directly.
 */
package com.ixnerix.tongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.integrity.IntegrityCheck;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;

  @Before
  public void start() throws Exception {
    // verify returns cached when it holds a result (1 gives 1 below) and computes again after -2,
    // so this reset makes every launch compute afresh.
    IntegrityCheck.cached = -2;
    controller = Host.launch();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  @Test
  public void startRegistersPluginLoadsPageAndChecksIntegrity() {
    assertNotNull(activity.getBridge().getPlugin("XmPermissions"));
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    // This build's web assets are not the official ones.
    assertEquals(0, IntegrityCheck.cached);
  }

  @Test
  public void warningShowsUncancellableAgainOnResumeAndNeverStacked() {
    AlertDialog d = Host.dialog();
    assertEquals("This app has been modified", Host.title(d));
    assertFalse(shadowOf(d).isCancelable());
    // Showing the warning again while it is visible keeps the same dialog rather than stacking a
    // second one.
    activity.showModifiedWarning();
    assertSame(d, activity.dialog);
    d.dismiss();
    // After dismissal, pause and resume build a new warning dialog.
    controller.pause().resume();
    assertNotSame(d, Host.dialog());
  }

  @Test
  public void warningIsChineseUnderZhLocale() {
    Host.dialog().dismiss();
    // The default locale is set before showModifiedWarning because the text is picked when the
    // dialog is shown.
    Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
    activity.showModifiedWarning();
    assertEquals("安装包被改动过", Host.title(Host.dialog()));
    assertEquals("关闭", Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
  }

  @Test
  public void closeRemovesTask() {
    // The negative button finishes the activity.
    Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backUpFirstRoutesWebViewToBackup() {
    // The positive button routes the web app by setting location.hash and leaves the activity
    // running.
    Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals("location.hash = '#/tools/backup'", shadowOf(webView).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backAsksWebAppAndOnlyTrueKeepsTheApp() {
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("window.__xmBack ? String(window.__xmBack()) : 'false'", shadowOf(webView).getLastEvaluatedJavascript());
    // The WebView hands back a JSON-encoded value; onBackResult is also called directly with both
    // unquoted and quoted forms, and only true keeps the task in front.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
    activity.onBackResult("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackResult("\"false\"");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  static String sha256(byte[] data) throws Exception {
    // Uses IntegrityCheck.toHex so the expected text shares its hex format.
    return IntegrityCheck.toHex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  @Test
  public void verifyFailsOnForeignCertificateCachesAndHashesEachCertificate() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
    info.signingInfo = new SigningInfo();
    // Signature parses its string as hex, so 0a0b and 0c are the bytes {10, 11} and {12}; each
    // certificate is hashed alone and the hashes are joined with a comma in signer order.
    shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature("0a0b"), new Signature("0c") });
    assertEquals(sha256(new byte[] { 10, 11 }) + "," + sha256(new byte[] { 12 }),
        IntegrityCheck.computeSignatureHash(ctx));
    // Foreign certificates make verify give 0 once it recomputes; with cached set to 1 it returns
    // 1 unchanged, showing the cache is read first.
    IntegrityCheck.cached = -2;
    assertEquals(0, IntegrityCheck.verify(ctx));
    IntegrityCheck.cached = 1;
    assertEquals(1, IntegrityCheck.verify(ctx));
  }

  @Test
  public void assetsHashCoversOnlyWebFilesUnderPublic() throws Exception {
    List<String> paths = new ArrayList<>();
    // Paths accumulate in call order. The empty root yields index.html, and only files ending in
    // js, css or html, matched case-insensitively, are kept, so png and json are left out.
    for (String p : new String[] { "", "a/b.JS", "c.css", "d.html", "e.png", "f.json" })
      IntegrityCheck.collectAssetPaths(activity.getAssets(), p, paths);
    assertEquals(Arrays.asList("index.html", "a/b.JS", "c.css", "d.html"), paths);
  }

  @Test
  public void matchesAnySkipsEmptyEntriesAndIgnoresCase() {
    // Both arguments are comma-separated lists; empty entries never match, so two empty lists give
    // false, and entries compare ignoring case.
    assertFalse(IntegrityCheck.matchesAny("", ""));
    assertFalse(IntegrityCheck.matchesAny(",x", "y,z"));
    assertTrue(IntegrityCheck.matchesAny(",AB", "cd,ab"));
  }
}
