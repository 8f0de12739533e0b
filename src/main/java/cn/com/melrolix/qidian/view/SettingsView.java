/*
 * Drives the settings tab: it shows the signed-in host's avatar, name, signature and role-based
 * credit labels, and sends taps on each row to another screen. Changing the avatar is a chain of
 * activity results. A two-item dialog starts a gallery pick or a camera capture, and that result
 * goes to a crop action that writes to photoName. The crop result is decoded, rotated, stored and
 * uploaded on the app executor, and the worker reports back through MyHandler on the main thread.
 * A broadcast receiver and a SignatureManager observer, added in onCreateView and removed in
 * onDestroyView, keep the related-me badge and the signature and credit labels current.
 */
package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.album.model.SignatureModel;
import cn.com.melrolix.qidian.album.task.SignatureManager;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.manager.tweet.SettingService;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.widget.CircleImageView;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.com.melrolix.tweet.exception.SettingException;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Settings fragment whose injected views are bound through the ViewInject annotations below.
 */
public class SettingsView extends FoxIocFragment {
	public static final String TAG = "Xiaoxin-SettingsView";

	/**
	 * Codes used as msg.what for MyHandler; the error code carries its text in msg.obj.
	 */
	public static final int VIEW_STATE_SETTING_ERROR = -1;
	public static final int VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS = 1;

	@ViewInject(id = R.id.view_settings_account_manager_ll)
	private LinearLayout llAccountManage;
	@ViewInject(id = R.id.view_settings_user)
	private RelativeLayout llUser;
	@ViewInject(id = R.id.view_settings_general_ll)
	private LinearLayout llGeneralSettings;
	@ViewInject(id = R.id.view_settings_about_xxin_ll)
	private LinearLayout llAboutXxin;
	@ViewInject(id = R.id.view_settings_signature_ll)
	private LinearLayout llSignature;
	@ViewInject(id = R.id.view_settings_signature_tv)
	private TextView tvSignature;
	@ViewInject(id = R.id.view_settings_username)
	private TextView tvUserName;
	@ViewInject(id = R.id.view_settings_status)
	private TextView tvUserStatus;
	@ViewInject(id = R.id.view_settings_photo)
	private CircleImageView ivPhoto;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	@ViewInject(id = R.id.view_settings_offline)
	private TextView btnOffline;

	@ViewInject(id = R.id.view_settings_praise_ll)
	private LinearLayout llPraise;
	// 反馈
	@ViewInject(id = R.id.view_settings_feedback_ll)
	private LinearLayout llFeedback;
	@ViewInject(id = R.id.view_settings_feeds)
	LinearLayout llFeeds;
	@ViewInject(id = R.id.view_settings_related_me_ll)
	LinearLayout llRelatedMe;
	@ViewInject(id = R.id.view_settings_draft_box)
	private LinearLayout draftBox; // 草稿箱

	@ViewInject(id = R.id.setting_score_tv)
	TextView scoreTextView;
	@ViewInject(id = R.id.setting_level_tv)
	TextView levelTextView;
	// 头像原图
	private Bitmap originPic;
	/**
	 * Two-item chooser; list position 0 starts the gallery pick and position 1 starts the camera.
	 */
	private FoxListViewDialog dialogOperater;

	/**
	 * Set either from the gallery result or by getCameraTempFile before the camera starts; the
	 * camera branch of onActivityResult crops whatever this holds.
	 */
	private Uri origUri; // 刚拍照存的照片路径
	private AppContext appContext;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private DbUtils db;
	private ContactItem host;
	private BitmapManager bitmapManager;
	// 拍照存的照片路径
	private String photoName = Constants.buildOriginPictureName(StringUtils
			.getUUID() + ".png");
	/**
	 * onActivityResult sets this to false, so the onResume that follows a picker or crop result
	 * skips the avatar reload once and resets it to true.
	 */
	private Boolean isDeleteCache = true; // 删除头像缓存

	@Inject
	private SettingService settingService;

