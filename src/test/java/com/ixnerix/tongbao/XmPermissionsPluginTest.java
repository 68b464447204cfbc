/*
 * Tests the XmPermissions plugin end to end through a launched MainActivity. call sends a bridge
 * message and returns the last script the WebView evaluated, which is taken as the plugin's reply;
 * answer completes a pending camera prompt. Because the reply is read as the latest evaluation, a
 * call still waiting on a prompt returns the previous reply object unchanged.
 */
package com.ixnerix.tongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Messages go to the started app's bridge as the web app posts them; replies are read as the WebView gets them. */
@RunWith(RobolectricTestRunner.class)
public class XmPermissionsPluginTest {
  MainActivity activity;
  WebView webView;

  @Before
  public void start() throws Exception {
    activity = Host.launch().get();
    webView = activity.getBridge().getWebView();
  }

  /**
   * callbackId 7 is fixed, so every reply carries the same id and tests tell replies apart by
   * their content.
   */
  String call(String method, String options) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"7\",\"pluginId\":\"XmPermissions\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
    Host.idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  void answer(int result) {
    // Fails unless the last prompt asked for the camera alone.
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
    // Granting in the shadow application first makes later permission checks agree with the result
    // being delivered; a denial leaves the permission ungranted.
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Delivers the result as the system would after its prompt, reusing the request's own code and
    // permission list.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    Host.idle();
  }

  @Test
  public void checkResolvesStates() {
    // Under this environment camera starts at prompt, storage at granted, and sig is empty.
    assertTrue(call("check", "{}").contains(
        "\"success\":true,\"data\":{\"camera\":\"prompt\",\"storage\":\"granted\",\"sdk\":35,\"sig\":\"\"}"));
  }

  @Test
  public void requestRejectsUnknownResolvesStorageAtOnceAndAsksForCamera() {
    // An unknown name is rejected with an error message that names it.
    assertTrue(call("request", "{\"name\":\"mic\"}").contains("\"success\":false,\"error\":{\"message\":\"未知的权限：mic\""));
    String storage = call("request", "{\"name\":\"storage\"}");
    assertTrue(storage.contains("\"success\":true"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // No name means camera; the call is answered once the system prompt is.
    assertSame(storage, call("request", "{}"));
    answer(PackageManager.PERMISSION_GRANTED);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"camera\":\"granted\""));
    // Already granted: resolved without a second prompt.
    PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
    assertTrue(call("request", "{\"name\":\"camera\"}").contains("\"camera\":\"granted\""));
    // The last request object is unchanged, which shows that no new prompt was made.
    assertSame(first, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void requestResolvesStatesWhenCameraDenied() {
    call("request", "{\"name\":\"camera\"}");
    answer(PackageManager.PERMISSION_DENIED);
    // A denial still resolves successfully, reporting the camera as denied rather than rejecting
    // the call.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"success\":true,\"data\":{\"camera\":\"denied\""));
  }

  @Test
  public void scanHandsPathsAndFileUrisToMediaScanner() {
    call("scan", "{\"path\":\"/sdcard/a.png\"}");
    // A file URI is turned into a path with its percent escapes decoded, so b%20c.png becomes b
    // c.png.
    call("scan", "{\"path\":\"file:///sdcard/b%20c.png\"}");
    // An empty path still resolves but scans nothing; a missing path likewise adds nothing, as the
    // saved set shows.
    assertTrue(call("scan", "{\"path\":\"\"}").contains("\"success\":true"));
    call("scan", "{}");
    // getSavedPaths is compared as a set, so the order of the scans does not matter.
    assertEquals(new HashSet<>(Arrays.asList("/sdcard/a.png", "/sdcard/b c.png")), ShadowMediaScannerConnection.getSavedPaths());
  }

  @Test
  public void openSettingsStartsAppDetailsInNewTask() {
    assertTrue(call("openSettings", "{}").contains("\"success\":true"));
    Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The package URI names this app's own package, so settings opens its details page.
    assertEquals(Uri.parse("package:com.ixnerix.tongbao"), intent.getData());
    // The flag is tested by mask, so other flags may be set alongside it.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
