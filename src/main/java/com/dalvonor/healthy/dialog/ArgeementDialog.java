/*
 * Builds the consent dialog from layout dialog_agre, turns the two bracketed titles inside the
 * privacy message into blue links, and waits for one of two buttons. onCreate inflates the layout,
 * then initView binds the views and calls setTextStyle. Each link opens UseTermsActivity with a
 * flag that tells it which document to show. A button tap dismisses the dialog and then posts
 * DIALOG_AGREE or DIALOG_NONUSE as an empty message to the Handler given to the constructor, so
 * the caller learns the choice only through that Handler.
 */
package com.dalvonor.healthy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.UseTermsActivity;

/**
 * Shows the usage-terms and privacy message with two tappable titles, and reports the user's
 * choice to the supplied Handler as what code DIALOG_AGREE or DIALOG_NONUSE.
 */
public class ArgeementDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Message what values. PermissiontDialog uses the same 1 and 2, so one Handler can tell the
	 * outcome of either dialog.
	 */
	public static final int DIALOG_AGREE = 1;
	public static final int DIALOG_NONUSE = 2;
	
	private Context mContext;
	private Handler mHandler;
	
	private TextView mAgreeTv;
	private TextView mNonuseTv;
	private TextView mMsgTv;

	public ArgeementDialog(Context context, int theme, Handler handler) {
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
		mAgreeTv.setOnClickListener(this);
		mNonuseTv.setOnClickListener(this);
		setTextStyle();
	}
	
	/**
	 * Both titles are found with indexOf inside dialog_privacy_msg, so that text must contain each
	 * title wrapped in 《》 exactly as the separate strings give it. Otherwise the start is -1 and
	 * setSpan throws. Only the first occurrence is linked, and indexes taken from msg fit the
	 * builder because msg is its only content. Example: msg "Read 《Terms》 and 《Privacy》" gives
	 * termsContent "《Terms》" at index 5 and a span over [5, 12).
	 */
	private void setTextStyle() {
		SpannableStringBuilder style=new SpannableStringBuilder();
		String msg = mContext.getString(R.string.dialog_privacy_msg);
		String termsContent = "《"+mContext.getString(R.string.use_terms)+"》";
		String privacyContent = "《"+mContext.getString(R.string.use_privacy)+"》";
		style.append(msg);
		//设置部分文字点击事件
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(mContext,UseTermsActivity.class);
				intent.putExtra("flag", "1");
				intent.putExtra("title", mContext.getString(R.string.user_protocol));
				mContext.startActivity(intent);
			}
		};
		ClickableSpan clickableSpan1 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(mContext,UseTermsActivity.class);
				intent.putExtra("title", mContext.getString(R.string.use_privacy));
				intent.putExtra("flag", "2");
				intent.putExtra("msg", mContext.getString(R.string.use_privacy_msg));
				mContext.startActivity(intent);
			}
		};
		style.setSpan(clickableSpan,msg.indexOf(termsContent),msg.indexOf(termsContent)+termsContent.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(clickableSpan1,msg.indexOf(privacyContent),msg.indexOf(privacyContent)+privacyContent.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mMsgTv.setText(style);
		
		//去掉链接文字的下划线
		NoUnderlineSpan noUnderlineSpan=new NoUnderlineSpan();
		NoUnderlineSpan noUnderlineSpan1=new NoUnderlineSpan();
		style.setSpan(noUnderlineSpan, msg.indexOf(termsContent),msg.indexOf(termsContent)+termsContent.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		style.setSpan(noUnderlineSpan1, msg.indexOf(privacyContent),msg.indexOf(privacyContent)+privacyContent.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		//把部分文字设为蓝色
		ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#007FE2"));
		ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#007FE2"));
		style.setSpan(span, msg.indexOf(termsContent),msg.indexOf(termsContent)+termsContent.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(span1, msg.indexOf(privacyContent),msg.indexOf(privacyContent)+privacyContent.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
		mMsgTv.setMovementMethod(LinkMovementMethod.getInstance());
		// Sets the text again now that the underline and colour spans are attached as well.
		mMsgTv.setText(style);
	}
	
	/**
	 * Paints its range in the paint's link colour and turns the underline off for that range.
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
		// Dismisses before posting, so the dialog is gone whichever button sent the message.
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
