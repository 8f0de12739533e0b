/*
 * Builds a themed dialog whose body is a list fed by a caller-supplied BaseAdapter, with a title
 * and positive and negative buttons. The public constructor inflates the layout, binds the views
 * and sizes the dialog box to the window width minus a margin on each side, then attaches the
 * adapter. Button clicks hide the dialog before calling the caller's listener. List refreshes go
 * through the held adapter.
 */
package cn.com.melrolix.qidian.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;

import com.cysano.foxutils.tool.PhoneUtils;

public class classFileDialog extends Dialog {
	
	public static final int VIEW_STATE_DATA_FLUSHED = 0;
	
	private LinearLayout llDialog;
	private TextView tvTitle;
	private Button btnNegative;
	private Button btnPositive;
	private ListView lvContent;
	
	private BaseAdapter adapter;

	/**
	 * A null adapter leaves the list without an adapter, getAdapter then returns null, and
	 * notifyDataSetChanged does nothing.
	 */
	public classFileDialog(Context context, BaseAdapter adapter) {
		this(context);
		if (adapter != null) {
			this.adapter = adapter;
			lvContent.setAdapter(adapter);
		}
	}

	private classFileDialog(Context context) {
		super(context, R.style.FoxDialog);// style
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.class_file_dialog);

		llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		lvContent = (ListView) findViewById(R.id.dialog_listview);

		// set left and right margin
		int margin = context.getResources().getDimensionPixelSize(
				R.dimen.dialog_margin);
		// The context must be an Activity, since it is cast to one to read the window width; for
		// example a 1080 px window with a 32 px margin gives a 1016 px wide box.
		int width = PhoneUtils.getWindowWidth((Activity) context) - margin * 2;
		llDialog.setLayoutParams(new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * 
	 * @param context
	 * @param theme
	 *            style
	 */
	private classFileDialog(Context context, int theme) {
		super(context, theme);
	}

	private classFileDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * positive button
	 * 
	 * @param onPositiveButtonClickListener
	 */
	public void setOnPositiveButtonClickListener(
			final OnClickListener onPositiveButtonClickListener) {
		// Setting this listener also makes the positive button visible; the negative button's
		// visibility stays as the layout sets it.
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide keeps the dialog instance so it can be shown again; both buttons pass 0 as
				// the which argument, so a listener shared by both cannot tell them apart by it.
				hide();
				onPositiveButtonClickListener.onClick(classFileDialog.this, 0);
			}
		});
	}
	
	/**
	 * negative button
	 * 
	 * @param onNegativeButtonClickListener
	 */
	public void setOnNegativeButtonClickListener(
			final OnClickListener onNegativeButtonClickListener) {
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				onNegativeButtonClickListener.onClick(classFileDialog.this, 0);
			}
		});
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * notifyDataSetChanged
	 */
	public void notifyDataSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		lvContent.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * title
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// This overload takes a String, so string arguments go into the layout's own title view
		// rather than the window title handled by Dialog.setTitle(CharSequence).
		tvTitle.setText(title);
	}
}
