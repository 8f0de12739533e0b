/*
 * Loads the current host's course messages from the server once and shows them in a list. onCreate
 * builds the request URL, then fetches and parses the JSON on the app executor. The result is
 * posted through the main-thread handler, which appends it to datas and notifies MessageAdapter.
 * The adapter reads datas on every redraw, so datas must change only on the main thread.
 * getMessageType turns each message's ExamMessageEnum into the label that ends its row text.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.enums.ExamMessageEnum;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程消息：作业、课堂、测试的提醒，最新在前
 */
public class ExamMessagesActivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.list)
	private ListView lvMessages;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private List<PmClassifyDTO> datas = new ArrayList<PmClassifyDTO>();
	private MessageAdapter adapter = new MessageAdapter();
	/**
	 * The Handler is created while the activity is being constructed on the main thread, so
	 * everything posted to it runs on that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_messages_layout);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.view_title_exam_message);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvMessages.setAdapter(adapter);
		final String url = httpUtils.getHost() + "services/lexin/course/" + appContext.getHost().getId() + "/messages";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<PmClassifyDTO> list = null;
				String error = null;
				try {
					// Any failure, network or parsing, is caught here and only its message is
					// kept, so list stays null.
					list = new Gson().fromJson(httpUtils.httpGetForString(ExamMessagesActivity.this, url), new TypeToken<List<PmClassifyDTO>>() {
					}.getType());
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getMessage();
				}
				final List<PmClassifyDTO> result = list;
				final String msg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A body that parses to null without an exception leaves both result and
						// msg null, so nothing is added and no toast is shown.
						if (result != null) {
							datas.addAll(result);
							adapter.notifyDataSetChanged();
						} else if (msg != null) {
							FoxToast.showException(ExamMessagesActivity.this, msg, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	private String getMessageType(ExamMessageEnum examType) {
		if (ExamMessageEnum.course_homework.equals(examType)) {
			return getString(R.string.hw_homework_title);
		} else if (ExamMessageEnum.course_media.equals(examType)) {
			return getString(R.string.titile_header);
		} else if (ExamMessageEnum.course_quiz.equals(examType)) {
			return getString(R.string.titile_exam_header);
		}
		// Any other type, including null, gives an empty label, so the row text ends with the
		// action string.
		return "";
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row is inflated against the list but not attached, so it gets the list's
				// layout params without being added twice.
				convertView = getLayoutInflater().inflate(R.layout.item_exam_message, parent, false);
			}
			// Row text is the sender name, then the action string chosen by the host's role, then
			// the type label.
			PmClassifyDTO dto = datas.get(position);
			// 学生看到老师布置的，老师看到学生提交的
			int action = appContext.getHost().isStudent() ? R.string.tv_send_someone_send : R.string.tv_send_someone_submit;
			((TextView) convertView.findViewById(R.id.tv_content)).setText(dto.getName() + getString(action) + getMessageType(dto.getNtype()));
			((TextView) convertView.findViewById(R.id.tv_date)).setText(DateUtils.getDateToStr(dto.getSendTime()));
			// GONE rather than INVISIBLE, so a read message's dot takes no space in the row.
			convertView.findViewById(R.id.new_msg_dot).setVisibility(dto.isHasNew() ? View.VISIBLE : View.GONE);
			return convertView;
		}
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
