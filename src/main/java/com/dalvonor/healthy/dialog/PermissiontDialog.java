/*
 * Reuses the consent layout dialog_agre as a one-button notice. initView replaces the title,
 * confirm label and message with the search_per, ok_ and search_dec strings and hides the second
 * button. A tap dismisses the dialog and posts DIALOG_AGREE or DIALOG_NONUSE as an empty message
 * to the Handler from the constructor.
 */
package com.dalvonor.healthy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;

public class PermissiontDialog extends Dialog implements View.OnClickListener {
	
	public static final int DIALOG_AGREE = 1;
	public static final int DIALOG_NONUSE = 2;
	
	private Context mContext;
	private Handler mHandler;
	
	private TextView mAgreeTv;
	private TextView mNonuseTv;
	private TextView mMsgTv;
	private TextView mTitleTv;

	public PermissiontDialog(Context context, int theme, Handler handler) {
		super(context, theme);
		mContext = context;
		mHandler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_agre);
		initView();
	}
	
	private void initView(){
		mAgreeTv = findViewById(R.id.dialog_argee);
		mNonuseTv = findViewById(R.id.dialog_nonuse);
		mMsgTv = findViewById(R.id.dialog_msg);
		// tv_title must exist in dialog_agre, or the setText below fails on null.
		mTitleTv = findViewById(R.id.tv_title);
		mAgreeTv.setOnClickListener(this);
		mNonuseTv.setOnClickListener(this);
		// With this button GONE, the user can only press the confirm button, so in normal use only
		// DIALOG_AGREE reaches the handler.
		mNonuseTv.setVisibility(View.GONE);
		
		mTitleTv.setText(mContext.getString(R.string.search_per));
		mAgreeTv.setText(mContext.getString(R.string.ok_));
		mMsgTv.setText(mContext.getString(R.string.search_dec));

	}
	
	/**
	 * Draws any range it covers in the link colour without an underline.
	 */
	class NoUnderlineSpan extends UnderlineSpan {

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        ds.setColor(ds.linkColor);
	        ds.setUnderlineText(false);
	    }

	}

	@Override
	public void onClick(View v) {
		// Dismisses first, then reports which button was tapped.
		dismiss();
		switch (v.getId()) {
		case R.id.dialog_argee:
			mHandler.sendEmptyMessage(DIALOG_AGREE);
			break;
		case R.id.dialog_nonuse:
			mHandler.sendEmptyMessage(DIALOG_NONUSE);
			break;

		default:
			break;
		}
	}

}
