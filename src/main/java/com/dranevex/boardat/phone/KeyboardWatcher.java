/*
 * Tells a listener whether the soft keyboard is open by watching global layout passes of a view.
 * Each pass measures the gap between the decor root's height and the bottom of the visible frame,
 * then compares it with getKeyboardHeight. That threshold is the real screen height minus the
 * usable display height. watch stores the listener and attaches the layout listener after a 500 ms
 * delay; from then on, every layout pass calls exactly one of the two callbacks.
 */
package com.dranevex.boardat.phone;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

public class KeyboardWatcher {
    private final Activity activity;

    private KeyboardListener listener;

    /***
     * 构建一个观察者对象
     *
     * @param activity
     */
    public KeyboardWatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * For example, a real height of 2340 and a usable height of 2210 give a threshold of 130. Only
     * gaps larger than 130 pixels count as an open keyboard.
     */
    public int getKeyboardHeight() {
        int arr[] = getScreenSize();

        int screenHeight = arr[1];

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return screenHeight - dm.heightPixels;
    }

    public int[] getScreenSize() {
        // res[0] holds the width and res[1] the height, in pixels.
        int[] res = new int[2];

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int widthPixels;
        int heightPixels;
        try {
            // getRealMetrics is reached by reflection. On failure the usable size stands in,
            // making the threshold 0.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            widthPixels = dm.widthPixels;
            heightPixels = dm.heightPixels;

            res[0] = widthPixels;
            res[1] = heightPixels;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            display.getMetrics(dm);
            res[0] = dm.widthPixels;
            res[1] = dm.heightPixels;
        }

        return res;
    }

    /**
     * 开始观察
     *
     * @param listener 软键盘监听者
     */
    public void watch(final View view, KeyboardListener listener) {
        // Each call replaces the shared listener field and adds another layout listener. After two
        // watch calls, both layout listeners report to the most recent listener.
        this.listener = listener;
        // Layout passes that happen within the 500 ms before addLayoutListener runs are not
        // reported.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                addLayoutListener(view);
            }
        }, 500);
    }

    /***
     * 为View添加全局Layout监听，判断软键盘的打开或者关闭，回调设置的接口
     */
    private void addLayoutListener(final View main) {
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // 取DecorView, 这是个FrameLayout对象
                        Rect r = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        int visibleBottom = r.bottom;

                        // 两者的差值代表了键盘的高度
                        int heightDiff = activity.getWindow().getDecorView().getRootView().getHeight() - visibleBottom;

                        // The threshold is recomputed, with its reflective lookup, on every layout
                        // pass. A callback fires on every pass, not only when the state changes,
                        // so the listener can receive the same state many times in a row.
                        if (heightDiff > getKeyboardHeight()) {
                            // 代表键盘已弹起
                            listener.onKeyboardShown();//键盘弹出状态回调
                        } else {
                            // 代表键盘已关闭
                            listener.onKeyboardHidden();//键盘关闭状态回调
                        }
                    }

                });

    }

    /**
     * 键盘弹出状态回调
     */
    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }


}
