/*
 * Shows an exit warning dialog with three outcomes: exit, cancel, or bind the account first.
 * Binding goes through `Account.bindAccount` with a listener. On success, the listener stores the
 * new account type, tells `Account`, and reports exit success. On failure, it tells `Account` with
 * null and shows the dialog again, so the user can retry until they exit, cancel or bind
 * successfully.
 */
package com.lanlalix.sdk.module.logout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.IExitListener;
import com.lanlalix.sdk.module.login.ILoginUserListener;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.util.Storage;

public class Logout {
    /**
     * Each button leads to one path: positive starts binding, neutral calls `cb.onSuccess` and
     * negative calls `cb.onCancel`. The dialog closes itself when any button is clicked.
     */
    public static void work(final Context context, final IExitListener cb)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(LanlalixGame.getInstance().getLogo());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.exit_tips);
        builder.setPositiveButton(R.string.bind_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                bind(context, cb);
            }
        });
        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cb.onSuccess();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cb.onCancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static void bind(final Context context, final IExitListener cb) {
        ILoginUserListener listener = new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                // The type is stored before `onBindComplete` so that later reads of
                // "lanlalix_account_type" see the bound type.
                Storage.getInstance().setAppData("lanlalix_account_type", data.accountType, true);
                Account.getInstance().onBindComplete(data);
                Toast.makeText(context, R.string.bind_account_success, Toast.LENGTH_SHORT).show();
                // A successful bind is reported as exit success, so the caller goes on to exit
                // just as with the Exit button.
                cb.onSuccess();
            }

            @Override
            public void onFaild(int error) {

                // 11: the account is already bound to another user
                if (error == 11) {
                    Toast.makeText(context, R.string.the_account_alreay_bind, Toast.LENGTH_SHORT).show();
                } else{
                    Toast.makeText(context, R.string.bind_account_faild, Toast.LENGTH_SHORT).show();
                }
                // Null tells `Account` that the bind ended without user data.
                Account.getInstance().onBindComplete(null);
                // The dialog is shown again and `cb` is not called yet, so the exit decision is
                // still pending.
                work(context, cb);
            }

            // An interrupted bind neither calls `cb` nor reopens the dialog.
            @Override
            public void onInterrupt() {
            }
        };

        Account.getInstance().bindAccount(listener, context);
    }
}
