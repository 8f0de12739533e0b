/*
 * Shows today's timetable web page for the host user by filling its own intent with a title and a
 * URL built from the server host, the host user's id and today's date, then letting XxinWebView
 * load it.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.tool.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 课程表：服务器上主人当天的课程表网页
 */
public class TimeTableActivity extends XxinWebView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		getIntent().putExtra("key_title", getString(R.string.time_table)).putExtra("key_url", Constants.buildLoadTimeWebUrl(
				new HttpUtils().getHost(), ((AppContext) getApplication()).getHost().getId(), date));
		// The superclass onCreate reads key_title and key_url from this same intent, so the extras
		// must be put before this call.
		super.onCreate(savedInstanceState);
	}

	/** 注入的控件声明在 XxinWebView 中 */
	@Override
	public Class<?> getViewClass() {
		return XxinWebView.class;
	}
}
