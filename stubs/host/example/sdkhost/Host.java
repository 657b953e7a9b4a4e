package example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start and the tests: what Android, Google Play and
 * the user do around the app (launching the activity it starts, binding Google Play's billing
 * service, answering a permission request, passing the buy screen's result back).
 */
public final class Host {
    private static ShadowActivity.IntentSenderRequest lastBuyRequest;

    private Host() {
    }

    /**
     * Grants the install-time permissions and creates the content providers that the manifest
     * declares, as Android does when the app's process starts (the served SDKs initialise
     * themselves in theirs).
     */
    public static void startProcess() throws PackageManager.NameNotFoundException, ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions are granted when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /**
     * Lets the main looper run, its clock going on with the real one, until the condition holds.
     * Meanwhile the app's background threads and the backend answer.
     */
    public static void runUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches the activity that the app started last, as Android would.
     */
    public static <T extends Activity> ActivityController<T> launchNext(Class<T> type) {
        runUntil("the app to start " + type.getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the app started " + intent + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Makes Google Play's billing service bindable, as on a device with Google Play.
     */
    public static void installGooglePlayBilling() {
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage("com.android.vending");
        IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
    }

    /**
     * The user answers the activity's last permission request: all granted, or all denied.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Waits for the activity to start the given screen for result; other starts are passed over.
     */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        runUntil(screen.getSimpleName(), () -> {
            for (ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
                 r != null && found[0] == null; r = shadowOf(activity).getNextStartedActivityForResult()) {
                if (r.intent.getComponent() != null && screen.getName().equals(r.intent.getComponent().getClassName())) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Opens the sign-in screen that the activity started for result, where the user types the
     * e-mail address and signs in, and hands the screen's result back to the activity.
     */
    public static void answerSignInScreen(Activity activity, String email) {
        ShadowActivity.IntentForResult request = nextStartedForResult(activity, SignInActivity.class);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) shadowOf(screen).getContentView();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) {
                ((EditText) form.getChildAt(i)).setText(email);
            } else if (form.getChildAt(i) instanceof Button) {
                form.getChildAt(i).performClick();
            }
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /**
     * Google's sign-in screen, which the activity started for result: the user picks the Google
     * account of this address. As Play services do, the account is kept as the last signed in.
     */
    public static void answerGoogleSignIn(Activity activity, String email) throws JSONException {
        ShadowActivity.IntentForResult request = nextStartedForResult(activity, SignInHubActivity.class);
        JSONObject json = new JSONObject()
                .put("id", "g" + Math.abs(email.hashCode()))
                .put("tokenId", "google-id-token-for-" + email)
                .put("email", email)
                .put("displayName", email.substring(0, email.indexOf('@')))
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", "o" + Math.abs(email.hashCode()))
                .put("grantedScopes", new JSONArray().put("profile").put("email"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
        // zzp is Play services' holder of the last signed-in account (GoogleSignIn.getLastSignedInAccount).
        zzp.zzd(activity).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Opens the buy screen that the activity started through an intent sender; the screen pays
     * or cancels at once.
     */
    public static BuyActivity openBuyScreen(Activity activity) {
        runUntil("the buy screen", () -> shadowOf(activity).getLastIntentSenderRequest() != null
                && shadowOf(activity).getLastIntentSenderRequest() != lastBuyRequest);
        lastBuyRequest = shadowOf(activity).getLastIntentSenderRequest();
        lastBuyRequest.send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
    }

    /**
     * Opens the buy screen and hands its result back to the activity.
     */
    public static void answerBuyScreen(Activity activity) {
        BuyActivity screen = openBuyScreen(activity);
        shadowOf(activity).callOnActivityResult(lastBuyRequest.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }
}
