/*
 * Shows the class's shared files, fetched as JSON from the server for the host's class, and hands
 * transfers to ClassFileTaskService. Tapping a file opens its local copy when one exists.
 * Otherwise it starts a download, remembers the file id in openId and opens the file when a
 * "class_file_broadcast_action" broadcast reports that id. Uploads are picked from the public
 * Downloads folder and sent as an "upload" ClassFileDTO; a broadcast without file_id reloads the
 * list. The receiver is registered in onCreate and released in onDestroy.
 */
package cn.com.melrolix.qidian.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.classFileDialog;
import cn.com.melrolix.qidian.manager.dto.ClassFileDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.service.ClassFileTaskService;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 班级文件：主人所在班级的文件；点一个下载(ClassFileTaskService)后打开，已下载的直接打开；
 * “+”从存储卡的Download目录选一个文件上传到班级，传完重新取列表
 */
public class ClassFileView extends FoxIocActivity {

	@Inject
	public HttpUtils httpUtils;

	@ViewInject(id = R.id.listView)
	private ListView listView;

	private AppContext appContext;
	private List<ClassFileDTO> datas = new ArrayList<ClassFileDTO>();
	private ClassFileAdapter adapter = new ClassFileAdapter();
	/** 下载完要打开的文件id */
	private String openId;

	/** 任务完成：file_id为下载的文件，为空是上传 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without file_id is treated as a finished upload.
			String id = intent.getStringExtra("file_id");
			if (id == null) {
				// Reloads so the newly uploaded file appears in the list.
				load();
			} else if (id.equals(openId)) {
				// Cleared first, so a repeated broadcast for the same id does not open the file
				// again.
				openId = null;
				for (ClassFileDTO dto : datas) {
					if (id.equals(dto.getId())) {
						// The local path comes from the entry's name, so the entry must still be
						// in datas to be opened.
						open(localFile(dto));
					}
				}
			}
		}
	};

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
		setContentView(R.layout.class_file_layout);
		appContext = (AppContext) getApplication();
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.classfile_title);
		RotateImageView plus = headerView.getRivPlus();
		plus.setVisibility(View.VISIBLE);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseFile();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClassFileDTO dto = datas.get(position);
				// Existence alone decides; any file already at that name is opened as is.
				if (localFile(dto).exists()) {
					open(localFile(dto));
				} else {
					// Set before starting the service, so the completion broadcast can be matched
					// against it.
					openId = dto.getId();
					startTask(dto);
					FoxToast.showToast(ClassFileView.this, R.string.classfile_downloading, Toast.LENGTH_SHORT);
				}
			}
		});
		// Broadcasts sent while the activity is destroyed are not received, so a download
		// finishing then will not open by itself.
		registerReceiver(receiver, new IntentFilter("class_file_broadcast_action"));
		load();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void load() {
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<ClassFileDTO> list = null;
				// Default text for the warning toast; it is replaced by the exception message on
				// failure.
				String error = getString(R.string.no_data_msg);
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("classId", appContext.getHost().getClassId());
					// Builds <host>services/lexin/user/<host id>/class/lib/list, with classId
					// passed to formatUrl as a parameter.
					String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/user/"
							+ appContext.getHost().getId() + "/class/lib/list", params);
					list = new Gson().fromJson(httpUtils.httpGetForString(appContext, url),
							new TypeToken<List<ClassFileDTO>>() {
							}.getType());
				} catch (Exception e) {
					error = e.getMessage();
				}
				final List<ClassFileDTO> files = list;
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Null means the request or parsing failed; the previous list stays on
						// screen.
						if (files == null) {
							FoxToast.showWarning(ClassFileView.this, message, Toast.LENGTH_SHORT);
							return;
						}
						// Swaps the list reference; the adapter reads datas on every call, so
						// notifying is enough.
						datas = files;
						adapter.notifyDataSetChanged();
						if (files.isEmpty()) {
							FoxToast.showToast(ClassFileView.this, R.string.classfile_nocontent, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	private File localFile(ClassFileDTO dto) {
		// Local copies are kept by name under Constants.buildFilePath(), so two class files with
		// the same name share one local path.
		return new File(Constants.buildFilePath(), dto.getName());
	}

	private void startTask(ClassFileDTO dto) {
		Intent intent = new Intent(this, ClassFileTaskService.class);
		intent.putExtra(ClassFileTaskService.EXTRA_CLASS_FILE, dto);
		startService(intent);
	}

	private void open(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExt(file.getName()).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
	}

	/** 从Download目录选要上传的文件 */
	private void chooseFile() {
		// listFiles returns null if the folder is missing or unreadable, and the loop guard
		// handles that.
		File[] all = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		final List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		// Only plain files are offered; subfolders are skipped, and files and names stay
		// index-aligned.
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].isFile()) {
				files.add(all[i]);
				names.add(all[i].getName());
			}
		}
		if (files.isEmpty()) {
			FoxToast.showToast(this, R.string.classfile_select_no, Toast.LENGTH_SHORT);
			return;
		}
		final classFileDialog dialog = new classFileDialog(this, new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		dialog.setTitle(getString(R.string.classfile_select_file));
		dialog.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
			}
		});
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// The upload DTO carries only action, path and class id;
				// RemoteProvider.dtoAvailable accepts it as long as the path exists.
				ClassFileDTO dto = new ClassFileDTO();
				dto.setAction("upload");
				dto.setPath(files.get(position).getAbsolutePath());
				dto.setClassId(appContext.getHost().getClassId());
				startTask(dto);
				FoxToast.showToast(ClassFileView.this, R.string.classfile_uploading, Toast.LENGTH_SHORT);
			}
		});
		dialog.show();
	}

	class ClassFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the field directly, so when load() swaps datas the change shows on the next
			// notifyDataSetChanged.
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with a null parent, so the row root's own layout params are not
				// applied.
				convertView = getLayoutInflater().inflate(R.layout.item_class_file_files, null);
			}
			ClassFileDTO dto = datas.get(position);
			((TextView) convertView.findViewById(R.id.tv_file_name)).setText(dto.getName());
			((TextView) convertView.findViewById(R.id.tv_file_desc)).setText(dto.getUserName());
			((TextView) convertView.findViewById(R.id.tv_file_time)).setText(DateUtils.getDateToStr(dto.getDateline()));
			return convertView;
		}
	}
}
