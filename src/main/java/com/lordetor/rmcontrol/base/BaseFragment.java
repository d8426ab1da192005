/*
 * Base for remote fragments. It keeps the host activity and layout id given at construction, lets
 * the subclass build the view in initView, then calls initData once the view exists.
 */
package com.lordetor.rmcontrol.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.rmcontrol.tools.Utils;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener {
    protected Context context;
    protected Activity activity;
    protected Utils utils = Utils.getInstance();
    private int mLayoutId;
    private View mRootView;

    public BaseFragment(Context context, int layoutId) {
        this.context = context;
        // The context must be an Activity; otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.mLayoutId = layoutId;
    }

    public abstract View initView(int layoutId);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are not passed on, so initView must inflate the layout
        // itself.
        mRootView = initView(mLayoutId);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    public void initData() {
    }

    public View getRootView() {
        return mRootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
