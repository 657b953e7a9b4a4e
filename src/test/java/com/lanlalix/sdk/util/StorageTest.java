/*
 * Checks that the SDK's Storage keeps values across a restart of the process, and that global and
 * app values also come back after both preference files have been cleared, as after a reinstall,
 * by reading them from files on external storage. Storage is initialised with the same id in each
 * process, and external storage is mounted first so the files can be written.
 */
package com.lanlalix.sdk.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.lanlalix.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StorageTest extends AppTestCase {

    @Test
    public void dataOfOneRunIsReadInTheNextFromPreferencesOrElseFromTheExternalFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Storage.getInstance().init(game, 10001);
        Storage.getInstance().setGlobalData(Storage.KEY_SECURE_ACCOUNT_EMAIL, "ari@example.com", true);
        Storage.getInstance().setAppData(Storage.KEY_LANLALIX_ROLE_ID, "r7", false);
        // A shared value that was never set reads as "0".
        assertEquals("0", Storage.getInstance().getSharedData(game, Storage.KEY_POLICY_ACCEPT));
        Storage.getInstance().setSharedData(game, Storage.KEY_POLICY_ACCEPT, "1");

        // The same id must be passed again after each new process for the stored values to be
        // found.
        newProcess();
        Storage.getInstance().init(game, 10001);
        assertEquals("ari@example.com", Storage.getInstance().getGlobalData(Storage.KEY_SECURE_ACCOUNT_EMAIL));
        assertEquals("r7", Storage.getInstance().getAppData(Storage.KEY_LANLALIX_ROLE_ID));
        assertEquals("1", Storage.getInstance().getSharedData(game, Storage.KEY_POLICY_ACCEPT));

        // Reinstalled: the preferences are gone, the files on external storage stay.
        newProcess();
        // Only these two preference files are cleared; the shared value is not checked after this
        // point.
        game.getSharedPreferences("lanlalix_app", Context.MODE_PRIVATE).edit().clear().commit();
        game.getSharedPreferences("lanlalix_global", Context.MODE_PRIVATE).edit().clear().commit();
        Storage.getInstance().init(game, 10001);
        assertEquals("ari@example.com", Storage.getInstance().getGlobalData(Storage.KEY_SECURE_ACCOUNT_EMAIL));
        // Both values come back, though one was set with true and the other with false as the
        // third argument.
        assertEquals("r7", Storage.getInstance().getAppData(Storage.KEY_LANLALIX_ROLE_ID));
    }
}
