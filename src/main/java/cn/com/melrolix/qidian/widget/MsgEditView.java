/*
 * Runs a message input bar that lives in a host Activity's layout. onCreate looks up the bar's
 * views by id and, based on viewType, attaches click, touch and text listeners that swap which
 * input is visible (text box or hold-to-record button), which toggle is on the left and which
 * button is on the right. setViewType must be called before onCreate, because the view lookups and
 * the choice of which listeners to attach read viewType only at that point. Text changes, sends,
 * attachment taps and voice-recording events go out through OnActionListener, and emotions picked
 * in an EmotionSelector are inserted into the text box. Opening the attachments or emotion panel
 * first asks the soft keyboard to hide, in some paths waiting 200 ms before the panel is shown.
 */
package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.FakeActivity;
import cn.com.melrolix.qidian.album.tools.UIhelper;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.metroui.widget.RotateImageView;

/**
 * 消息输入控件
 * 
 */
public class MsgEditView extends FakeActivity {

	/**
	 * Set true on ACTION_DOWN and cleared once the finger moves above the record button or the
	 * gesture is cancelled. On ACTION_UP it decides whether the recording is completed or cancelled.
	 */
	private boolean isVoiceRecordValid = false;

	/**
	 * The chat and comment send button stores this value in messageClassify before it calls
	 * onSendMessageClick.
	 */
	public final static int EMOTION_TYPE_NORMAL = 0;// 普通表情
	public final static int EMOTION_TYPE_ALI = 1;

	/**
	 * Defaults to CHAT. onCreate reads it to pick views and listeners, and the listeners read it
	 * again when they fire, so a change after onCreate alters those branches but not which
	 * listeners are attached.
	 */
	private ViewType viewType = ViewType.CHAT;

	private LinearLayout widgetChatLayout;

	private OnActionListener onActionListener;

	private ImageButton keyboardBtn;
	/**
	 * 发送按钮
	 */
	private Button rivSend;
	/**
	 * 显示文字输入框按钮
	 */
	private ImageButton rivUseText;
	/**
	 * 显示语音输入框按钮
	 */
	private ImageButton rivUseVoice;
	private ImageButton rivShowAttachmentsBox;
	private EditText etContent;

	private LinearLayout llAtachments;

	private ImageView rivEmotions;
	private RotateImageView rivPicture;
	private RotateImageView rivCamera;

	/**
	 * 录音按钮
	 */
	private Button btnRecord;
	/**
	 * Created only at the end of onCreate, so isShowEmotion, hideEmotionBox, isNeedHideAttachView
	 * and onKeyDown need onCreate to have run first.
	 */
	private EmotionSelector emotionSelector;

	/**
	 * Passed to onSendMessageClick. When it equals 3, messageSendComplete leaves the typed text in
	 * place.
	 */
	private int messageClassify; // 消息类型

	private InputMethodManager imm;
	/**
	 * Set true when the emotion button posts its delayed show and cleared when that runnable runs,
	 * so isShowEmotion already reports true during the 200 ms gap.
	 */
	private boolean tempEmotionVis;

	/**
	 * The host Activity. Every view this class uses is found through its findViewById, and it also
	 * supplies the input method service and the colours.
	 */
	private Activity activity;

