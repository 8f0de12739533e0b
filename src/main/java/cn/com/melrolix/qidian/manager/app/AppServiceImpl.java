/*
 * Builds the app list and checks the server for a newer client version. loadApps fills a static,
 * insertion-ordered map of App entries on first use and returns them as a list. Each entry is
 * added only when its key is absent from AppContext.getApps(). isExistNewVersion lazily creates an
 * HTTP helper from "beans.xml", fetches the server's version JSON with Gson and turns it into an
 * Update. The map is static, so every instance shares one cached list.
 */
package cn.com.melrolix.qidian.manager.app;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.App;
import cn.com.melrolix.chat.core.entity.Update;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.AppVersionDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class AppServiceImpl implements AppService{
	
	public final static String TAG = "Xiaoxin-AppServiceImpl";
	
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	/**
	 * Keyed by app id. The LinkedHashMap keeps insertion order, so loadApps returns the entries in
	 * the order initAppData adds them: notice, picture, file, test, micro-lesson, homework,
	 * timetable, news, teacher channel, parent channel.
	 */
	public final static LinkedHashMap<String, App> db = new LinkedHashMap<String, App>();
	
	/**
	 * Builds entries only while the map is empty, so later changes to getApps() or the host's role
	 * have no effect once anything is cached. If every key is in getApps(), nothing is added and
	 * the whole check runs again on the next call.
	 */
	private void initAppData(){
		if(db.size() == 0){
			AppContext appContext = AppContext.getInstance();
			// This first App is replaced by a new one in every branch before use.
			App app = new App();
			// ----------班级通知----------------
			if (!appContext.getApps().contains(AppNameString.CLASS_NOTIC)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_NOTIFICATION);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				// Admin hosts get a different display title for the same notification entry.
				if(appContext.getHost().isAdmin()){
					app.setName(appContext.getString(R.string.notice_tv_title_admin));
				}else{
					app.setName(appContext.getString(R.string.notice_tv_title));
				}
				
				app.setNamePinYinHeadChar("bjtz");
				app.setNameQuanPin(AppNameString.CLASS_NOTIC);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------班级相册----------------
			if (!appContext.getApps().contains(AppNameString.CLASS_PIC)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_CLASS_PIC);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.view_title_class_picture));
				app.setNamePinYinHeadChar("bjxc");
				app.setNameQuanPin(AppNameString.CLASS_PIC);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------班级文件----------------
			if (!appContext.getApps().contains(AppNameString.CLASS_FILE)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_CLASS_FILE);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.classfile_title));
				app.setNamePinYinHeadChar("bjwj");
				app.setNameQuanPin(AppNameString.CLASS_FILE);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------测验----------------
			if (!appContext.getApps().contains(AppNameString.CEYAN)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_CEYAN);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.titile_exam_header));
				app.setNamePinYinHeadChar("cy");
				app.setNameQuanPin(AppNameString.CEYAN);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------微课----------------
			if (!appContext.getApps().contains(AppNameString.WEIKE)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_WEIKE);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.titile_header));
				app.setNamePinYinHeadChar("wk");
				app.setNameQuanPin(AppNameString.WEIKE);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------作业----------------
			if (!appContext.getApps().contains(AppNameString.ZUOYE)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_HOMEWORK);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.appliction_homework));
				app.setNamePinYinHeadChar("zy");
				app.setNameQuanPin(AppNameString.ZUOYE);
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			//----------课程表----------------
			if(!appContext.getApps().contains(AppNameString.KEBIAO)&&appContext.getHost().isEcampus()){
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_TIME_TABLE);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.time_table));
				app.setNamePinYinHeadChar("kcb");
				// The full-pinyin name here differs from the KEBIAO key used in the check above.
				// The same happens for the news entry.
				app.setNameQuanPin("kechengbiao");
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// ----------学校资讯----------------
			if (!appContext.getApps().contains(AppNameString.RSS)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_RSS);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.application_rss));
				app.setNamePinYinHeadChar("rss");
				app.setNameQuanPin("rssdingyue");
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// 频道教师
			if (!appContext.getApps().contains(AppNameString.CHANEL_TA)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_CHANNAL_TEACHER);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.channel_teacher_title));
				app.setNamePinYinHeadChar("jspd");
				app.setNameQuanPin("jiaoshipindao");
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
			
			// 频道家长
			if (!appContext.getApps().contains(AppNameString.CHANEL_PA)) {
				app = new App();
				app.setCreateDate(new Date());
				app.setId(Constants.APP_ID_CHANNAL_PARENT);
				app.setIsExistNewMessage(false);
				app.setModifyDate(new Date());
				app.setName(appContext.getString(R.string.channel_parent_title));
				app.setNamePinYinHeadChar("jzpd");
				app.setNameQuanPin("jiazhangpindao");
				app.setStartClassName(null);
				db.put(app.getId(), app);
			}
		}
	}
	/**
	 * Creates the bean factory and HTTP helper only on the first call. Later calls reuse the same
	 * httpUtils.
	 */
	private void initBeans(Context context){
		if(beanFactory == null){
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	@Override
	public List<App> loadApps(Context context) {
		// Fills the shared map if it is still empty, then copies the entries into a new list.
		// Changes to that list do not touch the map.
		initAppData();
		List<App> apps = new ArrayList<App>();
		Set<String> keys = db.keySet();
		for (String key : keys) {
			apps.add(db.get(key));
		}
		return apps;
	}

	@Override
	public Update isExistNewVersion(String newestClientVersion,Context context) throws HttpException{
		initBeans(context);
		// The server path is appended directly to the host string, so the host value must end with
		// a slash for the URL to be well formed.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/config/android-version").toString();
		String result = httpUtils.httpGetForString(context,url);
		if(StringUtils.isJson(result)){
			try{
				AppVersionDTO appVersionDTO = new Gson().fromJson(result, AppVersionDTO.class);
				// Plain string inequality, not an ordering. For example, "2.0" against a server
				// "1.9" still returns an Update.
				if (!newestClientVersion.equals(appVersionDTO.getVersion())) {
					return appVersionDTO.toUpdate(httpUtils);
				}
			}catch(JsonSyntaxException e){
				e.printStackTrace();
			}
		}
		// Reached when the versions are equal, when the response is not JSON, or when parsing
		// fails.
		return null;
	}
}
