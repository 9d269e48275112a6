/*
 * Drives the three audio screens' context-menu flow that makes a row the ringtone, notification or
 * alarm sound. Each test first sets the host's answers: the write-settings app op, the storage
 * permission, the storage state and the phone type; it then picks a menu item, presses dialog
 * buttons, feeds back the settings result and permission answer, and runs started services.
 * Success is read from RingtoneManager's default URI, refusals from the latest toast.
 */
package com.dalsanix.dj.remix;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row becomes the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A fresh saved list lets the podcast screen load without reaching a server.
        Fixtures.savePodcastPlaylist(host.app, System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone, so ringtones are allowed; refusals switches to no phone.
        shadowOf((TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /** The user's answer on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        android.app.AppOpsManager ops = (android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a refusal; the uid and package are this app's.
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Acts as a context-menu pick: the group selects the kind of sound (1 ringtone, 2
     * notification, 3 alarm here) and the item id is the row position.
     */
    private static void choose(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.idle();
    }

    /**
     * Clicks a button on the newest dialog and runs the handlers it posts.
     */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private AppCompatActivity open(Class<? extends AppCompatActivity> type) {
        AppCompatActivity screen = Host.launch(type);
        host.deliver();
        return screen;
    }

    @Test
    public void aTrackBecomesTheDefaultSoundAfterTheAccessIsGiven() {
        // Each row: screen, menu group, row position, the RingtoneManager type that should end up
        // set, then the track file and its public directory.
        Object[][] cases = {
                {Audio566632.class, 1, 0, RingtoneManager.TYPE_RINGTONE, "warmup_tone.ogg", Environment.DIRECTORY_RINGTONES},
                {Audio588399.class, 2, 1, RingtoneManager.TYPE_NOTIFICATION, "jingle_tone.ogg", Environment.DIRECTORY_NOTIFICATIONS},
                {Audio605071.class, 3, 2, RingtoneManager.TYPE_ALARM, "podcast_intro.ogg", Environment.DIRECTORY_ALARMS},
        };
        for (Object[] c : cases) {
            // Both accesses start refused in each case, so every screen goes through the whole
            // grant flow.
            canWrite(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = open((Class<? extends AppCompatActivity>) c[0]);
            int group = (Integer) c[1];
            choose(screen, group, (Integer) c[2]);

            // The positive button of the write-settings explanation opens the system screen for
            // that access.
            press(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            canWrite(true);
            // The access is granted before the result arrives, as the system screen would leave
            // it.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            Host.idle();

            // Next the screen asks for the storage permission.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The menu group is passed back as the request code.
            screen.onRequestPermissionsResult(group, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            host.deliver();

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, (Integer) c[3]);
            assertNotNull(uri);
            // Success means the default for the type points into external MediaStore audio.
            assertTrue(uri.toString().startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
    }

    @Test
    public void theRationaleIsShownAndADenialOrCancelClearsTheRequest() {
        canWrite(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity screen = open(Audio566632.class);
        // With a rationale due, the first dialog shows the storage explanation text.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(screen, 2, 0);
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // A denied storage answer must leave the notification sound unset.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.deliver();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Drains the activities started so far, so the later check sees only new ones.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the permission request above
        }
        canWrite(false);
        // Alarm with write-settings refused brings up the explanation dialog, which is cancelled
        // instead of answered.
        choose(screen, 3, 0);
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        canWrite(true);
        ((Audio566632) screen).onActivityResult(50, Activity.RESULT_OK, null);
        // A settings result after the cancel starts nothing, neither activity nor service.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusals() {
        // All access granted, so each refusal below comes from the screen's own checks.
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity radio = open(Audio588399.class);
        // Row 2 on this screen is a live stream, which cannot become a sound.
        choose(radio, 2, 2);
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // No phone radio, so a ringtone is refused.
        choose(radio, 1, 0);
        assertEquals(radio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage refuses the alarm sound.
        choose(radio, 3, 0);
        assertEquals(radio.getString(R.string.unable_to_set_no_external_storage, radio.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(RingtoneManager.getActualDefaultRingtoneUri(radio, RingtoneManager.TYPE_ALARM) != null);
    }
}
