/*
 * Shows a row of category headers above a ViewPager that holds one ApplicationListView page per
 * header, and keeps the highlighted header and the visible page in step. onCreate reads each
 * header's label from the children of llCategories in order and passes that list to PagerAdapter,
 * so page i always matches child i. Swiping a page and tapping a header both go through
 * setCurrentCategory, which moves the highlight and, when needed, the pager. curPosition is the
 * state they share: it records which header is highlighted now.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.metroui.widget.RotateImageView;

import java.util.ArrayList;
import java.util.List;

public class AddApplicationView extends FoxIocActivity {
	@ViewInject(id = R.id.btn_back)
	RotateImageView btnBack;
	@ViewInject(id = R.id.view_add_app_categories)
	LinearLayout llCategories;
	@ViewInject(id = R.id.view_add_app_pager)
	ViewPager pager;
	/**
	 * Starts at 0 because the layout is expected to show the first header highlighted;
	 * setCurrentCategory clears the highlight on whichever child this index points to.
	 */
	int curPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_add_application);
		ArrayList<String> cats = new ArrayList<String>();
		// Each child must be a LinearLayout that holds a TextView with id
		// view_add_app_categoryname, or the cast or the getText call fails; labels are collected
		// in child order so they line up with page indices.
		for(int i=0,j=llCategories.getChildCount();i < j;i++){
			final LinearLayout llCat = (LinearLayout)llCategories.getChildAt(i);
			TextView catName = (TextView) llCat.findViewById(R.id.view_add_app_categoryname);
			cats.add(catName.getText().toString());
		}
	
		PagerAdapter adapter = new PagerAdapter(cats,getSupportFragmentManager());
		pager.setAdapter(adapter);
		// After a swipe this keeps the header highlight on the page the pager now shows.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				setCurrentCategory(position);
				
			}
			
		});
		for(int i=0,j=llCategories.getChildCount();i < j;i++){
			final LinearLayout llCat = (LinearLayout)llCategories.getChildAt(i);
			TextView catName = (TextView) llCat.findViewById(R.id.view_add_app_categoryname);
			// A final copy of i is captured so each header's listener selects its own index.
			final int pos = i;
			catName.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					setCurrentCategory(pos);
					
				}
			});
		}
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					finish();
			}
		});
	}
	private void setCurrentCategory(int pos){
		// Asking for the current position does nothing. This also ends the round trip:
		// setCurrentItem fires onPageSelected, which calls back here with a position that now
		// equals curPosition.
		if(pos != curPosition){
			LinearLayout llCat = (LinearLayout)llCategories.getChildAt(pos);
			LinearLayout curCat = (LinearLayout)llCategories.getChildAt(curPosition);
			TextView curName = (TextView) curCat.findViewById(R.id.view_add_app_categoryname);
			View curBanner = curCat.findViewById(R.id.banner);
			curName.setTextColor(getResources().getColor(R.color.parent_banner_color));
			curBanner.setVisibility(View.GONE);
			TextView newName = (TextView) llCat.findViewById(R.id.view_add_app_categoryname);
			View newBanner = llCat.findViewById(R.id.banner);
			newName.setTextColor(getResources().getColor(R.color.widget_footer_card_name_pressed));
			newBanner.setVisibility(View.VISIBLE);
			curPosition = pos;
			// When the call came from a swipe the pager is already on this page, so it is not
			// moved again.
			if(pager.getCurrentItem() != curPosition){
				pager.setCurrentItem(curPosition);
			}
		}
		
	}
	
	/**
	 * Builds every page fragment up front in the constructor, one ApplicationListView per category
	 * label, and getItem hands back the stored instance for that index.
	 */
	public class PagerAdapter extends FragmentPagerAdapter{
		private List<Fragment> fragments = new ArrayList<Fragment>();
		public PagerAdapter(List<String> cats,FragmentManager fm) {
			super(fm);
			for(int i=0;i < cats.size();i++){
				ApplicationListView view = new ApplicationListView(cats.get(i));
				fragments.add(view);
			}
		}
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
}
