/*
 * Shows a dialog that cannot be cancelled and has no title bar, holding the privacy policy and
 * terms of service as two web pages in a tabbed `ViewPager`. The constructors only set window
 * flags; `onCreate` inflates the layout and builds the pages and buttons. Accept dismisses the
 * dialog and forwards `BUTTON_POSITIVE` to the listener given to `addListener`, which must be set
 * before the user can press it. Reject opens a confirmation that either ends the process or
 * returns to the dialog.
 */
package com.lanlalix.sdk.module.usercenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.lanlalix.harbingers.gp.R;

import java.util.ArrayList;
import java.util.List;

public class PolicyDialog extends Dialog {

    private Context context;
    public  static final String TAG_ACCEPT = "1";
    private AdapterViewpager contentAdapter;
    private ViewPager mContentVp;
    private TabLayout mTab;
    /**
     * Tab titles in page order; the adapter reads them by position, so index 0 must stay the
     * privacy title and index 1 the terms title.
     */
    private List<String> mTitleList = new ArrayList<String>();
    /**
     * Called only by the accept button.
     */
    private DialogInterface.OnClickListener mListener;


    public PolicyDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context){
        // A window feature has to be requested before content is set, which is why this runs in
        // the constructor ahead of `setContentView` in `onCreate`.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除dialog标题栏
        this.context = context;
        // Together with `setCancelable(false)`, neither an outside touch nor the back key closes
        // the dialog, so the user has to pick accept or reject.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
    /**
     * Returns this so that it can be chained, as in `new PolicyDialog(ctx).addListener(l).show()`.
     */
    public PolicyDialog addListener(DialogInterface.OnClickListener listener){
        this.mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(context, R.layout.policy_dialog, null);
        setContentView(contentView);
        initUI();
        initButton();
    }

    private void initUI(){
        mContentVp = findViewById(R.id.view_pager);

        // Both pages start loading as soon as the dialog is created, not when their tab is first
        // selected.
        WebView webView = new WebView(getContext());
        webView.loadUrl(getContext().getResources().getString(R.string.pp_url));
        WebView webView2 = new WebView(getContext());
        webView2.loadUrl(getContext().getResources().getString(R.string.tos_url));

       // Order here must match `mTitleList` below: position 0 is the privacy page, position 1 the
       // terms page.
       List<View> viewList = new ArrayList<View>();
        viewList.add(webView);
        viewList.add(webView2);

        mTitleList.add(getContext().getResources().getString(R.string.privacy));
        mTitleList.add(getContext().getResources().getString(R.string.terms));

        contentAdapter = new AdapterViewpager(viewList);
        mContentVp.setAdapter(contentAdapter);


        mTab = findViewById(R.id.tablayout);
        mTab.setTabMode(TabLayout.MODE_FIXED);
        // Builds one tab per adapter page, labelled by `getPageTitle`, and keeps tab selection and
        // swiping in step.
        mTab.setupWithViewPager(mContentVp);
    }


    /**
     * Pages over a fixed list of views built in advance. `instantiateItem` returns the view itself
     * as the page key, which is why `isViewFromObject` is a plain identity test.
     */
    public class AdapterViewpager extends PagerAdapter {
        private List<View> mViewList;

        public AdapterViewpager(List<View> viewList){
            this.mViewList = viewList;
        }

        /**
         * 返回要滑动的VIew的个数
         */
        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so this relies on `destroyItem` having removed the
            // same view before the pager asks for that position again.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        /**
         * 此函数用来表示页面的Title
         * @return 标题
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Needs `mTitleList` to be as long as the view list; with two entries each, position 1
            // gives the terms title.
            return mTitleList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    private void initButton(){

        Button btnAccept = findViewById(R.id.btn_accept);
        Button btnCancel = findViewById(R.id.btn_cancel);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the listener runs with the dialog already closed and may
                // show other UI.
                dismiss();

                mListener.onClick(PolicyDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejecting does not close the policy dialog; the user must confirm in a second
                // dialog.
                showExitAlertDlg();
            }
        });
    }

    private void showExitAlertDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.exit_after_reject);
        builder.setPositiveButton(R.string.exit,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Ends the whole process with status 0 at once, without finishing activities.
                System.exit(0);
            }
        });
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which){
            }
        });
        AlertDialog alt = builder.create();
        alt.show();
    }

    @Override
    public void show() {
        super.show();
    }
}
