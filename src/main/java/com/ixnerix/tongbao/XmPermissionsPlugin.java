/*
 * A Capacitor plugin that reports camera and storage permission states to the web app and can
 * request either one. It also asks the media scanner to index a file and opens the app's system
 * settings page. Every permission response resolves with the object built by states(), which holds
 * camera, storage, the SDK level and the comma-joined signing certificate hashes.
 */
package com.ixnerix.tongbao;

import android.Manifest;
import android.os.Build;

import app.integrity.IntegrityCheck;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "XmPermissions",
  permissions = {
    @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera"),
    @Permission(strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage")
  }
)
public class XmPermissionsPlugin extends Plugin {

  private String stateOf(String alias) {
    PermissionState s = getPermissionState(alias);
    // A missing state is reported as prompt; otherwise the enum's string form is used.
    return s == null ? "prompt" : s.toString();
  }

  // Android 11+ needs no storage permission for this app's use.
  private boolean storageFree() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  private JSObject states() {
    JSObject data = new JSObject();
    data.put("camera", stateOf("camera"));
    // On API 30 and above, storage is always reported as granted whatever the alias state.
    data.put("storage", storageFree() ? "granted" : stateOf("storage"));
    data.put("sdk", Build.VERSION.SDK_INT);
    data.put("sig", IntegrityCheck.computeSignatureHash(getContext()));
    return data;
  }

  @PluginMethod
  public void check(PluginCall call) {
    call.resolve(states());
  }

  @PluginMethod
  public void request(PluginCall call) {
    // Defaults to camera when no name is given; any other name besides storage is rejected.
    String name = call.getString("name", "camera");
    if (!"camera".equals(name) && !"storage".equals(name)) {
      call.reject("未知的权限：" + name);
      return;
    }
    if ("storage".equals(name) && storageFree()) {
      call.resolve(states());
      return;
    }
    // An already granted permission resolves at once without a system prompt.
    if (getPermissionState(name) == PermissionState.GRANTED) {
      call.resolve(states());
      return;
    }
    // The outcome arrives in permissionDone, which resolves the same call with fresh states
    // whether or not the user granted it.
    requestPermissionForAlias(name, call, "permissionDone");
  }

  @PermissionCallback
  private void permissionDone(PluginCall call) {
    call.resolve(states());
  }

  @PluginMethod
  public void scan(PluginCall call) {
    String path = call.getString("path", "");
    // A missing or empty path is not an error; the call simply resolves.
    if (path == null || path.isEmpty()) { call.resolve(); return; }
    try {
      if (path.startsWith("file://")) path = android.net.Uri.parse(path).getPath();
      android.media.MediaScannerConnection.scanFile(getContext(), new String[] { path }, null, null);
    } catch (Exception ignored) {}
    call.resolve();
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      android.content.Intent intent = new android.content.Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          android.net.Uri.fromParts("package", getContext().getPackageName(), null));
      intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      // Any failure to launch the settings screen rejects the call with a message.
      call.reject("打不开系统设置");
    }
  }
}
