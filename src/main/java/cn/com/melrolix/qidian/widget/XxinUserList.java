/*
 * A ListView with a profile header that stretches when dragged down and starts a refresh, plus a
 * tappable footer that asks for more rows. dispatchTouchEvent records the header info block's
 * bottom on ACTION_DOWN. It pushes that block down with a top margin on ACTION_MOVE. On ACTION_UP
 * it calls refresh() if the drag passed the threshold, then resets the margin. refresh() and
 * loadMoreData() show progress and hand the work to an OnTaskDoingListener. The caller must later
 * call refreshComplete() or loadMoreComplete(), because isRefreshing and isLoadingMoreData block
 * repeat requests until then.
 */
package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.entity.SpaceInfoDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

public class XxinUserList extends ListView {

	/**
	 * Scales finger travel: the refresh test uses diff times this, and the header margin uses
	 * twice this, so a 100 px drag adds 30 px of top margin.
	 */
	private static final float SCROLL_RATIO = 0.15f;
	/**
	 * Pixels the scaled drag must add to the recorded bottom before a release counts as a refresh;
	 * at the 0.15 ratio that takes a drag of at least 247 px (247 × 0.15 = 37.05).
	 */
	private static final int LEN = 37;
	private OnTaskDoingListener mOnTaskListener;

	private View headView;

	private View footerView;

	private LayoutInflater inflater;

	private Scroller mScroller;

	private float startY;

	private int left;

	private int bottom;

	private LinearLayout rlUser;

	private boolean isRefresh;

	/**
	 * Vertical drag of the current gesture, set only on ACTION_MOVE while the header sits at the
	 * top, and read on ACTION_UP.
	 */
	private int diff;

	private static final int ANIM_DURATION = 300;

	private boolean scrollerType;

	private boolean enablePullTorefresh = true;

	/**
	 * Set when a refresh starts and cleared only by refreshComplete(), so further pulls are
	 * ignored until then.
	 */
	private boolean isRefreshing;

	/**
	 * Cleared only by loadMoreComplete(); while it is true, footer taps do nothing.
	 */
	private boolean isLoadingMoreData;

	private TextView nameText;

	private TextView viewCountText;

	private TextView essayCountText;

	private CircleImageView avatarImage;

	private ProgressBar pb;

	private int bgViewH;

	private ImageView bgView;