	public MsgEditView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Used only to run panel changes 200 ms after a keyboard hide request.
	 */
	private Handler mHandler = new Handler();

	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener() {
		@Override
		public void onEmotionSelect(SpannableString emotion) {
			// The span goes in at the selection start; a selected range is not replaced.
			etContent.getText().insert(etContent.getSelectionStart(), emotion);
		}

		@Override
		public void onEmotionDelete() {
			// A cursor at 0 deletes nothing. When the character before the cursor is "]" and a "["
			// occurs before it with no other "]" in between, the whole bracketed token goes.
			// Example: "ab[smile]" with the cursor at 9 finds "[" at 2 and deletes 2..9, leaving
			// "ab". Otherwise one character is removed.
			int selection = etContent.getSelectionStart();
			String content = etContent.getText().toString();
			if (selection > 0) {
				String strEndTag = content.substring(selection - 1, selection);
				// At cursor 1 with text "]", lastIndexOf("[", 0) and lastIndexOf("]", -1) both
				// give -1, the test fails, and only the single "]" is deleted.
				if ("]".equals(strEndTag) && content.lastIndexOf("[", selection - 1) > content.lastIndexOf("]", selection - 2)) {
					int start = content.lastIndexOf("[", selection - 1);
					int end = selection;
					etContent.getText().delete(start, end);
				} else {
					etContent.getText().delete(selection - 1, selection);
				}
			}
		}

		@Override
		public void onBlankEmotionSelect() {

		}
	};

