package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.FakeActivity;
import cn.com.melrolix.qidian.view.Main;

import com.cysano.metroui.widget.RotateImageView;

/**
 * 顶部标题栏：绑定宿主布局中include的widget_header，按ViewType决定初始显示哪些按钮
 */
public class HeaderView extends FakeActivity {

	private Activity activity;
	private ViewType viewType;
	private OnButtonClickListener onButtonClickListener;

	private TextView tvTitle;
	private RotateImageView rivBack;
	private RotateImageView rivPlus;
	private RotateImageView rivSetting;
	private TextView tvOperate;
	private TextView tvRightBottom;
	private View vConversion;
	private View vConversionChat;
	private View vConversionContacts;
	private View vTweetTitle;
	private View vTweetAudio;
	private View vHomeTitle;

	public HeaderView(Activity activity) {
		this(activity, null);
	}

	public HeaderView(Activity activity, ViewType viewType) {
		this.activity = activity;
		this.viewType = viewType;
	}

	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tvTitle = (TextView) activity.findViewById(R.id.widget_header_title);
		rivBack = (RotateImageView) activity.findViewById(R.id.widget_header_back);
		rivPlus = (RotateImageView) activity.findViewById(R.id.widget_header_plus);
		rivSetting = (RotateImageView) activity.findViewById(R.id.widget_header_setting);
		tvOperate = (TextView) activity.findViewById(R.id.widget_header_tweet_text_operate);
		tvRightBottom = (TextView) activity.findViewById(R.id.widget_header_right_bottom_text);
		vConversion = activity.findViewById(R.id.widget_header_conversion);
		vConversionChat = activity.findViewById(R.id.widget_header_conversion_chat);
		vConversionContacts = activity.findViewById(R.id.widget_header_conversion_contacts);
		vTweetTitle = activity.findViewById(R.id.widget_header_tweet_title);
		vTweetAudio = activity.findViewById(R.id.widget_header_tweet_audio);
		vHomeTitle = activity.findViewById(R.id.view_title_home_ll);

		// 主界面(及其中的会话页)没有返回，聊天有设置按钮，会话页有聊天/联系人切换
		boolean inMain = viewType == ViewType.MAIN || viewType == ViewType.CONVERSATION;
		rivBack.setVisibility(inMain ? View.GONE : View.VISIBLE);
		rivSetting.setVisibility(viewType == ViewType.CHAT ? View.VISIBLE : View.GONE);
		vConversion.setVisibility(viewType == ViewType.CONVERSATION ? View.VISIBLE : View.GONE);
		rivPlus.setVisibility(View.GONE);
		tvOperate.setVisibility(View.GONE);
		tvRightBottom.setVisibility(View.GONE);
		vTweetTitle.setVisibility(View.GONE);
		vTweetAudio.setVisibility(View.GONE);
		vHomeTitle.setVisibility(View.GONE);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onButtonClickListener == null || !onButtonClickListener.onClick(v)) {
					onDefaultClick(v);
				}
			}
		};
		rivBack.setOnClickListener(clickListener);
		tvTitle.setOnClickListener(clickListener);
		vConversionChat.setOnClickListener(clickListener);
		vConversionContacts.setOnClickListener(clickListener);
	}

	/**
	 * 监听未处理(返回false)时的默认动作
	 */
	private void onDefaultClick(View v) {
		switch (v.getId()) {
		case R.id.widget_header_back:
			activity.finish();
			break;
		case R.id.widget_header_title:
			// 首页标题可点时弹出动态分类
			if (activity instanceof Main) {
				((Main) activity).initTweetDialogOnClick();
			}
			break;
		case R.id.widget_header_conversion_chat:
			selectConversionChat();
			break;
		case R.id.widget_header_conversion_contacts:
			selectConversionContacts();
			break;
		}
	}

	public void setTitle(int resId) {
		tvTitle.setText(resId);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public TextView getTitleTv() {
		return tvTitle;
	}

	public void setHomeTitleGone() {
		vHomeTitle.setVisibility(View.GONE);
		tvTitle.setVisibility(View.VISIBLE);
	}

	public void setHomeTitleVisible() {
		vHomeTitle.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.GONE);
	}

	public void selectConversionChat() {
		vConversionChat.setSelected(true);
		vConversionContacts.setSelected(false);
	}

	public void selectConversionContacts() {
		vConversionChat.setSelected(false);
		vConversionContacts.setSelected(true);
	}

	public RotateImageView getRivBack() {
		return rivBack;
	}

	public RotateImageView getRivPlus() {
		return rivPlus;
	}

	public RotateImageView getRivSetting() {
		return rivSetting;
	}

	public TextView getOperateTextView() {
		return tvOperate;
	}

	public TextView getRightBottemTextView() {
		return tvRightBottom;
	}

	public View getTitleConversion() {
		return vConversion;
	}

	public View getTweetDialogTitle() {
		return vTweetTitle;
	}

	public View getCurrentVoiceView() {
		return vTweetAudio;
	}

	public TextView getHomeFlag() {
		return (TextView) activity.findViewById(R.id.view_home_tv_tweet);
	}

	public TextView getTweetText() {
		return (TextView) activity.findViewById(R.id.view_home_tweet_text);
	}

	public TextView getSquareText() {
		return (TextView) activity.findViewById(R.id.view_home_square_text);
	}

	public ImageView getHomeTweetImageView() {
		return (ImageView) activity.findViewById(R.id.view_home_iv_tweet);
	}

	public ImageView getHomeSquareImageView() {
		return (ImageView) activity.findViewById(R.id.view_home_iv_square);
	}

	public ImageView getTweetChoose() {
		return (ImageView) activity.findViewById(R.id.view_home_iv_choose_tweet);
	}

	public ImageView getHomeLineImageView() {
		return (ImageView) activity.findViewById(R.id.view_home_iv_line);
	}

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}

	/**
	 * 返回true表示已处理，不再执行默认动作(返回键默认关闭页面)
	 */
	public interface OnButtonClickListener {
		boolean onClick(View view);
	}
}
