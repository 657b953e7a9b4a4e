/*
 * Shows a top snackbar from the TSnackbar library over an Activity's content view, with a
 * background colour picked by message type and white text. The overloads resolve string resource
 * ids and default the length to LENGTH_LONG, then all end in the four-argument String version.
 */
package com.lanlalix.sdk.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.R;
import com.androidadvance.topsnackbar.TSnackbar;

public class FSnackbar {
    /**
     * Passed straight to TSnackbar.make as the duration.
     */
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;
    public static final int LENGTH_SHORT = -1;

    public static final int SUCCESS = 1;
    private static final int Color_Success = Color.parseColor("#31c27c");
    public static final int ERROR = 2;
    private static final int Color_Error = Color.parseColor("#ff0000");
    public static final int WARNING = 3;
    private static final int Color_Warning = Color.parseColor("#f0633d");

    public static void showSnackbar(Context context, int content, int type){
        String str_content = context.getString(content);
        showSnackbar(context, str_content, LENGTH_LONG, type);
    }

    public static void showSnackbar(Context context, int content, int length,  int type){
        String str_content = context.getString(content);
        showSnackbar(context, str_content, length, type);
    }

    public static void showSnackbar(Context context, String content, int type){
        showSnackbar(context, content, LENGTH_LONG, type);
    }
    public static void showSnackbar(Context context, String content, int length, int type){
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        View parentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        TSnackbar snackBar = TSnackbar.make(parentView, content, length);
        View view = snackBar.getView();
        // A type other than SUCCESS, ERROR or WARNING keeps the library's default background.
        if(type == SUCCESS){
            view.setBackgroundColor(Color_Success);
        }
        else if(type == ERROR){
            view.setBackgroundColor(Color_Error);
        }
        else if(type == WARNING){
            view.setBackgroundColor(Color_Warning);
        }
        // The text view is looked up by the library's own id so its colour can be forced to white.
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackBar.show();
    }
}
