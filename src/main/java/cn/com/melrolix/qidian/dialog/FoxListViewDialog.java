/*
 * Selection dialog that reuses dialog_listview with only the title and list visible, and closes on
 * a tap outside. The caller's adapter is kept so flush can redraw the list after the data or
 * selection changes. show and hide report to an optional display listener after the base call has
 * run.
 */
package cn.com.melrolix.qidian.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;

/**
 * 列表选择对话框：标题+选项列表，点击外部关闭
 */
public class FoxListViewDialog extends Dialog {

	private BaseAdapter adapter;
	private ListView lvContent;
	private TextView tvTitle;
	private OnDialogDisplayListener onDialogDisplayListener;

	public FoxListViewDialog(Context context, int titleRes, BaseAdapter adapter) {
		super(context, R.style.FoxDialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_listview);
		// Width is five sixths of the display, so 1080 px gives 900; height wraps the content.
		getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 5 / 6,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.adapter = adapter;
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvTitle.setText(titleRes);
		// Hides the message and both buttons, so an item click is the only way to choose.
		findViewById(R.id.dialog_content).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
		lvContent = (ListView) findViewById(R.id.dialog_listview);
		lvContent.setAdapter(adapter);
	}

	public FoxListViewDialog setOnDialogDisplayListener(OnDialogDisplayListener listener) {
		this.onDialogDisplayListener = listener;
		return this;
	}

	public FoxListViewDialog setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		lvContent.setOnItemClickListener(listener);
		return this;
	}

	/**
	 * 刷新列表(选项或选中状态改变后)
	 */
	public void flush() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void show() {
		// The plain show keeps the title visible.
		show(true);
	}

	/**
	 * @param showTitle false时不显示标题，只有选项
	 */
	public void show(boolean showTitle) {
		// Title visibility is set before showing, so the first layout already reflects it.
		tvTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		super.show();
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogShow();
		}
	}

	@Override
	public void hide() {
		// Only an explicit hide call reaches this listener; dismiss and taps outside the dialog do
		// not pass through here.
		super.hide();
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogHide();
		}
	}

	public interface OnDialogDisplayListener {
		void onDialogShow();

		void onDialogHide();
	}
}
