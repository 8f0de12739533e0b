/*
 * Activity that only shows the coming-soon layout. It supplies the base class's hooks with
 * beans.xml as the bean location and its own runtime class as the view class.
 */
package cn.com.melrolix.qidian.homework.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

public class HomeworkSelectClassroomView extends FoxIocActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_app_coming_soon);
	}
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
