/*
 * Decides whether the installed package still matches two expected fingerprints. The first is the
 * SHA-256 hashes of its signing certificates. The second is one combined SHA-256 over the web
 * asset files under public/. verify compares each fingerprint with a string from XorStrings, stops
 * at the first real mismatch, and stores the outcome in the shared cached field so later calls
 * return at once. When a read fails, the helpers return an empty string or null, and verify treats
 * that as a check that could not run rather than as a mismatch.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class IntegrityCheck {
  // -2: not checked yet, 0: mismatch, 1: passed, -1: nothing could be checked.
  public static volatile int cached = -2;

  /**
   * Returns true when any non-empty comma-separated entry of actual equals any entry of expected,
   * ignoring case; e.g. actual "ab,cd" and expected "CD" match through "cd".
   */
  public static boolean matchesAny(String actual, String expected) {
    for (String v : actual.split(",")) {
      if (v.isEmpty()) continue;
      for (String e : expected.split(",")) {
        if (v.equalsIgnoreCase(e)) return true;
      }
    }
    return false;
  }

  public static String toHex(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 2);
    // Masking maps the signed byte into 0..255, so -1 prints as ff, and %02x pads, so 10 prints as
    // 0a; the output is always twice the input length.
    for (byte b : data) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
    return sb.toString();
  }

  public static String computeSignatureHash(Context ctx) {
    try {
      PackageManager pm = ctx.getPackageManager();
      String pkg = ctx.getPackageName();
      Signature[] sigs;
      // SigningInfo exists from API 28. With several signers the current signers are hashed;
      // otherwise the whole rotation history is hashed, so a rotated-away certificate also appears
      // in the list.
      if (Build.VERSION.SDK_INT >= 28) {
        SigningInfo si = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        if (si == null) return "";
        sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
      } else {
        sigs = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
      }
      if (sigs == null) return "";
      StringBuilder sb = new StringBuilder();
      for (Signature s : sigs) {
        if (s == null) continue;
        if (sb.length() > 0) sb.append(',');
        // Produces one hex digest per certificate, joined by commas in platform order, which is
        // the shape matchesAny splits.
        sb.append(toHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
      }
      return sb.toString();
    } catch (Exception ex) {
      return "";
    }
  }

  public static int verify(Context ctx) {
    int c = cached;
    // Only the first call does the work; a stored 0, 1 or -1 is returned unchanged.
    if (c != -2) return c;
    boolean sigOk = false;
    String expectSig = XorStrings.decodeFirst();
    // An empty expectation or an empty actual hash skips the signature test; only a real mismatch
    // stores 0.
    if (!expectSig.isEmpty()) {
      String actual = computeSignatureHash(ctx);
      if (!actual.isEmpty()) {
        if (!matchesAny(actual, expectSig)) {
          cached = 0;
          return 0;
        }
        sigOk = true;
      }
    }
    String expectHash = XorStrings.decodeSecond();
    String actual2;
    // The assets are hashed only when an expected hash exists, and a null result falls to the else
    // branch just as an empty expectation does.
    if (!expectHash.isEmpty() && (actual2 = computeAssetsHash(ctx.getAssets())) != null) {
      if (!actual2.equalsIgnoreCase(expectHash)) {
        cached = 0;
        return 0;
      }
    } else if (!sigOk) {
      return cached = -1;
    }
    return cached = 1;
  }

  public static void collectAssetPaths(AssetManager am, String path, List<String> out) throws IOException {
    // Collected paths stay relative to public/, e.g. "js/app.js", while listing uses the prefixed
    // form.
    String assetsPath = path.isEmpty() ? "public" : "public/" + path;
    String[] entries = am.list(assetsPath);
    // list returns nothing for a file, so a leaf is kept only when it ends in .js, .css or .html,
    // compared case-insensitively.
    if (entries == null || entries.length == 0) {
      String lower = path.toLowerCase(Locale.ROOT);
      if (!path.isEmpty() && (lower.endsWith(".js") || lower.endsWith(".css") || lower.endsWith(".html"))) {
        out.add(path);
      }
      return;
    }
    for (String name : entries) {
      collectAssetPaths(am, path.isEmpty() ? name : path + "/" + name, out);
    }
  }

  public static String computeAssetsHash(AssetManager am) {
    try {
      List<String> assets = new ArrayList<>();
      collectAssetPaths(am, "", assets);
      if (assets.isEmpty()) return null;
      // Sorting makes the combined hash independent of listing order.
      Collections.sort(assets);
      MessageDigest combined = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[65536];
      for (String asset : assets) {
        MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = am.open("public/" + asset)) {
          int n;
          while ((n = is.read(buf)) > 0) fileDigest.update(buf, 0, n);
        }
        // Each file feeds in its path, a zero separator byte and its own digest, so moving or
        // renaming a file changes the result as well as editing it.
        combined.update(asset.getBytes(StandardCharsets.UTF_8));
        combined.update((byte) 0);
        combined.update(fileDigest.digest());
      }
      return toHex(combined.digest());
    } catch (Exception ex) {
      // Any unreadable asset makes the whole result null rather than a partial hash.
      return null;
    }
  }
}
