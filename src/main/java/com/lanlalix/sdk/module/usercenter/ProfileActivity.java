/*
 * Profile screen: `onCreate` finds the views, then `init` reads the stored account type and the
 * current uid from `Account` and fills in the anonymous or the `Firebase` layout. Anonymous users
 * get bind and switch actions; signed-in `Firebase` users get their profile data, a sign-in
 * provider icon and a switch action. Both actions run through `Account` with a listener. On
 * success, the listener stores the new account type, tells `Account`, shows a snackbar and redraws
 * with `init`. Permission and activity results are forwarded to `LanlalixGame` so the login flows
 * started here can finish.
 */
package com.lanlalix.sdk.module.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.auth.FirebaseUser;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.ILoginUserListener;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.lanlalix.sdk.util.ui.FSnackbar;
import com.orhanobut.logger.Logger;

/**
 * Profile screen. The layout depends on the stored "lanlalix_account_type": null or "anonymous"
 * gets the anonymous layout, "firebase" the Firebase one.
 */
public class ProfileActivity extends AppCompatActivity {

    private ImageView mUserProfilePicture;
    private TextView mUserDisplayName;
    private TextView mUserEmail;
    private TextView mUserPhoneNumber;
    private ImageView mUserFrom;
    private TextView mAccount;
    /**
     * For a signed-in `Firebase` user this view is taken out of its parent by `removeBindUI` and
     * does not come back for this activity instance.
     */
    View mBindLayout;
    View mInfoLayout;
    View mSwitchLayout;
    private TextView mBind;
    private TextView mSwitch;
    private ImageView mBack;
    /**
     * `initUI` must run before `init`, because `init` writes into the views that `initUI` looks
     * up.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_profile);
        initUI();
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // bindAccount and switchAccount are given this activity, so permission and activity
        // results arriving here are passed on to LanlalixGame.
        LanlalixGame.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LanlalixGame.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void initUI(){
        mUserProfilePicture = findViewById(R.id.user_profile_picture);
        mUserEmail = findViewById(R.id.txt_mail);
        mUserDisplayName = findViewById(R.id.user_name);
        mUserPhoneNumber = findViewById(R.id.txt_phone);
        mUserFrom = findViewById(R.id.user_from);
        mAccount = findViewById(R.id.account);
        mBindLayout = findViewById(R.id.bind_layout);
        mInfoLayout = findViewById(R.id.info_layout);
        mSwitchLayout = findViewById(R.id.switch_layout);
        mBind = findViewById(R.id.txt_bind);
        mSwitch = findViewById(R.id.txt_switch);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExit();
            }
        });
    }

    /**
     * Both null checks make this safe to repeat: after the first removal the view has no parent,
     * so a later `init` call just returns here.
     */
    private void removeBindUI(){
        if(mBindLayout == null){
            return;
        }
        ViewGroup parent = (ViewGroup) mBindLayout.getParent();
        if(parent ==null){
            return;
        }

        parent.removeView(mBindLayout);
    }
    private void init(){

        // A stored type other than null, "anonymous" or "firebase" takes neither branch, so the
        // views keep their layout defaults apart from the uid text.
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        mAccount.setText("uid:"+ Account.getInstance().getCurrnetAccount());

        // Null counts as anonymous; the null test comes first, so `equals` is never called on
        // null.
        if(accountType == null || accountType.equals("anonymous")){
            initAnonymous();
        } else if(accountType.equals("firebase")){
            initFirebase();
        }
    }

