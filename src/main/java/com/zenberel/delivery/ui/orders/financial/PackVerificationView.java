/*
 * A pack-check panel that offers to confirm the known pack number, type a number, or report that
 * there is no pack, and forwards the choice to a PackVerificationManager. The manager is the
 * Context the view is built with, when that context implements the interface. Each choice that
 * reaches the manager also calls the optional close listener, so the container can remove the
 * view. Typing mode, entered from its button or at once when a code is passed in, swaps the
 * buttons for an edit box and makes the title start a scan.
 */
package com.zenberel.delivery.ui.orders.financial;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.utils.ButtonPlus;

public class PackVerificationView extends LinearLayout
{
	private String pointId;
	private String packId;
	private boolean isPackVerified;
	private String code;
	private Button enterNumberButton;
	private Button confirmNumberButton;
	private Button noPackButton;
	private EditText packIdEditText;
	private Button okButton;
	private TextView titleTextView;
	private OnViewCloseListener onViewCloseListener;


	/**
	 * Assigned after init in the constructor; this order works because init only refers to the
	 * manager inside click handlers, which run later.
	 */
	private PackVerificationManager packVerificationManager;


	/**
	 * Lets the container dismiss the panel after a choice has been handed to the manager.
	 */
	public interface OnViewCloseListener
	{
		void onViewClosed();
	}


	public PackVerificationView(Context context, String pointId, String packId, boolean isPackVerified, String code)
	{
		super(context);
		this.pointId = pointId;
		this.packId = packId;
		this.isPackVerified = isPackVerified;
		this.code = code;
		init(context);

		if (context instanceof PackVerificationManager)
		{
			this.packVerificationManager = (PackVerificationManager) context;
		}
	}

	public void setOnViewCloseListener(OnViewCloseListener onViewCloseListener)
	{
		this.onViewCloseListener = onViewCloseListener;
	}

	private void init(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.pack_verification_view, this, true);
		this.confirmNumberButton = (ButtonPlus) findViewById(R.id.confirmNumberButton);
		this.enterNumberButton = (ButtonPlus) findViewById(R.id.enterNumberButton);
		this.noPackButton = (ButtonPlus) findViewById(R.id.noPackButton);
		this.packIdEditText = (EditText) findViewById(R.id.packIdEditText);
		this.titleTextView = (TextView) findViewById(R.id.titleTextView);
		this.okButton = (ButtonPlus) findViewById(R.id.okButton);

		// Confirming is offered only for a pack number that is known and not yet verified.
		if (isPackVerified || TextUtils.isEmpty(packId))
		{
			confirmNumberButton.setVisibility(GONE);
		}

		// A non-empty code opens the view directly in typing mode with that code filled in.
		if (!TextUtils.isEmpty(code))
		{
			setCodeState();
			setCode(code);
		}

		confirmNumberButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				packVerificationManager.confirmPackId(pointId, packId);
				if (onViewCloseListener != null)
				{
					onViewCloseListener.onViewClosed();
				}
			}
		});

		enterNumberButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				setCodeState();
			}
		});

		noPackButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				packVerificationManager.declinePack(pointId);
				if (onViewCloseListener != null)
				{
					onViewCloseListener.onViewClosed();
				}
			}
		});

		okButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// The typed text replaces packId, so it is what the manager receives and what a
				// later scan request passes.
				packId = packIdEditText.getText().toString();
				packVerificationManager.confirmPackId(pointId, packId);
				if (onViewCloseListener != null)
				{
					onViewCloseListener.onViewClosed();
				}
			}
		});

	}


	/**
	 * Hides all three choice buttons, then shows the edit box with focus and the OK button.
	 */
	public void setCodeState()
	{
		confirmNumberButton.setVisibility(GONE);
		noPackButton.setVisibility(GONE);
		enterNumberButton.setVisibility(GONE);
		packIdEditText.setVisibility(VISIBLE);
		packIdEditText.requestFocus();
		okButton.setVisibility(VISIBLE);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getContext().getString(R.string.enter_pack_id));
		// Fixed character offsets: the colour and underline cover indexes 27 to 36 of the
		// localized enter_pack_id string, so that string must be at least 37 characters long or
		// setSpan throws.
		int spanStart = 27;
		int spanEnd = 37;
		builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.grass)), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleTextView.setText(builder);

		// The whole title becomes clickable; a tap asks the manager to scan for the current packId
		// and then closes the view.
		titleTextView.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				packVerificationManager.scanCode(pointId, packId);
				if (onViewCloseListener != null)
				{
					onViewCloseListener.onViewClosed();
				}
			}
		});

	}

	/**
	 * Only replaces the edit box text; it does not switch the view into typing mode.
	 */
	public void setCode(String code)
	{
		packIdEditText.setText(code);
	}

}
