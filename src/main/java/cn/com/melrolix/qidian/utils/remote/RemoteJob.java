/*
 * start runs the transfer on the calling thread and, after remoteTaskStarted, reports exactly one
 * outcome: error, canceled or ended. cancel may be called from another thread. The volatile flag
 * stops a download between buffer reads, while an upload runs to the end. The context and listener
 * are transient, so they are lost after serialization.
 */
package cn.com.melrolix.qidian.utils.remote;

import android.content.Context;

import cn.com.melrolix.qidian.manager.dto.ClassFileDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个班级文件任务：action为"upload"时把本地文件上传到班级文件库，否则把文件下载到文件目录；可随时cancel()
 */
public class RemoteJob implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int startId;
	private final ClassFileDTO classFile;
	private transient Context context;
	private transient RemoteJobListener listener;
	private volatile boolean cancel;

	public RemoteJob(int startId, ClassFileDTO classFile, Context context) {
		this.startId = startId;
		this.classFile = classFile;
		this.context = context;
	}

	public int getStartId() {
		return startId;
	}

	public ClassFileDTO getClassFile() {
		return classFile;
	}

	public String getAction() {
		return classFile.getAction();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		cancel = true;
	}

	public void setListener(RemoteJobListener listener) {
		this.listener = listener;
	}

	/**
	 * 在当前线程执行，结束时回调监听器
	 */
	public void start() {
		// The listener must be set before start, because it is used without a null check.
		listener.remoteTaskStarted(this);
		try {
			if ("upload".equals(getAction())) {
				upload();
			} else {
				download();
			}
		} catch (Exception e) {
			// A failure after cancel is reported as canceled, not as an error.
			if (!cancel) {
				listener.remoteTaskErro(this);
				return;
			}
		}
		if (cancel) {
			listener.remoteTaskCanceled(this);
		} else {
			listener.remoteTaskEnded(this);
		}
	}

	private void upload() throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classId", classFile.getClassId());
		Map<String, File> files = new HashMap<String, File>();
		// The local path serves as both the form field name and the file to send.
		files.put(classFile.getPath(), new File(classFile.getPath()));
		httpUtils.httpPostForString(context, Constants.buildUpLoadFileUrl(httpUtils.getHost(), classFile.getUid()),
				params, files);
	}

	private void download() throws IOException {
		String url = Constants.buildFileUrl(new HttpUtils().getHost(), classFile.getId());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		File file = new File(Constants.buildFilePath(), classFile.getName());
		boolean done = false;
		try {
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// cancel is checked before each read, so a cancel stops the loop after at most one
				// more 8192-byte buffer.
				for (int n; !cancel && (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				// A canceled download leaves done false even though the streams closed normally,
				// so the outer finally deletes the partial file.
				done = !cancel;
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
			// 取消或失败的下载不留下半个文件
			if (!done) {
				file.delete();
			}
		}
	}

	/**
	 * Two jobs with the same action, file id and path are equal, whatever their startId.
	 */
	private String key() {
		return getAction() + ":" + classFile.getId() + ":" + classFile.getPath();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteJob && key().equals(((RemoteJob) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}
}
