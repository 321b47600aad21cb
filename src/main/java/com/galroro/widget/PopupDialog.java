/*
 * Inflates one layout resource and shows it either in a PopupWindow or in a Dialog, chosen once in
 * the constructor, so exactly one of popupWindow and popupDialog is non-null afterwards. showPopup
 * optionally resets the input fields, notifies the show listener, then shows whichever container
 * exists, and dismissPopup closes it. Both containers route their dismiss event to the overridable
 * popupDismissed hook. In PopupWindow mode a touch interceptor lets an outside-click listener keep
 * the popup open.
 */
package com.galroro.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

/**
 * "popup dialog" wrapper
 */
public class PopupDialog {
    private Dialog popupDialog;
    private PopupWindow popupWindow;
    private View popupView;
    protected Context context;
    /**
     * Notified from showPopup just before the container is shown, so it can fill or adjust the
     * view first.
     */
    private PopupShowListener onPopupShowListener;

    /**
     * Consulted only in PopupWindow mode; its return value decides whether an outside tap may
     * close the popup.
     */
    private PopupClickedOutsideListener onPopupClickedOutsideListener;
    /**
     * Gravity passed to showAtLocation in PopupWindow mode; the Dialog path does not use it.
     */
    private int popupGravity = Gravity.CENTER;

    public PopupDialog(Context ctx, int resId){
        this(ctx, resId, false);
    }
    public PopupDialog(Context ctx, int resId, boolean usePopup) {
        context = ctx;
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout attributes are not applied; this one
        // view instance is reused for every show.
        popupView = inflator.inflate(resId, null);
        popupWindow = null;
        popupDialog = null;
        if(usePopup) {
            popupWindow = new PopupWindow(popupView);
            popupWindow.setContentView(popupView);
            // On older platforms PopupWindow only dismisses on outside touches when it has a
            // background, so an empty drawable is set.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the initial down event is judged. If a listener is set, the touch falls
                    // outside the view's hit rectangle and the listener returns false, the event
                    // is consumed and the popup stays open; in every other case returning false
                    // lets PopupWindow apply its usual outside-touch dismissal.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Rect dialogBounds = new Rect();
                        getPopupView().getHitRect(dialogBounds);

                        if (onPopupClickedOutsideListener != null
                            && !dialogBounds.contains((int) event.getX(), (int) event.getY())
                            && !onPopupClickedOutsideListener.onPopupClickedOutside(PopupDialog.this))
                            return true;
                    }
                    return false;
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupDismissed();
                }
            });
        } else {
            popupDialog = new Dialog(ctx);
            popupDialog.setContentView(popupView);
            popupDialog.setCanceledOnTouchOutside(true);
            popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    popupDismissed();
                }
            });
            // Transparent window background and no dimming, so only the layout's own drawing
            // appears over an undimmed screen.
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Called when the popup is dismissed; override in subclasses
     * to react to the close event
     */
    protected void popupDismissed(){

    }

    public void showPopup(View anchor){
        showPopup(anchor, false);
    }
    public void showPopup(View anchor, boolean reset) {
        showPopup(anchor, reset, 0);
    }
    /**
     * anchor and yOffset are used only by showAtLocation in PopupWindow mode. Any exception from
     * resetting or showing is printed and swallowed, so a failed show leaves the popup hidden
     * without telling the caller.
     */
    public void showPopup(View anchor, boolean reset, int yOffset) {
        if(reset){
            try{
                // The cast fails if the layout root is not a ViewGroup; that case is caught here
                // and the show still goes ahead.
                clearViewContent((ViewGroup)popupView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(getOnPopupShowListener() != null){
            onPopupShowListener.onPopupShow(this);
        }
        try {
            if (popupDialog != null) {
                popupDialog.show();
            }

            if (popupWindow != null) {
                popupWindow.showAtLocation(anchor, popupGravity, 0, yOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first: EditTexts are emptied, Spinners reset to position 0, and any
     * other ViewGroup is searched. Spinner is itself a ViewGroup, so testing it first keeps the
     * walk out of its children; other leaf views are left unchanged.
     */
    private void clearViewContent(ViewGroup parent){
        for (int i=0;i<parent.getChildCount();i++) {
            View v = parent.getChildAt(i);
            if(v instanceof EditText)
                ((EditText) v).setText("");
            else if(v instanceof Spinner)
                ((Spinner)v).setSelection(0);
            else if(v instanceof ViewGroup)
                clearViewContent((ViewGroup) v);
        }
    }

    /**
     * Either dismiss fires the listener set in the constructor, so popupDismissed runs from here
     * too.
     */
    public void dismissPopup() {
        if (popupDialog != null) {
            popupDialog.dismiss();
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public View getPopupView() {
        return popupView;
    }

    public PopupShowListener getOnPopupShowListener() {
        return onPopupShowListener;
    }

    /**
     * Interface definition for a callback to be invoked when
     * popup shows.
     */
    public interface PopupShowListener {
        void onPopupShow(PopupDialog popupDialog);
    }

    public interface PopupClickedOutsideListener {
        /**
         * call back that should return a boolean flag to indicate whether popup should be closed for that
         * click (true) or not (false)
         */
        boolean onPopupClickedOutside(PopupDialog popupDialog);
    }
}
