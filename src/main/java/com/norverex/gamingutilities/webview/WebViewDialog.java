/*
 * Hosts one PooledWebView in a transparent, non-cancelable dialog window placed over the Unity
 * activity. The constructor sets up the window, adds a full-size FrameLayout and puts the web view
 * in it. changeInsets later shrinks and positions the window using fractions of the screen size,
 * and Back key events are passed on to the Unity activity.
 */
package com.norverex.gamingutilities.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewDialog extends Dialog {

    private static final String TAG = WebViewDialog.class.getSimpleName();

    private FrameLayout _content;
    private PooledWebView _webView;

    private float _topPercentage;
    private float _leftPercentage;
    private float _bottomPercentage;
    private float _rightPercentage;


    public WebViewDialog(Context pContext, int pWebViewID) {

        super(pContext, android.R.style.Theme_Holo_NoActionBar);

        setupWindow();
        setupDialogOptions();

        _content = createContent();
        addContentView(_content, createLayoutParams());

        _webView = createWebView(pWebViewID);
        _content.addView(_webView);
    }

    private void setupWindow() {
        final Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Lets touches outside the dialog's window reach the windows behind it, such as the Unity
        // activity.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Resizes the window when the soft keyboard opens, instead of letting the keyboard cover
        // the bottom.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void setupDialogOptions() {
        // Back presses and outside touches won't close the dialog; the key handlers below forward
        // Back to Unity instead.
        setCancelable(false);
    }

    private FrameLayout createContent() {

        final FrameLayout content = new FrameLayout(getContext());
        content.setVisibility(View.VISIBLE);
        return content;
    }

    private ViewGroup.LayoutParams createLayoutParams() {

        return new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Unity gets the Back event too. super still runs, but because the dialog isn't cancelable
        // it stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UnityPlayer.currentActivity.dispatchKeyEvent(event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UnityPlayer.currentActivity.dispatchKeyEvent(event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * hide() keeps the dialog and web view for a later showDialog, unlike dismiss().
     */
    public void hideDialog() {

        hide();
    }

    public void showDialog() {

        show();
    }

    /**
     * Values are stored even if updateInsets rejects them.
     */
    public void changeInsets(float pTopPercentage, float pLeftPercentage, float pBottomPercentage, float pRightPercentage) {

        _topPercentage = pTopPercentage;
        _leftPercentage = pLeftPercentage;
        _bottomPercentage = pBottomPercentage;
        _rightPercentage = pRightPercentage;

        updateInsets();
    }

    private void updateInsets() {

        // Get screen height and width
        Window window = getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Example: width 1000 with left 0.1 and right 0.2 gives round(1000 - (100 + 200)) = 700
        // and an x offset of 100. If the two sides add up to 1 or more, the result clamps to 0.
        int newWidth = Math.max(0, Math.round(size.x - ((size.x * _leftPercentage) + (size.x * _rightPercentage))));
        int newHeight = Math.max(0, Math.round(size.y - ((size.y * _topPercentage) + (size.y * _bottomPercentage))));

        // A zero width or height leaves the window's previous size and position unchanged.
        if (newWidth != 0 && newHeight != 0) {

            window.setLayout(newWidth, newHeight);

            WindowManager.LayoutParams layoutParam = window.getAttributes();
            // Top-left gravity makes x and y offsets from the screen's top-left corner, equal to
            // the left and top insets.
            layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParam.x = Math.round(size.x * _leftPercentage);
            layoutParam.y = Math.round(size.y * _topPercentage);
            window.setAttributes(layoutParam);

        } else {
            Log.w(TAG, "Inset configuration failed. Total inset is larger than 100%");
        }
    }

    private PooledWebView createWebView(int pWebViewUniqueID) {

        final PooledWebView newWebView = new PooledWebView(getContext());
        newWebView.setUniqueID(pWebViewUniqueID);
        newWebView.setVisibility(View.VISIBLE);
        return newWebView;
    }

    public PooledWebView getWebView() {
        return _webView;
    }
}
