/*
 * Shows a message dialog with a title, body text, a confirm button, and a cancel button that stays
 * hidden until enableCancel(true). Most setters return this, so they can be chained on the result
 * of Popup.message. A button click first closes the dialog through Popup.cancel, which also clears
 * the shared reference, and then reports STATE_OK or STATE_CANCEL to the callback.
 */
package com.landario.smartone.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landario.smartone.R;

public class PopupMessage extends Dialog implements View.OnClickListener {
    private Popup.DialogCallBack mCallback = null;
    private Button mConfirmBtn;
    private Button mCancelBtn;

    public PopupMessage(Context context, Popup.DialogCallBack cb) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_message);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key and outside touches cannot close it, so the user has to press a button.
        setCancelable(false);

        mCallback = cb;
        mConfirmBtn = (Button)findViewById(R.id.popup_bottom_btn_ok);
        mConfirmBtn.setOnClickListener(this);
        mCancelBtn = (Button)findViewById(R.id.popup_bottom_btn_cancel);
        mCancelBtn.setOnClickListener(this);
        mCancelBtn.setVisibility(View.GONE);
    }

    @Override
    public void cancel() {
        // With the callback cleared, a click handled after cancellation reports nothing.
        // Popup.cancel closes through dismiss, so button clicks do not take this path.
        mCallback = null;
        super.cancel();
    }

    public PopupMessage setTitle(String title) {
        TextView tTitle = (TextView)findViewById(R.id.popup_title);
        tTitle.setText(title);
        return this;
    }

    public PopupMessage enableCancel(boolean enable) {
        if (enable) mCancelBtn.setVisibility(View.VISIBLE);
        else mCancelBtn.setVisibility(View.GONE);
        return this;
    }

    public PopupMessage setLeftText(String leftText) {
        mCancelBtn.setText(leftText);
        return this;
    }

    public PopupMessage setRightText(String rightText) {
        mConfirmBtn.setText(rightText);
        return this;
    }

    public void setText(String text)
    {
        TextView tMessage = (TextView)findViewById(R.id.popup_text);
        tMessage.setText(text);
    }

    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.popup_bottom_btn_ok:
                // Popup.cancel runs before the callback. If the callback opens a new
                // Popup.message, it then gets a fresh dialog rather than reusing this closing one.
                Popup.cancel();
                if(mCallback != null)
                    mCallback.callback(Popup.STATE_OK);
                break;
            case R.id.popup_bottom_btn_cancel:
                Popup.cancel();
                if(mCallback != null)
                    mCallback.callback(Popup.STATE_CANCEL);
                break;
        }
    }
}