	/**
	 * Posts upload results back to the main thread; it holds the fragment only weakly.
	 */
	private MyHandler settingHandler = new MyHandler(this);

	private MessageCount messageCount;

	@ViewInject(id = R.id.relatede_me_new_msg_count)
	private TextView relatedCountView;

	/**
	 * Only raises the badge: a null or zero count leaves the current text as it is, unlike
	 * setViewCount, which would hide it. For example, count 3 shows "3".
	 */
	private void freshNewCount(MessageCount messageCount) {
		if (messageCount != null && messageCount.getCount() > 0) {
			setViewCount(relatedCountView, messageCount.getCount());
		}
	}

	/*
	 * 更新TextView,显示@最新人的个数
	 */
	private void setViewCount(TextView tv, int count) {
		// The text is written even when the badge is then hidden, so a count of 0 sets "0" and
		// hides it; negative counts also hide it.
		tv.setText(count + "");
		if (count <= 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Signature updates reach setSignature through this observer until onDestroyView deletes
		// it.
		SignatureManager.getInstance().addObserver(observer);

		View view = inflater.inflate(R.layout.view_settings, null);
		view.setFadingEdgeLength(0);

		appContext = (AppContext) getActivity().getApplication();
		bitmapManager = new BitmapManager(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.pic_image_not_found_thumb));
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", getActivity());
		// Database handle used only by the logout handler's DELETE statements.
		db = FoxDB.create(getActivity(), Constants.DB_NAME, Constants.DB_VERSION);

		// 控制分数可见性 begin
		// 老师
		if ("teacher".equals(appContext.getHostRole())) {
			// Only the roles "teacher" and "student" change these labels; any other role keeps the
			// layout's default visibility.
			scoreTextView.setVisibility(View.VISIBLE);
			scoreTextView.setText(getString(R.string.level_score)
					+ appContext.creditGet());
		}
		// 学生
		if ("student".equals(appContext.getHostRole())) {
			scoreTextView.setVisibility(View.VISIBLE);
			levelTextView.setVisibility(View.VISIBLE);
			// Student level line, e.g. level 3 with 120 credits reads "LV3(120)"; the score line
			// is the level_up string formatted with creditLast.
			levelTextView.setText("LV" + appContext.creditLevel() + "("
					+ appContext.creditGet() + ")");
			scoreTextView.setText(getString(R.string.level_up,
					appContext.creditLast()));
		}
		// 控制分数可见性 end

		setViewCount(relatedCountView,
				AppContext.getMessageCount() == null ? 0 : AppContext
						.getMessageCount().getCount());

		llAccountManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SettingsAccountsView.class);
				startActivity(intent);
			}
		});

		llGeneralSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						GeneralSettingsView.class);
				startActivity(intent);
			}
		});

		// Logout steps in order: clear group data, empty the contact table (a failure is only
		// logged, so logout goes on), drop remember-account, stop MessageService, clear context
		// data, then delete account rows.
		btnOffline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appContext.setGroupList(null);// 重置群数据
				try {
					db.getDatabase().execSQL("DELETE FROM tb_contact_user");
				} catch (Exception e) {
					Log.e(TAG, "delete 联系人表 error:" + e.getMessage());
				}

				sharedPreferenceUtils.put("key_is_remember_account", false);

				final Intent msgIntent = new Intent(getActivity(),
						MessageService.class);
				appContext.stopService(msgIntent);

				appContext.clearAllContextData();

				try {
					String sql = "DELETE FROM tb_account";
					db.getDatabase().execSQL(sql);
					// Runs only if the DELETE above succeeds, since both share one try block.
					appContext.removeDefaultAccount();
				} catch (Exception e) {
					Log.e(TAG, "delete tb_account error:" + e.getMessage());
					e.printStackTrace();
				}

				Intent intent = new Intent(getActivity(), LoginView.class);
				startActivity(intent);

				// The hosting activity is finished only when it is Main; in any other host the
				// login screen is stacked on top.
				if (getActivity() instanceof Main) {
					((Main) (getActivity())).onFinish();
				}
			}
		});

		// 定义可被点击的头像与相关对象
		List<TagItem> operationsList = new ArrayList<TagItem>();
		// Insertion order fixes the positions that onItemClick switches on.
		operationsList.add(new TagItem(getString(R.string.from_album)));
		operationsList.add(new TagItem(getString(R.string.from_camara)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList,
				false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(),
				R.string.view_settings_head_change, adtReceiver);
		dialogOperater
				.setOnDialogDisplayListener(
						new FoxListViewDialog.OnDialogDisplayListener() {

							@Override
							public void onDialogShow() {
								// The dialog is flushed on every show.
								dialogOperater.flush();
							}

							@Override
							public void onDialogHide() {
							}
						})
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions other than 0 and 1 do nothing.
						switch (position) {
						// 从图库选
						case 0: {
							// Picks from external image media of any image type; the album case in
							// onActivityResult reads the chosen Uri from data.getData().
							Intent intentAlbum = new Intent(Intent.ACTION_PICK,
									null);
							// 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
							intentAlbum.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							SettingsView.this.startActivityForResult(
									intentAlbum, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM);
							break;
						}

						// 拍照
						case 1: {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra("orientation", false);
							// Capture is written to the photoName file; getCameraTempFile also
							// saves that Uri in origUri, because the camera case does not read the
							// returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									getCameraTempFile());
							startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA);
							break;
						}
						}
					}
				});

		// 点击头像
		ivPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogOperater.show();
			}
		});

		// 用户中心
		llUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// host is assigned in onResume; the user center gets its id, the self type and its
				// role.
				intent.putExtra("key_user_center_id", host.getId());
				intent.putExtra(SignatureActivity.TYPE,
						SignatureActivity.TYPE_SELF);
				intent.putExtra(SignatureActivity.ROLE, host.getRole());
				intent.setClass(getActivity(), SignatureActivity.class);
				startActivity(intent);
			}
		});

		// 个人动态
		llFeeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.toUserCenter(getActivity(), appContext.getHost()
						.getId(), appContext.getHostRole());
			}
		});

		// 相关我的
		llRelatedMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				// The AT_HAS_NO broadcast also reaches this fragment's own receiver, which zeroes
				// the badge again. The shared count is reset and Main's tab badge refreshed before
				// the screen opens.
				getActivity().sendBroadcast(new Intent(
						"cn.com.melrolix.Message.AT_HAS_NO"));
				setViewCount(relatedCountView, 0);

				AppContext.getMessageCount().setCount(0);
				initMeTabCount();

				intent.setClass(getActivity(), RelatedMeActivity.class);
				startActivity(intent);
			}
		});

		// Parent accounts do not see the praise row.
		if (appContext.getHost().isParent()) {
			llPraise.setVisibility(View.GONE);
		}
		// 反馈
		llFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到答疑老师聊天记录中
				gotoChatView();
			}
		});
		// 关于小新
		llAboutXxin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getActivity(),
						AboutxxinView.class);
				startActivity(intent);
			}
		});

		// 签名
		llSignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing the signature requires OperAuthorVerify; otherwise the join-class dialog
				// is shown. The current status is passed as def_sign.
				if (!appContext.OperAuthorVerify()) {
					UIhelper.showJoinClassDialog(getActivity(), null);
				} else {
					Intent intent = new Intent(getActivity(),
							PublishSignActivity.class);
					intent.putExtra("def_sign", host.getStatus());
					startActivity(intent);
				}
			}
		});

		// 草稿箱
		draftBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ViewDraftBox.class);
				startActivity(intent);
			}
		});

		// The receiver listens for three actions and is unregistered in onDestroyView.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.melrolix.Settings.ACCOUNT_CHANGED");
		filter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.melrolix.Message.AT_HAS_NO");
		getActivity().registerReceiver(broadcastReceiver, filter);
		return view;
	}

	/**
	 * The cast requires the fragment to be hosted by Main.
	 */
	public void initMeTabCount() {
		((Main) getActivity()).flushFragmentViewTabCount(this, 0);
	}

	@Override
	public void onResume() {
		// host is re-read on each resume, so edits made on other screens show up in the signature
		// and the name.
		host = appContext.getHost();
		if (!StringUtils.isEmpty(host.getStatus())) {
			tvSignature.setText(host.getStatus());
		} else {
			tvSignature.setText(R.string.view_settings_signature_nodata);
		}

		// With a photo, the avatar is loaded, its cached copy for the URL is cleared, and it is
		// loaded again, so a new image at the same URL is fetched. Without a photo the default
		// drawable is shown.
		if (isDeleteCache) {
			// 删除头像缓存
			FoxBitmap photo = host.getPhoto();
			if (photo == null) {
				ivPhoto.setImageResource(R.drawable.photo_default);
			} else {
				bitmapManager.loadAvatarBitmap(appContext, photo.getUrl(),
						photo.getId(), host.getRole(), ivPhoto);
			}
			if (photo != null) {
				bitmapManager.clearAvatarCache(photo.getUrl());
				bitmapManager.loadAvatarBitmap(appContext, photo.getUrl(),
						photo.getId(), host.getRole(), ivPhoto);
			}

		} else
			isDeleteCache = true;

		tvUserName.setText(host.getName());

		super.onResume();
		// Page tracking starts here and ends in onPause under the same page name.
		StatService.trackBeginPage(appContext,
				getString(R.string.widget_footer_me));
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(AppContext.getInstance(), AppContext
				.getInstance().getString(R.string.widget_footer_me));
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(broadcastReceiver);

		SignatureManager.getInstance().deleteObserver(observer);

		super.onDestroyView();
	}

	private void toAtMeView() {
		// Opens TweetCommonView with the ViewType's string form under key_view_type; the two
		// methods below differ only in the ViewType.
		final Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type",
				ViewType.TWEET_AT_ME.toString());
		startActivity(intent);
	}

	private void toCommentAtMeView() {
		final Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type",
				ViewType.TWEET_COMMENT_AT_ME
						.toString());
		startActivity(intent);
	}

	private void toPraiseAtMeView() {
		final Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type",
				ViewType.TWEET_PRAISE_ME.toString());
		startActivity(intent);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// Cancelled or failed results leave the dialog open and isDeleteCache unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// 获得信息
			dialogOperater.dismiss();
			switch (requestCode) {
			// 从图库中选择图片
			case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM:
				// The gallery Uri is kept in origUri, then sent to crop.
				origUri = data.getData();// 取出系统返回的相册图片
				startActionCrop(origUri);
				break;
			// 调用摄像头拍照
			case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				startActionCrop(origUri);// 拍照后裁剪
				break;
			// Crop was told to write to photoName, so the upload reads that same path.
			case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_GETIMAGE_BY_CROP:
				// 裁剪图片后
				updateHeadToServer(photoName);
				break;
			}

			isDeleteCache = false;// 否：删除缓存
		}
	}

	/**
	 * 上传裁剪后的头像
	 */
	private void updateHeadToServer(String picturePath) {

		final BitmapFactory.Options opts = BitmapUtils.unOomOpts();
		// Decodes at a quarter of the width and height, e.g. 600x600 becomes 150x150, one
		// sixteenth of the pixels.
		opts.inSampleSize = 4;
		originPic = BitmapFactory.decodeFile(picturePath, opts);

		// 判断图片角度 并旋转
		int degree = PhoneUtils.readPictureDegree(picturePath);
		// Rotates only when the degree read from the file is nonzero, e.g. 90.
		if (degree != 0) {
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}

		// 缓存设置
		FoxBitmap foxBitmap = host.getPhoto();// 取原图路径
		// The bitmap and Uri are set on the host's photo object, which must be non-null here; the
		// Uri is the contact photo path followed by the photo id.
		host.getPhoto().setBitmap(originPic);
		foxBitmap.setUri(Constants.buildContactPhotoPath() + foxBitmap.getId());// 本地图片的相对路径

		// 转为服务器可识别的json数据并持久化本地
		// 不导出实体中没有用@Expose注解的属性
		GsonBuilder gb = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		// Only fields marked with @Expose go into the photo JSON sent to the server.
		Gson gson = gb.create();
		Contact contact = new Contact();
		contact.setPhotoJson(gson.toJson(foxBitmap));

		BitmapUtils.persistImageToSdCard(Constants.buildContactPhotoPath(),
				foxBitmap.getId(), originPic);

		// The loading box stays up until the handler's success message runs setHeadPicture.
		vLoading.setVisibility(View.VISIBLE);

		// The upload runs on the app executor, off the main thread.
		appContext.getExecutor().execute(new UpdateHeadToServer(contact));

	}

	/**
	 * Sends the prepared Contact with the host id, then removes the local copy and the cached
	 * avatar.
	 */
	private class UpdateHeadToServer implements Runnable {
		Contact contact;

		private UpdateHeadToServer(Contact contact) {
			this.contact = contact;
		}

		@Override
		public void run() {
			// 修改是否成功
			try {
				// The local file named by host id and the old cached avatar are removed only when
				// this call returns without throwing.
				settingService.changeHeadPicture(host.getId(), contact,
						getActivity());// 修改头像
				// 同时删除本地文件
				FileUtils.deleteFile(Constants.buildContactPhotoPath() + "/"
						+ appContext.getHost().getId());// 本地图片缓存文件的相对路径,清除多余的缓存
				// 删除老头像的缓存
				bitmapManager.clearAvatarCache(host.getPhoto().getUrl());

			} catch (SettingException e) {
				// Errors are posted as VIEW_STATE_SETTING_ERROR and shown as a warning toast on
				// the main thread.
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			}
			// Sent after the try block whether or not an exception was caught, so the loading box
			// is hidden in both cases.
			settingHandler
					.sendEmptyMessage(VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS);
			originPic.recycle();
		}
	}

	/**
	 * 设置头像
	 */
	private void setHeadPicture() {
		// Runs on the main thread via MyHandler. A null photo shows default_avatar; otherwise it
		// loads by URL, id and role.
		FoxBitmap foxBitmap = host.getPhoto();
		if (foxBitmap == null) {
			ivPhoto.setImageResource(R.drawable.default_avatar);
		} else {
			bitmapManager.loadAvatarBitmap(appContext, foxBitmap.getUrl(),
					foxBitmap.getId(), host.getRole(), ivPhoto);
		}

		vLoading.setVisibility(View.GONE);
	}

	/**
	 * Wraps the text in a VIEW_STATE_SETTING_ERROR message.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_SETTING_ERROR;
		msg.obj = errorMsg;
		settingHandler.sendMessage(msg);
	}

	private void showErrorMessage(String errorMsg) {
		FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
	}

	/**
	 * Static, so it has no implicit outer reference. Messages that arrive after the fragment is
	 * collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SettingsView> reference;

		public MyHandler(SettingsView fragment) {
			this.reference = new WeakReference<SettingsView>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsView fragment = reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// 设置头像成功
			case VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS:
				fragment.setHeadPicture();
				break;
			// Error
			case VIEW_STATE_SETTING_ERROR:
				String errorMsg = (String) msg.obj;
				fragment.showErrorMessage(errorMsg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public String getBeanLocation() {
		// Resource name passed to the FoxIocFragment base for bean lookup.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * 跳转到聊天界面
	 */
	private void gotoChatView() {
		// Opens a chat with the fixed contact id "10"; the group lookup below uses the same id as
		// 10L, so the two must stay equal.
		Intent chat = new Intent(getActivity(), ChatView.class);
		chat.putExtra("key_contact_id", "10");
		// 根据群联系人id,找话题和群的联系人
		ContactItem groupContactItem = AppContext
				.getInstance().getGroupContactItem(10L,
						"\u80b2\u6559\u5c0f\u79d8\u4e66",
						"system");
		chat.putExtra("key_contact_item",
				groupContactItem);
		startActivity(chat);
	}

	private Uri getCameraTempFile() {
		// The camera target is the photoName path. The Uri is also kept in origUri for the crop
		// step.
		File photo = new File(photoName);
		Uri orignUri = Uri.fromFile(photo);
		this.origUri = orignUri;
		return orignUri;
	}

	private void startActionCrop(Uri data) {
		// Asks for a 150x150 crop at quality 100 written to photoName; the result comes back as
		// REQUEST_TYPE_GETIMAGE_BY_CROP.
		Intent intent = new Intent(
				cn.com.melrolix.qidian.utils.Constants.ACTION_CROP);
		intent.putExtra("output", photoName);
		intent.putExtra("uri", data);// 直接传入图片路径
		intent.putExtra("outputX", 150); // 图片输出大小
		intent.putExtra("outputY", 150);
		intent.putExtra("quality", 100);// 输出图片质量
		startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_GETIMAGE_BY_CROP);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// ACCOUNT_CHANGED is ignored. MESSAGE_RECEIVED can only raise the badge, through
			// freshNewCount. AT_HAS_NO hides it.
			if ("cn.com.melrolix.Settings.ACCOUNT_CHANGED".equals(intent.getAction())) {
				// 切换账号时不做处理
			} else if ("cn.com.melrolix.Message.MESSAGE_RECEIVED"
					.equals(intent.getAction())) {
				freshNewCount(AppContext.getMessageCount());// 刷新消息个数
			} else if ("cn.com.melrolix.Message.AT_HAS_NO"
					.equals(intent.getAction())) {
				// 有人@我的数量已经清空
				setViewCount(relatedCountView, 0);
			}
		}
	};

	private Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// The observable's payload is cast to SignatureModel.
			setSignature((SignatureModel) data);
		}
	};

	private void setSignature(SignatureModel sgem) {
		// Null or unsuccessful results change nothing.
		if (sgem == null || !sgem.isSuccess()) {
			return;
		}

		SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
		// Each credit key is removed when its value is null rather than stored as null.
		AppContext.getInstance().getHost().setStatus(sgem.getStatus());
		if (sgem.getCreditGet() == null) {
			sp.remove("key_creditGet");
		} else {
			sp.put("key_creditGet", sgem.getCreditGet());
		}
		if (sgem.getCreditLast() == null) {
			sp.remove("key_creditLast");
		} else {
			sp.put("key_creditLast", sgem.getCreditLast());
		}
		if (sgem.getCreditLevel() == null) {
			sp.remove("key_creditLevel");
		} else {
			sp.put("key_creditLevel", sgem.getCreditLevel());
		}

		// host is null until the first onResume, hence the check.
		if (host != null && !StringUtils.isEmpty(host.getStatus())) {
			tvSignature.setText(host.getStatus());
		} else {
			tvSignature.setText(R.string.view_settings_signature_nodata);
		}

		// 控制分数可见性 begin
		// 老师
		if ("teacher".equals(appContext.getHostRole())) {
			// Repeats the role-based credit display from onCreateView, so new credit values appear
			// at once.
			scoreTextView.setVisibility(View.VISIBLE);
			scoreTextView.setText(getString(R.string.level_score)
					+ appContext.creditGet());
		}
		// 学生
		if ("student".equals(appContext.getHostRole())) {
			scoreTextView.setVisibility(View.VISIBLE);
			levelTextView.setVisibility(View.VISIBLE);
			levelTextView.setText("LV" + appContext.creditLevel() + "("
					+ appContext.creditGet() + ")");
			scoreTextView.setText(getString(R.string.level_up,
					appContext.creditLast()));
		}
	}
}
