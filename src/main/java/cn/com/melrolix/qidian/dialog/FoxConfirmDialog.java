/*
 * Confirmation dialog built on the shared dialog_listview layout with its list hidden. Its content
 * can be switched to an input field or to an icon-plus-description row through methods that only
 * change visibility. Listeners and button texts are set through chained setters. Each button calls
 * its listener, if there is one, with the matching DialogInterface button constant, and then
 * always dismisses the dialog.
 */
package cn.com.melrolix.qidian.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;

/**
 * 确认对话框：标题、内容(可换成输入框或图标+说明)、确定/取消。按钮先回调监听(可为null)，再关闭对话框
 */
public class FoxConfirmDialog extends Dialog {

	private TextView tvContent;
	private EditText etContent;
	private View llIcon;
	private ImageView ivIcon;
	private ImageView ivAvatar;
	private TextView tvIconDescription;
	private Button btnPositive;
	private Button btnNegative;
	private DialogInterface.OnClickListener onPositiveListener;
	private DialogInterface.OnClickListener onNegativeListener;

	public FoxConfirmDialog(Context context, int titleRes, int msgRes) {
		// Loads both strings from resources and hands them to the string constructor.
		this(context, context.getString(titleRes), context.getString(msgRes));
	}

	public FoxConfirmDialog(Context context, String title, String msg) {
		super(context, R.style.FoxDialog);
		setContentView(R.layout.dialog_listview);
		// Width is five sixths of the display, so 1080 px gives 900; height wraps the content.
		getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 5 / 6,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		tvContent = (TextView) findViewById(R.id.dialog_content);
		tvContent.setText(msg);
		etContent = (EditText) findViewById(R.id.dialog_et);
		llIcon = findViewById(R.id.has_icon_layout);
		ivIcon = (ImageView) findViewById(R.id.img_icon);
		ivAvatar = (ImageView) findViewById(R.id.avatar_icon);
		tvIconDescription = (TextView) findViewById(R.id.tv_desc);
		// The shared layout includes a list, which is hidden because this dialog does not use one.
		findViewById(R.id.dialog_listview).setVisibility(View.GONE);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the button still closes the dialog.
				if (onPositiveListener != null) {
					onPositiveListener.onClick(FoxConfirmDialog.this, BUTTON_POSITIVE);
				}
				dismiss();
			}
		});
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onNegativeListener != null) {
					onNegativeListener.onClick(FoxConfirmDialog.this, BUTTON_NEGATIVE);
				}
				dismiss();
			}
		});
	}

	/**
	 * Replaces any earlier listener. The listener is read at click time, so it can also be set
	 * after show.
	 */
	public FoxConfirmDialog setOnPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
		this.onPositiveListener = listener;
		return this;
	}

	public FoxConfirmDialog setOnNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
		this.onNegativeListener = listener;
		return this;
	}

	public FoxConfirmDialog setPositiveButtonText(int resId) {
		btnPositive.setText(resId);
		return this;
	}

	public FoxConfirmDialog setNegativeButtonText(int resId) {
		btnNegative.setText(resId);
		return this;
	}

	/**
	 * 显示输入框(内容文字作为提示保留在上方)
	 */
	public EditText setEditTextVisbile() {
		// Returns the field so the caller can prefill or read it. The message text stays visible
		// above it unless hideContentTextView is called.
		etContent.setVisibility(View.VISIBLE);
		return etContent;
	}

	public void setTextViewContentMinLines(int minLines) {
		tvContent.setMinLines(minLines);
	}

	public void hideContentTextView() {
		tvContent.setVisibility(View.GONE);
	}

	/**
	 * 显示图标+说明一栏
	 */
	public void setHasIconLayoutVisbile() {
		llIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * 图标一栏改用圆形头像
	 */
	public void showAvatarImg() {
		// Swaps the icon view for the avatar view inside the icon row; the row itself is shown
		// only after setHasIconLayoutVisbile.
		ivIcon.setVisibility(View.GONE);
		ivAvatar.setVisibility(View.VISIBLE);
	}

	/**
	 * Exposed so callers can set the image; the image is visible only once the icon row is shown.
	 */
	public ImageView getIconImageView() {
		return ivIcon;
	}

	public ImageView getAvatarIcon() {
		return ivAvatar;
	}

	public TextView getIconDescription() {
		return tvIconDescription;
	}
}