	public XxinUserList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = LayoutInflater.from(context);
		initHeaderView(context);
		initFooterView(context);
		mScroller = new Scroller(context);
		// Turns off the platform over-scroll effect, so pulling past the top only moves the header
		// block.
		setOverScrollMode(OVER_SCROLL_NEVER);
		setSelectionFromTop(0, 0);
	}

	private ProgressBar loadingMore;

	private TextView moreText;

	private void initFooterView(Context context) {
		footerView = inflater.inflate(R.layout.user_listview_footer, null);
		moreText = (TextView) footerView.findViewById(R.id.ask_for_more);
		loadingMore = (ProgressBar) footerView
				.findViewById(R.id.rectangleProgressBar);
		footerView.setOnClickListener(loadMoreClickListener);

		addFooterView(footerView);
	}

	public void loadUserFace(BitmapManager bitManager, HttpUtils httpUtils,
			String suid, String role) {
		bitManager.loadAvatarBitmap(getContext(),
				Constants.buildLoadAvatarUrl(httpUtils.getHost(), suid), suid,
				role, avatarImage);
	}

	public void loadBgView(BitmapManager bitManager, HttpUtils httpUtils,
			String suid, boolean isDelete) {
		// When isDelete is set, the disk cache entry for the cover URL is cleared before the cover
		// is loaded again.
		if (isDelete) {
			bitManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), suid));
		}

		bitManager.loadFrontCover(Constants.buildLoadBgViewUrl(httpUtils.getHost(), suid),
				Constants.buildOriginPicturePath(), suid + ".png", bgView);
	}

	// 加载更多监听器
	private OnClickListener loadMoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A second tap during a load is ignored; the footer shows the loading text until
			// loadMoreComplete() resets it.
			if (!isLoadingMoreData) {
				loadingMore.setVisibility(View.VISIBLE);
				moreText.setText(getContext().getString(R.string.loading));
				loadMoreData();
			}
			isLoadingMoreData = true;
		}
	};

	public void removeFooterView() {
		removeFooterView(footerView);
		invalidate();
	}

	/** 加回 removeFooterView() 去掉的加载更多 */
	public void addFooterView() {
		// Only re-adds when no footer is attached, so repeated calls never stack duplicate
		// footers.
		if (getFooterViewsCount() == 0) {
			addFooterView(footerView);
		}
	}

	private void initHeaderView(Context context) {
		headView = inflater.inflate(R.layout.user_listview_header, null, false);
		nameText = (TextView) headView.findViewById(R.id.name_text);
		rlUser = (LinearLayout) headView.findViewById(R.id.view_user_info);
		viewCountText = (TextView) headView.findViewById(R.id.viewCount_text);
		essayCountText = (TextView) headView.findViewById(R.id.essayCount_text);
		avatarImage = (CircleImageView) headView
				.findViewById(R.id.user_avatar);
		pb = (ProgressBar) headView.findViewById(R.id.progress);

		bgView = (ImageView) headView.findViewById(R.id.front_cover);

		addHeaderView(headView);
	}

	public void initHeaderContent(SpaceInfoDTO spaceInfo) {
		// A null spaceInfo leaves the previous header text unchanged.
		if (spaceInfo != null) {
			getContext();
			nameText.setText(spaceInfo.getName());
			// Appending "" turns the count into text, so setText never reads it as a string
			// resource id.
			viewCountText.setText(spaceInfo.getViewCount() + "");
			essayCountText.setText(spaceInfo.getEssayCount() + "");
		}
	}

	private boolean first = true;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public ImageView getVgView() {
		return bgView;
	}

	public boolean isEnablePullTorefresh() {
		return enablePullTorefresh;
	}

	public void setEnablePullTorefresh(boolean enablePullTorefresh) {
		this.enablePullTorefresh = enablePullTorefresh;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		int action = ev.getAction();
		// 如果列表滚动未完成，就进行ListView滚动处理
		boolean onTouchEvent;
		// While the scroller is still running, touches go straight to the list's own handling and
		// the header is not stretched.
		if (!mScroller.isFinished()) {
			onTouchEvent = super.onTouchEvent(ev);
		} else if (headView == null) {
			onTouchEvent = super.onTouchEvent(ev);
		} else {

			switch (action) {

			case MotionEvent.ACTION_DOWN:
				// Captures the info block's geometry at gesture start; MOVE measures the drag
				// against startY and bottom.
				left = rlUser.getLeft();
				bottom = rlUser.getBottom();
				bgViewH = rlUser.getHeight();

				startY = y;
				break;
			case MotionEvent.ACTION_UP:
				// Releases of 10 px or less never refresh, even if isRefresh was set earlier in
				// the gesture.
				if (diff > 10) {
					scrollerType = true;
					if (isRefresh && !isRefreshing) {
						isRefreshing = true;
						if (this.enablePullTorefresh)
							refresh();
						isRefresh = false;
					}
				}
				// The margin is reset on every release, snapping the stretched block back whether
				// or not a refresh began.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rlUser
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				rlUser.setLayoutParams(params);

				break;

			case MotionEvent.ACTION_MOVE:
				if (headView.isShown() && (headView.getTop() >= 0)) {
					diff = (int) (y - startY);
					// For example, with bottom 400 and a drag of 300, this gives 445, which passes
					// 437 and arms the refresh.
					int currentHeight = (int) (bottom + (diff) * SCROLL_RATIO);
					if (currentHeight >= bottom + LEN) {
						isRefresh = true;
					}
					scrollerType = false;
					// Upward drags leave the margin alone and only update diff.
					if (diff > 0) {
						params = (ViewGroup.MarginLayoutParams) rlUser
								.getLayoutParams();
						params.setMargins(0, (int) (diff * SCROLL_RATIO * 2),
								0, 0);
						rlUser.setLayoutParams(params);
					}
				}

				break;
			default:
				break;
			}
			// Events in this branch are still dispatched normally, so the list keeps scrolling
			// while the header stretches.
			onTouchEvent = super.dispatchTouchEvent(ev);
		}
		return onTouchEvent;
	}

	private void refresh() {
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}

		if (mOnTaskListener != null) {
			mOnTaskListener.refreshingData();
		}
	}

	@Override
	public void computeScroll() {
		// Redraws for as long as the scroller reports a changing offset.
		if (mScroller.computeScrollOffset()) {
			invalidate();
			if (!mScroller.isFinished()) {
			}
		}
	}

	/**
	 * Also restores the footer's "click to load more" text.
	 */
	public void refreshComplete() {
		if (pb != null)
			pb.setVisibility(View.GONE);
		isRefreshing = false;
		moreText.setText(getContext().getString(R.string.click_loadmore));
	}

	public void loadMoreComplete() {
		isLoadingMoreData = false;
		loadingMore.setVisibility(View.GONE);
		moreText.setText(getContext().getString(R.string.click_loadmore));
	}

	public void setOnTaskListener(OnTaskDoingListener onTaskListener) {
		this.mOnTaskListener = onTaskListener;
	}

	public interface OnTaskDoingListener {

		public void refreshingData();

		public void loadMoreData();

	}

	private void loadMoreData() {
		loadingMore.setVisibility(View.VISIBLE);
		if (mOnTaskListener != null) {
			mOnTaskListener.loadMoreData();
		}
	}

}
