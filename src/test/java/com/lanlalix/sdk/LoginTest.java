/*
 * Drives the SDK's login from the game's side and checks what the callback receives against the
 * test backend's records. Each test initialises the SDK, registers a LoginResult as the login
 * callback, calls login and waits with Host.runUntil for a user or an error. A newProcess between
 * two logins stands for an app restart, so the second login must find the device id and account
 * kept in Storage. Error codes are checked as bare numbers: 9 for a login started while one runs,
 * and 7 when the backend is stopped.
 */
package com.lanlalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlalix.AppTestCase;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.util.Storage;

import example.sdkhost.Host;
import example.sdkhost.SdkBackend;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    @Test
    public void anonymousLoginGetsTheDevicesAccountAndKeepsItNextTime() throws Exception {
        assertNull(LanlalixGame.getInstance().getUserData());
        LoginResult first = initAndLogin();
        String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        // The backend attached the account to the device id stored at init, so looking the id up
        // in accountOfDevice gives the account this login must report.
        SdkBackend.Account account = backend.accounts.get(backend.accountOfDevice.get(deviceId));
        LoginUserData user = first.user;
        assertEquals(String.valueOf(account.aid), user.aid);
        assertEquals(String.valueOf(account.uid), user.uid);
        assertEquals(account.token, user.token);
        assertEquals("anonymous", user.accountType);
        assertTrue(user.isNew);
        assertEquals(deviceId, user.deviceId);
        assertEquals("127.0.0.1", user.ip);
        assertEquals(9001, user.port);
        // userInfoJson is compared as an exact string, so field order and spacing matter: for uid
        // 42 it must read [{"uid":42,"serverId":1}].
        assertEquals("[{\"uid\":" + account.uid + ",\"serverId\":1}]", user.userInfoJson);
        LoginUserData data = LanlalixGame.getInstance().getUserData();
        assertEquals(user.aid, data.aid);
        assertEquals(user.token, data.token);

        // After the restart, the same stored device id must lead to the same account, so aid and
        // token match and isNew turns false.
        newProcess();
        LoginResult second = initAndLogin();
        assertEquals(user.aid, second.user.aid);
        assertFalse(second.user.isNew);
        assertEquals(account.token, second.user.token);
    }

    @Test
    public void aLoginWhileOneRunsIsError9() {
        initSdk(game);
        final LoginResult result = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(result);
        LanlalixGame.getInstance().login();
        // This call comes before the first login can finish, and it is refused at once with 9,
        // with no waiting.
        LanlalixGame.getInstance().login();
        assertEquals(9, (int) result.errors.get(0));
        // Waiting for the first login keeps it from running on into the next test.
        Host.runUntil("the first login", () -> result.user != null);
    }

    @Test
    public void anUnreachableBackendIsError7() throws Exception {
        initSdk(game);
        backend.stop();
        final LoginResult result = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(result);
        LanlalixGame.getInstance().login();
        Host.runUntil("the login", () -> !result.errors.isEmpty());
        assertEquals(7, (int) result.errors.get(0));
        assertFalse(Account.getInstance().isLogin());
        // The backend is started again so the tests after this one get a live one.
        backend = SdkBackend.start();
    }

    @Test
    public void aStoredFirebaseAccountSignsInAgainThroughTheSignInScreen() {
        initSdk(game);
        // What a bind left on this device.
        Storage.getInstance().setAppData("lanlalix_account_type", "firebase", true);
        final LoginResult result = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(result);
        LanlalixGame.getInstance().login();
        Host.answerSignInScreen(game, "mira@example.com");
        Host.runUntil("the login", () -> result.user != null || !result.errors.isEmpty());
        assertEquals("firebase", result.user.accountType);
        assertEquals("mira@example.com", result.user.displayName);
        // The backend records the account under the Firebase user's uid, so that uid must lead to
        // the aid the login reported.
        Long aid = backend.accountOfIdentity.get(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertNotNull(aid);
        assertEquals(String.valueOf(aid), result.user.aid);
    }
}
