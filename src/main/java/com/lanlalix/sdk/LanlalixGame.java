/*
 * Singleton entry point a game calls to start the SDK and then to log in, pay and forward activity
 * results. Initialization runs as a chain: sdkInitialize checks the network and marks the run as
 * in progress, then moves to the UI thread, shows a loading dialog and sets up logging and
 * networking. checkPolicy then either continues or asks the game through onRequestPolicy, whose
 * answer comes back through responsePolicy; permissions are requested next and, granted or denied,
 * initAfterRequestPermissions starts the other modules. onInitFinish ends the chain by setting
 * m_isInit, which gates login, pay, setLoginCallback, onActivityResult and exitGameHook. The
 * context is held weakly and cast to Activity whenever work must move to the UI thread.
 */
package com.lanlalix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.i.IExitListener;
import com.lanlalix.sdk.i.ILogHookListener;
import com.lanlalix.sdk.i.ILoginListener;
import com.lanlalix.sdk.i.IPayListener;
import com.lanlalix.sdk.i.ISdkInitListener;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.GooglePlayLink;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.module.logout.Logout;
import com.lanlalix.sdk.module.usercenter.ProfileActivity;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.LogUtil;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

public class LanlalixGame {
    /**
     * Created lazily by getInstance; that method is already synchronized, so the inner double
     * check only repeats the same guard.
     */
    private static LanlalixGame m_instance = null;

    private boolean m_isDebug = false;

    /**
     * Listener from the most recent sdkInitialize call; checkPolicy and onInitFinish report to it,
     * so a later call changes who receives the outcome.
     */
    private ISdkInitListener m_initCBFunc = null;

    private int m_appID = 0;
    /**
     * "null" is a literal string default, and it stays that way when the manifest has no
     * LanlalixChannel entry.
     */
    private String m_channel = "null";

    /**
     * True only after onInitFinish(true); until then login, pay, setLoginCallback,
     * onActivityResult and exitGameHook do nothing or return early.
     */
    private boolean m_isInit = false;
    /**
     * True from the moment the network check passes until onInitFinish runs, so a second
     * sdkInitialize call meanwhile does not start another run.
     */
    private boolean m_isIniting = false;
    /**
     * Requested together by initPermissions; initialization continues whether each one is granted
     * or denied.
     */
    private String[] m_permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private ILoginListener m_LoginCallback = null;
    /**
     * 0 means no override, and getLogo then falls back to the bundled drawable.
     */
    private int mResLogoId = 0;

    private SpotsDialog mInitDialog = null;

    /**
     * Held weakly so the SDK does not keep the game's Activity alive; getContext returns null once
     * the referent is collected.
     */
    private WeakReference<Context> mWeakReferenceContext;

    private ILogHookListener mLogHookListener;

    public static synchronized LanlalixGame getInstance() {
        if (m_instance == null) {
            synchronized (LanlalixGame.class) {
                if (m_instance == null) {
                    m_instance = new LanlalixGame();
                }
            }
        }
        return m_instance;
    }

    private LanlalixGame() {

    }

    public int getAppId() {
        return m_appID;
    }

    public String getChannel() {
        return m_channel;
    }

    public Context getContext() {
        // Usable only after sdkInitialize has stored a context.
        return mWeakReferenceContext.get();
    }


    public boolean isDebug() {
        return m_isDebug;
    }

    public void sdkInitialize(Context context, ISdkInitListener cb) {
        sdkInitialize(context, cb, false);
    }

