package com.welbenia.goodfeet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.welbenia.goodfeet.activities.HomeActivity;
import com.welbenia.goodfeet.fragments.AdminDialogFragment;
import com.welbenia.goodfeet.util.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An update_url in GetStaticContent offers an update; Update downloads the file with Ion,
 * checks it against the installed app and hands it to the installer. The stand-in serves a small
 * v1-signed package (stubs/data/partner-files/update.apk); Robolectric's package manager does not
 * parse archives, so each test describes what the device's would read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Before
    public void serveAnUpdate() throws Exception {
        StandIn.server().data().put("update_url", "files/update.apk");
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folder.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void noUpdate() throws Exception {
        StandIn.server().data().put("update_url", "");
    }

    @Test
    public void welcomeOffersTheUpdateAndHandsItToTheInstaller() throws Exception {
        HomeActivity activity = Session.start();
        AlertDialog offer = offer();
        describeDevice(activity, servedSigner());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent installer = installer(activity);

        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer reads the download, kept in the app's own folder, through the FileProvider.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(FileProvider.getUriForFile(activity, "com.welbenia.goodfeet.fileprovider", download()), installer.getData());
        assertArrayEquals(served(), java.nio.file.Files.readAllBytes(download().toPath()));
    }

    @Test
    public void updateOfferedAfterThePinDownloadsOnceTheDialogHasClosed() throws Exception {
        HomeActivity activity = Session.start();
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Session.enterPin(activity, Session.PIN);
        StandIn.idleUntil(() -> PreferenceManager.getInstance(activity).getFitterID() == 11);
        AlertDialog offer = offer();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG));
        describeDevice(activity, servedSigner());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent installer = installer(activity);

        assertEquals(FileProvider.getUriForFile(activity, "com.welbenia.goodfeet.fileprovider", download()), installer.getData());
        assertArrayEquals(served(), java.nio.file.Files.readAllBytes(download().toPath()));
    }

    @Test
    public void updateSignedByAnotherKeyIsNotInstalled() throws Exception {
        HomeActivity activity = Session.start();
        AlertDialog offer = offer();
        describeDevice(activity, new Signature(new byte[] {1, 2, 3, 4}));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download is refused and deleted; nothing is handed on.
        StandIn.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && !download().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The file the app downloads the update to. */
    private static File download() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "APK/temp.apk");
    }

    /** Waits for the update offer (the newest dialog, with msg_update) and returns it. */
    private static AlertDialog offer() {
        StandIn.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                return false;
            }
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null && dialog.getContext().getString(R.string.msg_update).equals(message.getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the app starts an activity and returns its intent. */
    private static Intent installer(HomeActivity activity) {
        StandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Describes the device: the installed app is signed by the partner's key, and the package
     * manager reads the downloaded archive as this app signed by the given key.
     */
    private static void describeDevice(HomeActivity activity, Signature archiveSigner) throws Exception {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {servedSigner()};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {archiveSigner};
        shadowOf(pm).setPackageArchiveInfo(download().getAbsolutePath(), archive);
        download().delete();
        // Forget what the start asked for (the storage permission request).
        shadowOf(activity).clearNextStartedActivities();
    }

    private static byte[] served() throws Exception {
        try (InputStream in = AppUpdateTest.class.getResourceAsStream("/partner-files/update.apk")) {
            return in.readAllBytes();
        }
    }

    /** The certificate that signed the served package (its JAR signature). */
    private static Signature servedSigner() throws Exception {
        File copy = File.createTempFile("update", ".apk");
        try {
            java.nio.file.Files.write(copy.toPath(), served());
            try (JarFile jar = new JarFile(copy, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    in.readAllBytes();
                }
                return new Signature(manifest.getCertificates()[0].getEncoded());
            }
        } finally {
            copy.delete();
        }
    }
}
