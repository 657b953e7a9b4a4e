/*
 * An EditText that shows its right compound drawable as a clear icon only while the field is
 * focused and holds text, and empties the field when a touch is released over that icon. init
 * saves the drawable and registers the view as its own focus and text listener. onFocusChange and
 * onTextChanged then decide visibility through setDrawableVisible, and onTouchEvent finds taps by
 * comparing the release x with the right padding area. The hasFocus field is shared so that text
 * changes only show the icon while the field is focused.
 */
package com.lanlalix.sdk.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 自带删除功能的EditText
 *
 */
public class ClearEditText extends EditText implements
        View.OnFocusChangeListener, TextWatcher
{
    /**
     *    删除按钮的引用
     */
    private Drawable mClearDrawable;
    /**
     *  控件是否有焦点
     */
    private boolean hasFocus;

    public ClearEditText(Context context)
    {
        this(context, null);
    }

    /**
     * Layout inflation uses this constructor, so the attrs carry the right drawable that init
     * picks up.
     */
    public ClearEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }


    /**
     *  构造函数
     */
    public ClearEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The icon is the right compound drawable (for example android:drawableRight), taken from slot
     * 2 here; without one no icon shows. Bounds are set by hand because setCompoundDrawables draws
     * with the drawable's own bounds.
     */
    private void init() {
        // 获取EditText的DrawableRight,获取图片的顺序是左上右下（0,1,2,3,）
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable != null)
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());

        setOnFocusChangeListener(this);
        addTextChangedListener(this);
        // Starts hidden; the drawable stays referenced in mClearDrawable so it can be put back
        // later.
        setDrawableVisible(false);
    }

    /**
     *  因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件
     *  当我们按下的位置    在  EditText的宽度 -
     *  图标到控件右边的间距
     *  - 图标的宽度  和
     *  EditText的宽度 -
     *  图标到控件右边的间距之间我们就算点击了图标，竖直方向就没有考虑
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touch = false;
        float eventX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Slot 2 is non-null only while the icon is shown. Example: width 300,
                // paddingRight 10, totalPaddingRight 60 gives a hit zone of x in (240, 290).
                if (getCompoundDrawables()[2] != null) {
                    touch =  eventX > getWidth()
                            - getTotalPaddingRight()
                            && (eventX < getWidth() - getPaddingRight());
                }
                if(touch){
                    // Clearing fires onTextChanged with an empty string, which hides the icon
                    // while the field is focused.
                    setText("");
                }
                break;
            default:
                break;
        }

        // The event still goes to EditText, so cursor placement and focus handling work as usual,
        // also after a clear.
        return super.onTouchEvent(event);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        // Kept because onTextChanged only receives the text and must know whether the icon may
        // show.
        this.hasFocus = hasFocus;
        if (hasFocus)
        {
            if (getText().length() > 0)
            {
                setDrawableVisible(true);
            }
            else
            {
                setDrawableVisible(false);
            }
        }
        else
        {
            setDrawableVisible(false);
        }

    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after)
    {
        if (hasFocus)
        {
            // Example: while focused, typing "a" shows the icon, and deleting back to length 0
            // hides it.
            setDrawableVisible(s.length() > 0);
        }
    }

    protected void setDrawableVisible(boolean visible)
    {
        // Only slot 2 changes; the left, top and bottom drawables are read back and passed through
        // unchanged.
        Drawable right = visible ? mClearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * Required by TextWatcher; only onTextChanged does work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

}
