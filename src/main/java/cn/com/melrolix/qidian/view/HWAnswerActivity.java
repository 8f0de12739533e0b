/*
 * Shows one student's submitted homework from the intent extras. The header title is the student
 * name, the date comes from StudentDateline, and each answer gets one view in the order given.
 * Picture answers become ImageViews that BitmapManager loads from the picture URL. File answers
 * become TextViews whose text loadText fetches on the executor and sets on the UI thread. Answers
 * of any other type are skipped.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.homeworkdto.HWStudentWorksDTO.Answer;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;

/**
 * 一个学生交的作业：文字(文本附件的内容)和图片。extras：StudentWorks(答案附件)、StudentName、StudentDateline
 */
public class HWAnswerActivity extends FoxIocActivity {

	@Inject
	public HttpUtils httpUtils;
	@ViewInject(id = R.id.tv_date)
	private TextView tvDate;
	@ViewInject(id = R.id.attachments)
	private LinearLayout box;

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_student_work_list_layout);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("StudentName");
		// Without a StudentName extra, the header falls back to the generic answer title.
		if (name != null) {
			headerView.setTitle(name);
		} else {
			headerView.setTitle(R.string.hw_homework_answer_title);
		}
		// A missing dateline defaults to 0, which is formatted like any other timestamp.
		tvDate.setText(DateUtils.getDateToStr(getIntent().getLongExtra("StudentDateline", 0)));
		ArrayList<Answer> answers = getIntent().getParcelableArrayListExtra("StudentWorks");
		BitmapManager bitmapManager = new BitmapManager(this);
		// The null check sits in the loop condition, so a missing list simply shows no answers.
		for (int i = 0; answers != null && i < answers.size(); i++) {
			String id = answers.get(i).getId();
			if ("picture".equals(answers.get(i).getType())) {
				ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				// Each view is added before its content loads, so the order in box always matches
				// the answer order, whatever order the loads finish in.
				box.addView(iv);
				bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils.getHost(), id), Constants.buildPicturePath(), id, iv);
			} else if ("file".equals(answers.get(i).getType())) {
				TextView tv = new TextView(this);
				box.addView(tv);
				loadText(id, tv);
			}
		}
	}

	private void loadText(final String id, final TextView tv) {
		((AppContext) getApplication()).getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String text;
				try {
					text = httpUtils.httpGetForString(HWAnswerActivity.this, Constants.buildFileUrl(httpUtils.getHost(), id));
				} catch (HttpException e) {
					// If the HTTP request fails, the exception message is shown in place of the
					// file text.
					text = e.getMessage();
				}
				final String shown = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv.setText(shown);
					}
				});
			}
		});
	}
}
