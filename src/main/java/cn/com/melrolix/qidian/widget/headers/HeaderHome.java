/*
 * Wires the home screen's header bar. A filter area opens a popup that chooses which tweet list
 * Home shows, and a plus button opens a popup that picks the kind of post to write. layoutView
 * returns null; onCreate looks up the controls inside the view passed to the constructor, so it
 * must run before any click can be handled. Each popup's buttons get listeners that act and then
 * dismiss it. Its dismiss listener restores the arrow or plus icon that was changed when it
 * opened.
 */
package cn.com.melrolix.qidian.widget.headers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.FakeActivity;
import cn.com.melrolix.qidian.dialog.PostTypeChooser;
import cn.com.melrolix.qidian.dialog.TweetFilterChooser;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;
import cn.com.melrolix.qidian.view.Home;
import cn.com.melrolix.qidian.view.NotePubView;
import cn.com.melrolix.qidian.view.TweetView;

import com.cysano.metroui.widget.RotateImageView;

public class HeaderHome extends FakeActivity {
	
	private View view;
	private View headerBar;
	private TextView curViewText;
	private ImageView imgFilterArrow;
	private LinearLayout llFilter;
	private RotateImageView btnPost;
	
	private Home home;

	/**
	 * h receives the filter choice and supplies strings and the Activity; v is the already
	 * inflated header.
	 */
	public HeaderHome(Home h, View v) {
		home = h;
		view = v;
	}
	
	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		llFilter = (LinearLayout) view.findViewById(R.id.view_home_header_ll_filter);
		headerBar = view.findViewById(R.id.view_home_header_bar);
		curViewText = (TextView) view.findViewById(R.id.view_home_header_curfilter);
		imgFilterArrow = (ImageView) view.findViewById(R.id.view_home_header_img_down);
		btnPost = (RotateImageView) view.findViewById(R.id.view_home_header_btn_plus);
		
		llFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new chooser is built on each tap and anchored to the header bar.
				TweetFilterChooser chooser = new TweetFilterChooser(view.getContext(), headerBar);
				// This local view shadows the field; the three buttons are looked up in the
				// popup's own layout.
				View view = chooser.view;
				Button btnSchool = (Button) view.findViewById(R.id.view_home_header_imgbtn_school);
				Button btnClass = (Button) view.findViewById(R.id.view_home_header_imgbtn_class);
				Button btnMy = (Button) view.findViewById(R.id.view_home_header_imgbtn_me);
				
				View.OnClickListener tweetFilterListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.view_home_header_imgbtn_school:
								// The school filter passes 0 directly, while the class and mine
								// filters use TweetView constants; the label text follows each
								// choice.
								home.setTweetType(0);
								curViewText.setText(home.getString(R.string.view_title_school_ring));
								break;
							case R.id.view_home_header_imgbtn_class:
								home.setTweetType(TweetView.TYPE_CLASS);
								curViewText.setText(home.getString(R.string.view_title_class_ring));
								break;
							case R.id.view_home_header_imgbtn_me:
								home.setTweetType(TweetView.TYPE_MINE);
								curViewText.setText(home.getString(R.string.my));
								break;
							default:
								// Any other id is only logged, and the popup is still dismissed
								// below.
								Log.v("HeaderView", "Invalid button clicked on header home");
						}
						chooser.dismiss();
					}
				};
				
				btnSchool.setOnClickListener(tweetFilterListener);
				btnClass.setOnClickListener(tweetFilterListener);
				btnMy.setOnClickListener(tweetFilterListener);
				
				// The arrow points up while the popup is open; the dismiss listener below turns it
				// back down.
				imgFilterArrow.setImageResource(R.drawable.icon_arrow_up_gray_small);
				chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {
					@Override
					public void onDismiss(View v) {
						imgFilterArrow.setImageResource(R.drawable.icon_arrow_bottom_gray_small);
					}
				});
				chooser.show();
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PostTypeChooser chooser = new PostTypeChooser(view.getContext(), headerBar);
				View view = chooser.view;
				Button btnPostText = (Button) view.findViewById(R.id.view_home_header_post_text_image);
				Button btnPostAudio = (Button) view.findViewById(R.id.view_home_header_post_audio);
				
				btnPostText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity act = home.getActivity();
						Intent intent = new Intent(act, NotePubView.class);
						// NotePubView gets an id under key_main_menu_id: the text option sends the
						// main menu's note-words id, the audio option below sends its own button
						// id.
						intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_words);
						// The popup is dismissed before the new Activity starts, so it is not left
						// open behind the new screen.
						chooser.dismiss();
						act.startActivity(intent);
					}
				});
				
				btnPostAudio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity act = home.getActivity();
						Intent intent = new Intent(act, NotePubView.class);
						intent.putExtra("key_main_menu_id", R.id.view_home_header_post_audio);
						chooser.dismiss();
						act.startActivity(intent);
					}
				});
				
				chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {
					@Override
					public void onDismiss(View v) {
						btnPost.setImageResource(R.drawable.plus_white);
					}
				});
				// The plus icon is swapped for an up arrow while the popup is open and reset to
				// plus_white on dismiss.
				btnPost.setImageResource(R.drawable.icon_arrow_up);
				chooser.show();
			}
		});
	}
}