    /**
     * Reads LanlalixAppId and LanlalixChannel from the application's manifest meta-data. It
     * reports error 1 if the package is not found and error 2 if the app id is missing or 0. A
     * missing meta-data bundle raises the NullPointerException, which also reports 2.
     */
    public void sdkInitialize(Context context, ISdkInitListener cb, boolean isDebug) {

        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            int appId = appInfo.metaData.getInt("LanlalixAppId", 0);
            String channel = appInfo.metaData.getString("LanlalixChannel", "null");

            if (appId == 0) {
                cb.onError(2);
                return;
            }

            // Continues with the values read here; for example, LanlalixAppId 1001 with no channel
            // entry initializes with appId 1001 and channel "null".
            sdkInitialize(context, cb, isDebug, appId, channel);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            cb.onError(1);
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            cb.onError(2);
            return;
        }
    }

    public void sdkInitialize(Context context, ISdkInitListener cb, boolean isDebug, int appId, String channelName) {
        // A repeat call after success only refreshes the context and listener and reports success
        // at once, without redoing any setup.
        if (m_isInit) {
            mWeakReferenceContext = new WeakReference<>(context);
            m_initCBFunc = cb;
            Logger.i("lanlalix sdk already init!! Do not support repeat initialization!!");
            cb.onSuccess();
            return;
        }
        // Stored before the m_isIniting check, so a call made while a run is in progress replaces
        // the app id, channel, debug flag and the listener that will get the result, even though
        // it starts no new work.
        m_initCBFunc = cb;
        m_appID = appId;
        m_channel = channelName;

        m_isDebug = isDebug;

        if (m_isIniting) {
            return;
        }

        mWeakReferenceContext = new WeakReference<>(context);

        // Error 3 is reported before m_isIniting is set, so the game can call again once the
        // network is back.
        if (!DeviceUtil.isNetworkAvailable(context)) {
            cb.onError(3);
            return;
        }

        m_isIniting = true;

        // The dialog and later steps must run on the UI thread; off it, the stored context is cast
        // to Activity to post the work there.
        if (!isMainThread()) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdkInitializeInMainThread();
                }
            });
        } else {
            sdkInitializeInMainThread();
        }
    }

    /**
     * Logging, host, Volley and IP setup run before checkPolicy, which reads Storage and may hand
     * control to the game.
     */
    private void sdkInitializeInMainThread() {

        Context mContext = getContext();
        // Kept in a field so checkPolicy can hide it while the game shows its policy screen, the
        // permission callbacks can show it again, and onInitFinish can dismiss it.
        mInitDialog = new SpotsDialog(mContext);
        mInitDialog.show();

        LogUtil.init(m_isDebug);
        Logger.d("sdk init begin appid %d channel %s", m_appID, m_channel);
        HostUtil.init(m_appID);
        VolleyUtil.getInstance().init(mContext);
        DeviceUtil.initIp();

        //如果用户同意了policy，就接着初始化。 否则,请求policy.
        checkPolicy();
    }


    /**
     * Reached from both permission outcomes on the UI thread; Storage is set up here with the app
     * id before Init.init starts the remaining modules.
     */
    private void initAfterRequestPermissions() {
        DeviceUtil.init(getContext());
        Storage.getInstance().init(getContext(), m_appID);

        //其它模块初始化
        Init.init();
    }


    private void initAfterAskPolicy() {
        initPermissions(getContext());
    }

    /**
     * Only the exact stored value "1", as written by responsePolicy, counts as accepted. Otherwise
     * the loading dialog is hidden and initialization waits, with m_isIniting still true, until
     * the game answers through responsePolicy.
     */
    private void checkPolicy() {

        // Disk logging is set up before the branch, so it runs whether or not the policy was
        // accepted.
        LogUtil.init_disklog(m_isDebug);

        if (Storage.getInstance().getSharedData(getContext(), "policy_accept").equals("1")) {
            Logger.d("Accepted Policy.");
            initAfterAskPolicy();
        } else {
            if (mInitDialog != null && mInitDialog.isShowing()) {
                mInitDialog.hide();
            }
            Logger.d("Ask Policy.");
            m_initCBFunc.onRequestPolicy();
        }
    }


    /**
     * The game must forward its Activity's permission results here; the grant library fires the
     * callbacks registered in initPermissions only when notified this way.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignored until initialization has succeeded; after that, each result goes to Firebase
        // login, the Play link and billing in turn, whatever the request code, and each handler
        // tells its own requests apart.
        if (!m_isInit) {
            return;
        }
        FirebaseLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        GooglePlayLink.getInstance().onActivityResult(requestCode, resultCode, data);
        Pay.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void initPermissions(final Context context) {
        // The context must be an Activity for this cast. onGranted and onDenied take the same
        // path: they show the dialog again, since checkPolicy may have hidden it, and move to the
        // UI thread if the callback arrives on another thread.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, m_permissions, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                if (isMainThread()) {
                    if (mInitDialog != null) {
                        mInitDialog.show();
                    }
                    Logger.d("initPermissions onGranted");
                    initAfterRequestPermissions();
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mInitDialog != null) {
                                mInitDialog.show();
                            }
                            Logger.d("initPermissions onGranted");
                            initAfterRequestPermissions();
                        }
                    });
                }
            }

            @Override
            public void onDenied(final String permission) {
                if (isMainThread()) {
                    Logger.d("initPermissions onDenied %s", permission);
                    if (mInitDialog != null) {
                        mInitDialog.show();
                    }
                    initAfterRequestPermissions();
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d("initPermissions onDenied %s", permission);
                            if (mInitDialog != null) {
                                mInitDialog.show();
                            }
                            initAfterRequestPermissions();
                        }
                    });
                }
            }
        });
    }

    //回调sdk初始化完成。
    protected void onInitFinish(boolean isSuccess) {
        // Cleared first, so after a failure (error 4) the game can start a fresh run by calling
        // sdkInitialize again.
        m_isIniting = false;

        if (mInitDialog != null) {
            // The field is cleared only when the dialog is still showing; a hidden dialog stays
            // referenced.
            if (mInitDialog.isShowing()) {
                mInitDialog.dismiss();
                mInitDialog = null;
            }
        }

        if (isSuccess) {
            // Set before onSuccess so the listener can call login or setLoginCallback from inside
            // the callback.
            m_isInit = true;
            m_initCBFunc.onSuccess();
        } else {
            m_initCBFunc.onError(4);
        }
    }

    public void setLoginCallback(ILoginListener cb) {
        // Calls made before a successful initialization are dropped without notice, so the login
        // listener has to be set from onSuccess or later.
        if (m_isInit) {
            m_LoginCallback = cb;
            Account.getInstance().setCallback(m_LoginCallback);
        }
    }

    public void setLogo(int id) {
        mResLogoId = id;
    }

    public int getLogo() {
        if (mResLogoId == 0) {
            return R.drawable.logo;
        } else {
            return mResLogoId;
        }
    }

    public void login() {
        if (m_isInit) {
            // Account.login runs on the UI thread; off it, the stored context must be an Activity
            // to post the call.
            if (isMainThread()) {
                loginMainThread();
            } else {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginMainThread();
                    }
                });
            }
        } else {
            Logger.e("sdk no initialization!!");
        }
    }

    private void loginMainThread() {
        Account.getInstance().login();
    }

    /**
     * Not gated by m_isInit. When logged in, it starts ProfileActivity from the stored context and
     * returns true; otherwise it starts login and returns false.
     */
    public boolean showUserCenter() {

        if (Account.getInstance().isLogin()) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            getContext().startActivity(intent);
            return true;
        } else {
            Logger.i("Account not Logged in.");
            Account.getInstance().login();
            return false;
        }
    }

    public void pay(final Context context, final String itemId, final String itemName, final String attach, final IPayListener cb) {
        if (m_isInit) {
            if (isMainThread()) {
                payMainThread(context, itemId, itemName, attach, cb);
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payMainThread(context, itemId, itemName, attach, cb);
                    }
                });
            }
        } else {
            Logger.e("sdk no initialization!!");
        }
    }

    private void payMainThread(Context context, String itemId, String itemName, String attach, IPayListener cb) {
        Pay.getInstance().pay(context, itemId, itemName, attach, cb);
    }

    public void setUserInfo(String roleId, String serverId, String roleName, String roleLevel) {
        User.getInstance().setRoleInfo(roleId, serverId, roleName, roleLevel);
    }

    public void clearUserInfo() {
        User.getInstance().clearRoleInfo();
    }

    public LoginUserData getUserData() {
        return Account.getInstance().getUserData();
    }

    public boolean exitGameHook(final Context context, final IExitListener listener) {

        if (!m_isInit) {
            return false;
        }

        // Only an "anonymous" account type gets the SDK's logout flow and a true result; any other
        // stored type returns false and leaves the exit to the caller.
        String mAccountType = Storage.getInstance().getAppData("lanlalix_account_type");
        if (mAccountType.equals("anonymous")) {
            Logout.work(context, listener);
            return true;
        } else {
            return false;
        }
    }

    //游戏返回前台
    public void onResume(Context context) {
        if (!m_isInit) {
            return;
        }
        return;
    }

    //游戏进入后台
    public void onPause(Context context) {
        if (!m_isInit) {
            return;
        }
        return;
    }


    /**
     * Accepting stores "1", so checkPolicy skips the question on later launches, and then moves on
     * to permissions. Rejecting shows a dialog whose exit button or cancel ends the process with
     * System.exit(0), while its accept button takes the same path as ok.
     */
    public void responsePolicy(boolean ok) {
        Logger.d("receive policy response " + ok);
        if (ok) {
            Storage.getInstance().setSharedData(getContext(), "policy_accept", "1");
            initAfterAskPolicy();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setMessage(R.string.exit_after_reject);
            dialogBuilder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            dialogBuilder.setNegativeButton(R.string.acceptbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Storage.getInstance().setSharedData(getContext(), "policy_accept", "1");
                    initAfterAskPolicy();
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    public void customEvent(final Context context, final String eventName) {

    }

    public void customEvent(final Context context, final String eventName, final int value) {

    }

    public void customEvent(final Context context, final String eventName, final String param1, final int param2) {

    }

    public void customEvent(final Context context, final String eventName, final String param1, final String param2) {

    }

    public void addLogHookListener(ILogHookListener listener) {
        // Only one hook is kept and a later call replaces it; afterSignUp and afterPurchase do
        // nothing while it is null.
        mLogHookListener = listener;
    }

    public void afterSignUp() {
        if(mLogHookListener != null) {
            mLogHookListener.afterSignUp();
        }
    }

    public void afterPurchase(String amount, String currency, String prodId) {
        if(mLogHookListener != null) {
            mLogHookListener.afterPurchase(amount, currency, prodId);
        }
    }

    /**
     * Delegates to Pay, which returns an empty string while billing is unavailable; the same holds
     * for the two getters below.
     */
    public String getPrice(String skuId) {
        return Pay.getInstance().getPrice(skuId);
    }

    public String getPriceFloat(String skuId) {
        return Pay.getInstance().getPriceFloat(skuId);
    }

    public String getCurrencyCode(String skuId) {
        return Pay.getInstance().getCurrencyCode(skuId);
    }

    private boolean isMainThread() {
        // Compares the calling thread's looper with the main looper; a thread without a looper
        // gets null and compares false.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