    private void initAnonymous(){

        mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
        mUserDisplayName.setText(R.string.anonymous);
        mUserEmail.setText("---");
        // The placeholder text is set even though the view is hidden, so stale data from an
        // earlier `init` run cannot show if it is made visible again.
        mUserEmail.setVisibility(View.INVISIBLE);

        mUserPhoneNumber.setText("---");
        mUserPhoneNumber.setVisibility(View.INVISIBLE);

        mBind.setVisibility(View.VISIBLE);
        mSwitch.setVisibility(View.VISIBLE);

        // `init` can run again after a bind, but `setOnClickListener` replaces the previous
        // listener, so clicks never fire twice.
        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBindAccount();
            }
        });

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSwitchAccount();
            }
        });
        mUserFrom.setVisibility(View.INVISIBLE);
    }
    private void initFirebase(){
        // Can be null when the stored type says "firebase" but no user is signed in; then
        // placeholders are shown and both bind and switch are hidden, leaving only the back
        // button.
        FirebaseUser user = FirebaseLogin.getInstance().getCurrentUser();
        mUserEmail.setVisibility(View.VISIBLE);
        // The phone number stays hidden in this branch even when it is filled in below.
        mUserPhoneNumber.setVisibility(View.INVISIBLE);
        if(user == null){
            Logger.d("firebase user not login !!!");
            mUserDisplayName.setText("---");
            mUserEmail.setText("---");
            mUserPhoneNumber.setText("---");
            mBind.setVisibility(View.INVISIBLE);
            mSwitch.setVisibility(View.INVISIBLE);
            mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            mUserFrom.setVisibility(View.INVISIBLE);
        }
        else {
            // Already bound, so the bind row is removed rather than hidden.
            removeBindUI();
            mSwitch.setVisibility(View.VISIBLE);
            mUserFrom.setVisibility(View.VISIBLE);

            if (user.getPhotoUrl() != null) {
                // Loads asynchronously; the default drawable is shown while loading and also if
                // the load fails.
                volleyLruCacheGetImage(user.getPhotoUrl().toString(), mUserProfilePicture, R.drawable.anon_user_48dp);
            } else {
                mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            }

            // Null or empty values are replaced by "---", for example an account with no email
            // shows "---".
            mUserEmail.setText(TextUtils.isEmpty(user.getEmail()) ? "---" : user.getEmail());
            mUserPhoneNumber.setText(TextUtils.isEmpty(user.getPhoneNumber()) ? "---" : user.getPhoneNumber());
            mUserDisplayName.setText(TextUtils.isEmpty(user.getDisplayName()) ? "---" : user.getDisplayName());

            if (user.getProviders() == null || user.getProviders().isEmpty()) {
                mUserFrom.setVisibility(View.INVISIBLE);
            }
            else{
                // show the icon of the first known sign-in provider
                for(String provider : user.getProviders()){
                    if("google.com".equals(provider)){
                        mUserFrom.setImageResource(R.drawable.ic_googleg_color_48dp);
                        break;
                    }
                    if ("facebook.com".equals(provider)) {
                        mUserFrom.setImageResource(R.drawable.facebook_48px);
                        break;
                    }

                    if ("password".equals(provider)) {
                        mUserFrom.setImageResource(R.drawable.mail_48px);
                        break;
                    }

                    if ("phone".equals(provider)) {
                        mUserFrom.setImageResource(R.drawable.phone_48px);
                        break;
                    }

                    if ("twitter.com".equals(provider)) {
                        mUserFrom.setImageResource(R.drawable.twitter_48px);
                        break;
                    }
                }

            }

            // Only switching is wired in this branch; the bind row no longer exists here.
            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwitchAccount();
                }
            });
        }


    }

    /**
     * The type is read again at click time, so nothing happens if the account is no longer
     * anonymous.
     */
    private void onBindAccount(){
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        if(accountType == null || accountType.equals("anonymous")){
            ILoginUserListener listener = new ILoginUserListener() {
                @Override
                public void onSuccess(LoginUserData data) {
                    // Stored before `init` runs, so the redraw below picks the layout for the new
                    // type.
                    Storage.getInstance().setAppData("lanlalix_account_type", data.accountType, true);
                    Account.getInstance().onBindComplete(data);
                    showSnackbar(R.string.bind_account_success, FSnackbar.SUCCESS);
                    init();
                }

                @Override
                public void onFaild(int error) {

                    // 11: the account is already bound to another user
                    if (error == 11) {
                        showSnackbar(R.string.the_account_alreay_bind, FSnackbar.WARNING);
                    } else{
                        showSnackbar(R.string.bind_account_faild, FSnackbar.ERROR);
                    }
                    // The screen is left as it was, so the user can press bind again.
                    Account.getInstance().onBindComplete(null);
                }

                @Override
                public void onInterrupt() {
                }
            };

            Account.getInstance().bindAccount(listener, this);
        }
    }

    /**
     * An anonymous user must confirm a warning before switching; any other account type switches
     * at once.
     */
    private void onSwitchAccount(){
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        if(accountType == null || accountType.equals("anonymous")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.switch_warning);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchAccountCore();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
        else {
            switchAccountCore();
        }
    }

    /**
     * Passes this activity to `Account`, so any results come back through `onActivityResult` and
     * `onRequestPermissionsResult` above.
     */
    private void switchAccountCore(){
        ILoginUserListener listener = new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                Storage.getInstance().setAppData("lanlalix_account_type", data.accountType, true);
                Account.getInstance().onSwitchComplete(data);
                showSnackbar(R.string.switch_account_success, FSnackbar.SUCCESS);
                // The screen is redrawn for the new account and then closed, so the user returns
                // to the previous screen after a successful switch.
                init();
                finish();
            }

            @Override
            public void onFaild(int error) {
                showSnackbar(R.string.switch_account_faild, FSnackbar.ERROR);
                // On failure the screen stays open with the old account shown.
                Account.getInstance().onSwitchComplete(null);
            }

            @Override
            public void onInterrupt() {
            }
        };
        Account.getInstance().switchAccount(listener, this);
    }

    private void showSnackbar(int resId, int type){
        // As used here, SUCCESS follows success, ERROR follows failure and WARNING marks error 11.
        // The bar always shows for LENGTH_LONG.
        showSnackbar(getString(resId),FSnackbar.LENGTH_LONG, type);
    }

    private void showSnackbar(String msg, int length, int type){
        FSnackbar.showSnackbar(this,msg, length,type);
    }

    /**
     * Builds a new `ImageLoader` on the shared default queue on each call. The same default
     * drawable serves as both the loading image and the error image.
     */
    private void volleyLruCacheGetImage(String url, ImageView target, int default_id){
        ImageLoader imageLoader = new ImageLoader(VolleyUtil.getInstance().defaultQueue(), VolleyUtil.getInstance().new BitmapCache());
        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(target, default_id, default_id);
        imageLoader.get(url, imageListener);
    }

    /**
     * The back button only closes this screen; no result is set for the caller.
     */
    private void onExit(){
        finish();
    }
}
