/*
 * Drives installApk on the update channel with APKs from target/apks and checks what follows. A
 * valid newer update starts an installer intent whose content URI serves the same bytes. The
 * install-package action is used when only a resolver for it exists. Bad arguments and bad
 * archives are refused with their error codes and messages. install copies an APK into the cache
 * folder and sends its path. The ApkShadows let the framework parse those archives and read their
 * signers.
 */
package com.selredex.meatsoft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BinaryMessenger messenger;

    @Before
    public void startApp() {
        // FileProvider caches the roots of the first test's data folder; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Each test builds a fresh MainActivity and talks to its engine's messenger.
        this.messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Copies one of the build's APKs where the Dart side downloads it, and asks to install it. */
    private Object install(String apk) throws Exception {
        // Only archives present in target/apks are copied. missing.apk has no built file and so
        // reaches the not-found error. page.apk has no built file either, but the test writes it
        // into the cache first.
        File built = new File("target/apks", apk);
        File download = new File(this.app.getCacheDir(), apk);
        if (built.isFile()) {
            Files.copy(built.toPath(), download.toPath());
        }
        Map<String, Object> arguments = new HashMap<>();
        // An empty name sends an empty path rather than the cache folder's own path, so the
        // path-required check is what answers.
        arguments.put("path", apk.isEmpty() ? "" : download.getPath());
        return Replies.call(this.messenger, "app.channel.method/appupdate", "installApk", arguments);
    }

    private static String sha256(Signature signature) throws Exception {
        // Formats the digest as 64 hex digits. The zero padding keeps leading zero bytes that
        // BigInteger would drop, and the mismatch message shows the first 16 digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    }

    @Test
    public void aNewerUpdateOpensTheInstallerOnTheFileProvidersUri() throws Exception {
        // The reply is true, and the activity started is the ACTION_VIEW intent checked below.
        assertEquals(true, install("update.apk"));
        Intent installer = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("com.selredex.meatsoft.ota_update_provider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The flags must be exactly NEW_TASK plus GRANT_READ_URI_PERMISSION: a new task because
        // the start comes from the application context, and the read grant so the installer can
        // open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
        assertTrue(installer.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false));
        // Reading back through the content resolver shows the URI maps to the copied file; its
        // bytes must equal the built update.
        byte[] served = this.app.getContentResolver().openInputStream(installer.getData()).readAllBytes();
        assertArrayEquals(Files.readAllBytes(new File("target/apks/update.apk").toPath()), served);
    }

    @Test
    public void withNoViewerTheInstallPackageActionIsStarted() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves fails. ACTION_VIEW
        // then has no handler, and only the ACTION_INSTALL_PACKAGE resolver registered below for
        // the cache URI can be started.
        shadowOf(this.app).checkActivities(true);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSTALL_PACKAGE,
                Uri.parse("content://com.selredex.meatsoft.ota_update_provider/cache/update.apk")), installer);
        assertEquals(true, install("update.apk"));
        Intent started = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
    }

    @Test
    public void badRequestsAndArchivesAreRefusedWithTheirCodes() throws Exception {
        // download is answered as not implemented on this channel.
        assertEquals("not implemented", Replies.call(this.messenger, "app.channel.method/appupdate", "download", null));
        assertEquals("error ARG_ERROR path is required", Replies.call(this.messenger, "app.channel.method/appupdate", "installApk", null));
        assertEquals("error ARG_ERROR path is required", install(""));
        assertTrue(((String) install("missing.apk")).startsWith("error FILE_NOT_FOUND APK not found at "));
        Files.writeString(new File(this.app.getCacheDir(), "page.apk").toPath(), "<html>");
        // A six-byte file that is not an archive is refused as APK_INVALID, with its size in the
        // message.
        assertTrue(((String) install("page.apk")).startsWith("error APK_INVALID The downloaded update is not a valid APK (6 bytes)."));
        assertTrue(((String) install("foreign.apk")).startsWith("error APK_WRONG_PACKAGE The update is for com.example.other, not com.selredex.meatsoft."));
        // same.apk has versionCode 41, equal to the installed app's, and equal counts as not
        // newer.
        assertTrue(((String) install("same.apk")).startsWith("error APK_DOWNGRADE The update (v41, versionCode 41) is not newer than the installed app (4.1, versionCode 41)"));
    }

    @Test
    public void anUpdateSignedWithAnotherKeyIsRefused() throws Exception {
        PackageManager pm = this.app.getPackageManager();
        // Both signers are read from the built archives through ParsedSigningInfo: the release key
        // from update.apk, the other from rekeyed.apk.
        Signature release = pm.getPackageArchiveInfo("target/apks/update.apk", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()[0];
        Signature other = pm.getPackageArchiveInfo("target/apks/rekeyed.apk", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()[0];
        // The installed app is signed with the release key, as the updates are.
        SigningInfo installed = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed)).setSignatures(new Signature[] {release});
        // Putting this SigningInfo on the installed package makes the comparison use the release
        // key. update.apk, signed the same way, is still accepted afterwards.
        shadowOf(pm).getInternalMutablePackageInfo("com.selredex.meatsoft").signingInfo = installed;
        // The message shows the first 16 hex digits of each signer's SHA-256, each followed by an
        // ellipsis.
        assertEquals("error APK_SIGNATURE_MISMATCH The update is signed with a different key than the installed app (installed "
                + sha256(release).substring(0, 16) + "\u2026, update " + sha256(other).substring(0, 16)
                + "\u2026). Android cannot update it in place: uninstall MeatSoft and install the new APK once.", install("rekeyed.apk"));
        assertEquals(true, install("update.apk"));
    }

    @Test
    public void nativeLibrariesMustShareAnAbiWithTheDevice() throws Exception {
        // With the device claiming only the two ARM ABIs, an update built for x86_64 alone is
        // refused, and the message lists both supported ABIs. fat.apk is accepted under the same
        // list.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a", "armeabi-v7a"});
        assertEquals("error APK_NO_MATCHING_ABI The update was built for x86_64, but this device supports arm64-v8a, armeabi-v7a.", install("x86.apk"));
        assertEquals(true, install("fat.apk"));
    }
}