	@Override
	public View layoutView() {
		// No view is built here; the class works on views that are already in the activity's
		// layout.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run after the activity has set its content view, since every lookup below goes
		// through activity.findViewById.
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		rivSend = (Button) activity.findViewById(R.id.widget_chat_input_send_msg);
		rivShowAttachmentsBox = (ImageButton) activity.findViewById(R.id.widget_chat_input_show_attachement_box);
		rivUseText = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_text);
		rivUseVoice = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_voice);
		btnRecord = (Button) activity.findViewById(R.id.widget_chat_input_record_voice);
		keyboardBtn = (ImageButton) activity.findViewById(R.id.widget_chat_input_keybord);
		// The text box comes from the chat bar id for CHAT, TWEET_COMMENT, RELAY and
		// TWEET_PUB_HOMEWORK, and from the publish content id for the note and notification types.
		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT || viewType == ViewType.RELAY
				|| viewType == ViewType.TWEET_PUB_HOMEWORK) {
			etContent = (EditText) activity.findViewById(R.id.widget_chat_input_msg_box);
		} else if (viewType == ViewType.TWEET_PUB_NOTE || viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			etContent = (EditText) activity.findViewById(R.id.view_tweet_publish_content_input);
		}

		widgetChatLayout = (LinearLayout) activity.findViewById(R.id.widget_chat_layout);
		// The send, voice, keyboard and text toggles get these handlers only in CHAT and
		// TWEET_COMMENT; RELAY attaches its own send handler further down.
		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT) {
			rivSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onActionListener != null) {
						String words = etContent.getText().toString();
						// Reset on every send, so a value set earlier through setMessageClassify
						// is overwritten in these two modes.
						messageClassify = EMOTION_TYPE_NORMAL;
						if (StringUtils.isEmpty(words)) {
							FoxToast.showException(activity, R.string.ex_msg_has_no_content, Toast.LENGTH_SHORT);
						} else {
							onActionListener.onSendMessageClick(words, messageClassify);
							// 聊天页在消息发出后自己清空输入框
							if (viewType != ViewType.CHAT) {
								messageSendComplete();
							}
						}
					}
				}
			});
			// Switches to recording mode: hides the keyboard and both panels, shows the record
			// button and puts the keyboard toggle on the left. In CHAT the right slot then shows
			// send if text is present and the attachments button if not.
			rivUseVoice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideSoftInput();
					hideAttachmentsBox();
					hideEmotionBox();
					showInputWidget(FLAG_SHOW_RECORD_BUTTON);
					showInputLeftWidget(FLAG_SHOW_KEYBOARD_BUTTON);
					if (viewType == ViewType.CHAT) {
						if (StringUtils.isEmpty(etContent.getText().toString())) {
							showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
						} else {
							showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
						}
					} else if (viewType == ViewType.TWEET_COMMENT) {
						rivSend.setVisibility(View.GONE);
					}
				}
			});
			keyboardBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSoftInput();
					showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
					showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
					hideAttachmentsBox();
					if (viewType == ViewType.TWEET_COMMENT) {
						showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
					}
				}
			});
			rivUseText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideAttachmentsBox();
					hideEmotionBox();
					showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
					showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
					showSoftInput();
				}
			});
		}

		// In CHAT the attachments button toggles the box. While it is open, the right slot shows
		// the text toggle in place of the attachments button.
		if (viewType == ViewType.CHAT) {
			rivShowAttachmentsBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (llAtachments.isShown()) {
						hideAttachmentsBox();
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					} else {
						// With the input method active, the keyboard hide is requested first and
						// the box is laid out 200 ms later; otherwise the same changes happen at
						// once.
						if (imm.isActive()) {
							hideSoftInput();
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									showInputRightWidget(FLAG_SHOW_INPUT_TEXT);
									showAttachmentsBox();
									showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
									showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
									hideEmotionBox();
								}
							}, 200);
						} else {
							showInputRightWidget(FLAG_SHOW_INPUT_TEXT);
							showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
							hideEmotionBox();
							showAttachmentsBox();
							showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
						}
					}
				}
			});
		} else if (viewType == ViewType.TWEET_COMMENT) {
			// The comment bar opens in text mode with send shown but disabled until the text
			// watcher sees input.
			showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
			showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
			rivSend.setEnabled(false);
		} else if (viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE
				|| viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			// Publishing pages record by voice only, so the input bar's text box and the
			// text/voice toggles are hidden.
			showVoiceRecordButton();
			rivUseText.setVisibility(View.GONE);
			rivUseVoice.setVisibility(View.GONE);
			// Hides the chat text box by its id even when etContent is the publish box, so on
			// these pages only the publish box stays for typing.
			activity.findViewById(R.id.widget_chat_input_msg_box).setVisibility(View.GONE);
			rivShowAttachmentsBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The keyboard is hidden through etContent's window token whether the box is
					// being opened or closed.
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					if (llAtachments.isShown()) {
						hideAttachmentsBox();
					} else {
						showAttachmentsBox();
					}
					rivUseVoice.setVisibility(View.GONE);
					hideEmotionBox();
				}
			});
		}

		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_PUB_HOMEWORK
				|| viewType == ViewType.TWEET_PUB_NOTE || viewType == ViewType.TWEET_PUB_NOTIFACATION
				|| viewType == ViewType.TWEET_COMMENT) {
			// count limits the join-class dialog to the first touch event of a gesture. ACTION_UP
			// or ACTION_CANCEL resets it for the next press.
			btnRecord.setOnTouchListener(new View.OnTouchListener() {
				int count = 0;

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					// Without verified permission, no recording callback fires and the join-class
					// dialog is shown in place of recording.
					if (!AppContext.getInstance().OperAuthorVerify()) {
						if (count == 0) {
							UIhelper.showJoinClassDialog(activity, null);
						}
						count++;
						if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
							count = 0;
						}
					} else {
						switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Each press starts out valid; only an upward move or a cancel can
							// clear it.
							isVoiceRecordValid = true;
							btnRecord.setText(R.string.widget_chat_input_loosen_record);
							if (onActionListener != null) {
								onActionListener.onVoiceRecordingStart();
							}
							break;
						case MotionEvent.ACTION_CANCEL:
							// 手势被系统取消(如父控件拦截)：录音作废
							isVoiceRecordValid = false;
						// ACTION_CANCEL falls through to here with the flag already cleared, so a
						// cancelled gesture resets the button text and ends in
						// onVoiceRecordingCancle.
						case MotionEvent.ACTION_UP:
							count = 0;
							btnRecord.setText(R.string.widget_chat_input_hold_to_record);
							if (isVoiceRecordValid && onActionListener != null) {
								// 发送语音
								onActionListener.onVoiceRecordingComplete();
							} else if (!isVoiceRecordValid && onActionListener != null) {
								// 取消语音发送
								onActionListener.onVoiceRecordingCancle();
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// getY is relative to the button's top, so a negative value means the
							// finger is above it. Once cleared, moving back down does not make the
							// recording valid again.
							int y = (int) ev.getY();
							if (y < 0) {
								isVoiceRecordValid = false;
							}
							break;
						default:
							break;
						}
					
					
					}
					// Returning false lets the Button's own touch handling run; as a clickable
					// view it takes ACTION_DOWN, which keeps MOVE and UP coming here and sets the
					// pressed state read by isRecordActive.
					return false;

				}
			});
		}

		etContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAttachmentsBox();
				hideEmotionBox();
				showSoftInput();
				if (viewType == ViewType.CHAT) {
					// Only restores the attachments button when neither of the other right-slot
					// buttons has left it hidden by the CHAT send/toggle logic, e.g. after the box
					// was shown.
					if (rivShowAttachmentsBox.getVisibility() == View.GONE) {
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					}
				}
			}
		});
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (onActionListener != null) {
					onActionListener.onMessageChanged(s, start, before, count);
				}
				if (viewType == ViewType.CHAT) {

					// 内容改变时动态切换发送按钮和附件按钮
					if (count > 0 && rivSend.getVisibility() == View.GONE) {
						showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
					}
					// Runs after the insert check, so clearing the text always ends with the
					// attachments button, even if send was just shown.
					if (StringUtils.isEmpty(s.toString())) {
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					}
				}
				if (viewType == ViewType.TWEET_COMMENT) {
					// count is the number of characters inserted, so send is enabled by a typing
					// or paste event and disabled only when the whole text is empty.
					if (count > 0) {
						rivSend.setEnabled(true);
					}
					if (StringUtils.isEmpty(s.toString())) {
						rivSend.setEnabled(false);
					}
				}
				// In homework mode send is enabled once text appears and is never disabled here.
				if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
					if (!StringUtils.isEmpty(s.toString())) {
						rivSend.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The colour is gray during each change and black once afterTextChanged runs, so
				// text settles back to black after every edit.
				etContent.setTextColor(activity.getResources().getColor(R.color.gray));
			}

			@Override
			public void afterTextChanged(Editable s) {
				etContent.setTextColor(activity.getResources().getColor(R.color.black));
			}

		});
		// 图片
		llAtachments = (LinearLayout) activity.findViewById(R.id.widget_chat_input_attachments);
		rivEmotions = (ImageView) activity.findViewById(R.id.widget_chat_input_attachments_emotions);
		rivPicture = (RotateImageView) activity.findViewById(R.id.widget_chat_input_attachments_picture);
		rivCamera = (RotateImageView) activity.findViewById(R.id.widget_chat_input_attachments_camera);
		if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
			// 作业圈隐藏表情
			rivEmotions.setVisibility(View.INVISIBLE);
		} else {
			rivEmotions.setVisibility(View.VISIBLE);
		}

		rivEmotions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the emotion box open, a tap closes both panels and brings the keyboard
				// back; otherwise the keyboard hide is requested and the box opens 200 ms later.
				if (emotionSelector.isVisible()) {
					hideEmotionBox();
					hideAttachmentsBox();
					if (viewType == ViewType.CHAT) {
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					}
					showSoftInput();
				} else {
					hideSoftInput();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							tempEmotionVis = false;
							showEmotionBox();
							hideAttachmentsBox();
							if (viewType == ViewType.CHAT) {
								showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
							}
						}
					}, 200);
					tempEmotionVis = true;
				}
			}
		});
		// Only these types wire the picture and camera buttons to the listener. RELAY hides the
		// voice toggle, shows send and uses its own send handler.
		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE
				|| viewType == ViewType.TWEET_PUB_NOTIFACATION) {
			rivPicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onActionListener != null) {
						onActionListener.onPictureAttachmentClick();
					}
				}
			});

			rivCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					if (onActionListener != null) {
						onActionListener.onCameraAttachmentClick();
					}
				}
			});
		} else if (viewType == ViewType.RELAY) {
			rivUseVoice.setVisibility(View.GONE);
			showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
			rivSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onActionListener != null) {
						String words = etContent.getText().toString();
						// Unlike the chat handler, RELAY sends even empty text and keeps whatever
						// messageClassify holds.
						onActionListener.onSendMessageClick(words, messageClassify);
						messageSendComplete();
					}
				}
			});
		}
		// Built last, after every listener that uses it has been attached; those listeners only
		// fire later, once this line has run.
		emotionSelector = new EmotionSelector(activity);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);
	}

	/**
	 * 显示软键盘
	 */
	public void showSoftInput() {
		// Shows the keyboard for whichever view has focus, falling back to focusing etContent when
		// nothing does.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = etContent;
			view.requestFocus();
		}
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideSoftInput() {
		// Does nothing when no view in the activity has focus.
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Each show helper handles only its own subset of these values and silently ignores the rest;
	 * e.g. showInputRightWidget(FLAG_SHOW_KEYBOARD_BUTTON) changes nothing.
	 */
	private final int FLAG_SHOW_SEND_BUTTON = 1;
	private final int FLAG_SHOW_INPUT_TEXT = 2;
	private final int FLAG_SHOW_ATTACHMENT_ADD = 3;
	private final int FLAG_SHOW_KEYBOARD_BUTTON = 4;
	private final int FLAG_SHOW_VOICE_BUTTON = 5;
	private final int FLAG_SHOW_INPUT_LAYOUT = 6;
	private final int FLAG_SHOW_RECORD_BUTTON = 7;

	/**
	 * Makes either the text box or the record button visible, never both, and moves focus to
	 * match.
	 */
	private void showInputWidget(int flag) {
		switch (flag) {
		case FLAG_SHOW_INPUT_LAYOUT:
			etContent.setVisibility(View.VISIBLE);
			btnRecord.setVisibility(View.GONE);
			etContent.requestFocus();
			break;
		case FLAG_SHOW_RECORD_BUTTON:
			etContent.setVisibility(View.GONE);
			btnRecord.setVisibility(View.VISIBLE);
			etContent.clearFocus();
			break;

		}
	}

	/**
	 * 左边按钮
	 * 
	 * @param flag
	 */
	private void showInputLeftWidget(final int flag) {
		switch (flag) {
		case FLAG_SHOW_KEYBOARD_BUTTON:
			keyboardBtn.setVisibility(View.VISIBLE);
			rivUseVoice.setVisibility(View.GONE);
			break;
		case FLAG_SHOW_VOICE_BUTTON:
			keyboardBtn.setVisibility(View.GONE);
			rivUseVoice.setVisibility(View.VISIBLE);
			break;

		}
	}

	/**
	 * 右边按钮
	 * 
	 * @param flag
	 */
	private void showInputRightWidget(int flag) {
		// Leaves exactly one of send, attachments and text toggle visible in the right slot for
		// the three handled flags.
		switch (flag) {
		case FLAG_SHOW_SEND_BUTTON:
			rivSend.setVisibility(View.VISIBLE);
			rivShowAttachmentsBox.setVisibility(View.GONE);
			rivUseText.setVisibility(View.GONE);
			break;
		case FLAG_SHOW_INPUT_TEXT:
			rivSend.setVisibility(View.GONE);
			rivShowAttachmentsBox.setVisibility(View.GONE);
			rivUseText.setVisibility(View.VISIBLE);
			break;
		case FLAG_SHOW_ATTACHMENT_ADD:
			rivSend.setVisibility(View.GONE);
			rivShowAttachmentsBox.setVisibility(View.VISIBLE);
			rivUseText.setVisibility(View.GONE);
			break;

		}
	}

	public int getMessageClassify() {
		return messageClassify;
	}

	public void setMessageClassify(int messageClassify) {
		this.messageClassify = messageClassify;
	}

	/**
	 * 发送完成后置空
	 */
	public void messageSendComplete() {
		// Any messageClassify other than 3 clears the text box, which also fires the text watcher
		// and resets the CHAT right slot to attachments.
		if (messageClassify != 3) {

			etContent.setText("");
		}

		if (isHideSoftInput()) {
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 是否收起软件键盘
	 * 
	 * @return true已收起，false不收起
	 */
	public boolean isHideSoftInput() {
		// Returns false in this class, so messageSendComplete leaves the keyboard up.
		return false;
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	/**
	 * Of these callbacks, this class itself calls onMessageChanged, onSendMessageClick,
	 * onPictureAttachmentClick, onCameraAttachmentClick and the three voice-recording ones.
	 */
	public static interface OnActionListener {
		void onBusinessCardAttachmentClick();

		void onCameraAttachmentClick();

		void onCameraShootingAttachmentClick();

		void onFacetimeAttachmentClick();

		void onLocationAttachmentClick();

		void onMessageChanged(CharSequence s, int start, int before, int count);

		void onMessageInputBoxSelected();

		void onPictureAttachmentClick();

		void onSendMessageClick(String words, int messageClassify);

		void onVideoAttachmentClick();

		// 录音取消
		void onVoiceRecordingCancle();

		// 录音结束
		void onVoiceRecordingComplete();

		// 录音启动
		void onVoiceRecordingStart();
	}

	public boolean isNeedHideAttachView() {
		// True when the attachments box or emotion box is showing or when the input method reports
		// any view active.
		return llAtachments.getVisibility() == View.VISIBLE || emotionSelector.isVisible() || imm.isActive();
	}

	/**
	 * Closes whatever is open without touching the toggle buttons or the emotion button's selected
	 * state, unlike hideEmotionBox.
	 */
	public void hideAttachView() {
		if (llAtachments.getVisibility() == View.VISIBLE) {
			llAtachments.setVisibility(View.GONE);
		}
		if (emotionSelector.isVisible()) {
			emotionSelector.hide();
		}
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void showAttachmentsBox() {
		llAtachments.setVisibility(View.VISIBLE);
	}

	public void hideAttachmentsBox() {
		llAtachments.setVisibility(View.GONE);
	}

	private void showEmotionBox() {
		emotionSelector.show();
		rivEmotions.setSelected(true);
	}

	public boolean isShowEmotion() {
		return emotionSelector.isVisible() || tempEmotionVis;
	}

	public boolean isShowRecord() {
		return btnRecord.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * True only while the record button is visible and currently pressed, i.e. a hold-to-record
	 * gesture is in progress.
	 */
	public boolean isRecordActive() {
		boolean flag = btnRecord.getVisibility() == View.VISIBLE ? true : false;
		if (flag && btnRecord.isPressed()) {
			return true;
		}
		return false;
	}

	public void hideEmotionBox() {
		emotionSelector.hide();
		rivEmotions.setSelected(false);
	}

	private void showVoiceRecordButton() {
		btnRecord.setVisibility(View.VISIBLE);
	}

	public ViewType getViewType() {
		return viewType;
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	public EditText getEtContent() {
		return etContent;
	}

	public Button getRivSend() {
		return rivSend;
	}

	public void hideVoiceInput() {
		if (rivUseVoice != null) {
			rivUseVoice.setVisibility(View.GONE);
		}
	}

	/**
	 * Back closes the attachments box first; otherwise the emotion selector decides whether it
	 * consumed the key, and the emotion box is hidden if so. The return value says whether back
	 * was consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTouched = false;
		if (isTouched == false && keyCode == KeyEvent.KEYCODE_BACK
				&& llAtachments.getVisibility() == View.VISIBLE) {
			hideAttachmentsBox();
			isTouched = true;
		}
		if (!isTouched && keyCode == KeyEvent.KEYCODE_BACK) {
			isTouched = emotionSelector.onKeyDown(keyCode, event);
			if (isTouched) {
				hideEmotionBox();
			}
		}
		return isTouched;

	}

	public LinearLayout getWidgetChatLayout() {
		return widgetChatLayout;
	}

}
