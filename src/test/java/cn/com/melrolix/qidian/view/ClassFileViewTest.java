/*
 * Exercises the class-file screen. It lists the stub server's class files, hands downloads and
 * uploads to ClassFileTaskService through a started-service intent, and opens downloaded files
 * with ACTION_VIEW. open() marks external storage mounted, signs in and waits for the expected row
 * count. runTask() replays the latest service start and waits until the service stops itself,
 * after which file and server checks are valid.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.service.ClassFileTaskService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.State;

/** 班级文件：列表、下载并打开、上传后出现在列表中 */
@RunWith(RobolectricTestRunner.class)
public class ClassFileViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	private ClassFileView view;
	private ListView list;

	private void open(int files) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // 手机的存储卡(文件下载到其中)
		server.signIn("teacher1");
		view = Robolectric.buildActivity(ClassFileView.class).setup().get();
		list = (ListView) view.findViewById(R.id.listView);
		// Waits for exactly files rows: the server holds one class file, so tests pass 1, or 2
		// after adding another.
		waitFor(() -> list.getAdapter().getCount() == files);
	}

	private String name(int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_file_name)).getText().toString();
	}

	/** 跑界面交给ClassFileTaskService的任务，直到它做完 */
	private void runTask() {
		Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Waiting for isStoppedBySelf marks the task as finished, whether it succeeded or failed.
		ServiceController<ClassFileTaskService> s = Robolectric.buildService(ClassFileTaskService.class, task).create().startCommand(0, 1);
		waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
	}

	@Test
	public void aClassFileDownloadsAndOpens() throws Exception {
		open(1);
		assertEquals("课程表.txt", name(0));
		list.performItemClick(null, 0, 0);
		runTask();
		// The download lands under Constants.buildFilePath() by file name; its bytes must match
		// resource 9001 and the view intent must carry its file URI.
		File file = new File(Constants.buildFilePath(), "课程表.txt");
		waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
		Intent opened = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.fromFile(file), opened.getData());
		assertArrayEquals(server.state().resources.get("9001").bytes(), Files.readAllBytes(file.toPath()));
		// 已下载的直接打开
		list.performItemClick(null, 0, 0);
		// No service start on the second click shows the local file was reused.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(Uri.fromFile(file), shadowOf(view).getNextStartedActivity().getData());
	}

	@Test
	public void anUploadIsListed() throws Exception {
		open(1);
		view.findViewById(R.id.widget_header_plus).performClick();
		// With nothing in Downloads yet, the plus button only shows a toast.
		assertEquals(view.getString(R.string.classfile_select_no), toast());
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// The picker lists files from the public Downloads folder, so one is written there first.
		Files.write(new File(dir, "作业要求.txt").toPath(), "每天读书半小时".getBytes(StandardCharsets.UTF_8));
		view.findViewById(R.id.widget_header_plus).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView files = (ListView) d.findViewById(R.id.dialog_listview);
		assertEquals("作业要求.txt", files.getAdapter().getItem(0));
		files.performItemClick(null, 0, 0);
		runTask();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("作业要求.txt", name(1));
		// The upload is the second class file, for class 201, and its stored bytes decode to the
		// written text.
		State.ClassFile f = server.state().classFiles.get(1);
		assertEquals("201", f.classId);
		assertEquals("每天读书半小时", new String(server.state().resources.get(f.resourceId).bytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void aFileTheServerLacksIsNeitherKeptNorOpened() {
		// Points at resource 404, which the server does not hold.
		State.ClassFile lost = new State.ClassFile();
		lost.id = 602;
		lost.classId = "201";
		lost.name = "丢失.txt";
		lost.resourceId = "404";
		server.state().classFiles.add(lost);
		open(2);
		list.performItemClick(null, 1, 1);
		runTask();
		// A failed download leaves no file behind and opens nothing.
		assertFalse(new File(Constants.buildFilePath(), "丢失.txt").exists());
		assertNull(shadowOf(view).getNextStartedActivity());
	}
}
