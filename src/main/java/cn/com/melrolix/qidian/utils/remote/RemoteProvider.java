/*
 * Keeps an in-memory list of pending file jobs and mirrors it into a SharedPreferences file, as a
 * JSON list of ClassFileDTO, after every add or removal. On a later start loadOldDownloads reads
 * that JSON back and sends each DTO to ClassFileTaskService again, which is how interrupted jobs
 * resume. The queue methods are synchronized on the provider, so concurrent callers always see and
 * save a consistent list.
 */
package cn.com.melrolix.qidian.utils.remote;

import android.content.Context;
import android.content.Intent;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ClassFileDTO;
import cn.com.melrolix.qidian.service.ClassFileTaskService;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件任务队列：执行中的任务记在SharedPreferences里，程序中断后由loadOldDownloads()重新开始
 */
public class RemoteProvider {

	private static final String KEY_JOBS = "key_remote_jobs";
	private final Context context;
	private final SharedPreferenceUtils preferences;
	/**
	 * Pending jobs; contains and remove match entries through RemoteJob.equals.
	 */
	private final List<RemoteJob> jobs = new ArrayList<RemoteJob>();
	private final Gson gson = new Gson();

	/**
	 * @param name 保存任务的SharedPreferences文件名
	 */
	public RemoteProvider(Context context, String name) {
		this.context = context;
		this.preferences = SharedPreferenceUtils.getInstances(name, context);
	}

	/**
	 * 上传要有本地文件，下载要有文件id和文件名
	 */
	public boolean dtoAvailable(ClassFileDTO dto) {
		if (dto == null) {
			return false;
		}
		// Any action other than "upload" is treated as a download.
		if ("upload".equals(dto.getAction())) {
			return FileUtils.isFileExist(dto.getPath());
		}
		return !StringUtils.isEmpty(dto.getId()) && !StringUtils.isEmpty(dto.getName());
	}

	/**
	 * @return false：任务不可用或已在队列中
	 */
	public synchronized boolean queueRemote(RemoteJob job) {
		// A job that is not usable, or that equals one already queued, is rejected and nothing is
		// saved.
		if (!dtoAvailable(job.getClassFile()) || jobs.contains(job)) {
			return false;
		}
		jobs.add(job);
		save();
		return true;
	}

	/**
	 * 还在队列中(未完成)的任务
	 */
	public synchronized List<RemoteJob> getJobs() {
		// Returns a copy, so callers can iterate it without holding the lock.
		return new ArrayList<RemoteJob>(jobs);
	}

	public synchronized void loadCompleted(RemoteJob job) {
		jobs.remove(job);
		save();
	}

	/**
	 * A failed job is dropped from the queue and from the saved list just like a finished one, so
	 * it is never resumed.
	 */
	public void loadErro(RemoteJob job) {
		loadCompleted(job);
	}

	/**
	 * 重新开始上次未完成的任务(需已登录)
	 */
	public void loadOldDownloads() {
		String json = preferences.getString(KEY_JOBS);
		// Returns early and leaves the saved jobs untouched when nothing valid is stored or no
		// user id is set, so they can still be resumed after login.
		if (!StringUtils.isJson(json) || StringUtils.isEmpty(AppContext.getInstance().getHost().getId())) {
			return;
		}
		// The key is cleared before restarting, so a second call finds nothing and does not launch
		// the same jobs again.
		preferences.remove(KEY_JOBS);
		List<ClassFileDTO> dtos = gson.fromJson(json, new TypeToken<List<ClassFileDTO>>() {
		}.getType());
		for (ClassFileDTO dto : dtos) {
			Intent intent = new Intent(context, ClassFileTaskService.class);
			intent.putExtra(ClassFileTaskService.EXTRA_CLASS_FILE, dto);
			context.startService(intent);
		}
	}

	private void save() {
		List<ClassFileDTO> dtos = new ArrayList<ClassFileDTO>();
		for (RemoteJob job : jobs) {
			dtos.add(job.getClassFile());
		}
		// Only each job's ClassFileDTO is stored; no other RemoteJob state survives a restart.
		preferences.put(KEY_JOBS, gson.toJson(dtos));
	}
}
