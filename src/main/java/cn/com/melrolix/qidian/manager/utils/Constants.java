/*
 * Static helpers and constants that resolve where the app stores media, files and update packages
 * on the device, and build server URLs for avatars, images, audio, video, files and web pages.
 * Every local-path builder makes the same choice. It uses the internal directory in fileDir only
 * when no SD card exists and fileDir is set and present. Otherwise it builds a path under the SD
 * card root. Resource URLs carry a signed token from resourceToken, which hashes the resource id
 * with the current date and a fixed key, so a token only matches requests made on the same day.
 */
package cn.com.melrolix.qidian.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.MD5;
import com.cysano.foxutils.tool.SdCardUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class Constants {

	// 数据库信息
	public static final String APP_NAME = "Qidian";

	public static final String DB_NAME = "db_xiaoxin.db";

	public static final int DB_VERSION = 11;

	public static final String DB_NAME_CHAT = "db_chat.db";

	public static final int DB_VERSION_CHAT = 1;

	public static final String DB_NAME_CLASS_FILE = "class_file.db";

	public static final int DB_VERSION_CLASS_FILE = 1;

	/**
	 * App identifiers are String constants, so callers that match them must use equals rather than
	 * ==; the class-notice ID is five digits while the rest are four.
	 */
	public static final String APP_ID_NOTIFICATION = "1001";

	public static final String APP_ID_HOMEWORK = "1000";

	public static final String APP_ID_CLASS_NOTICE = "10010";

	public static final String APP_ID_CEYAN = "1002";

	public static final String APP_ID_WEIKE = "1003";

	public static final String APP_ID_RSS = "1004";

	public static final String APP_ID_CLASS_PIC = "1005";

	public static final String APP_ID_CLASS_FILE = "1006";

	public static final String APP_ID_CHANNAL_TEACHER = "1007";

	public static final String APP_ID_CHANNAL_PARENT = "1008";

	public static final String APP_ID_TIME_TABLE = "1009";

	/**
	 * Each preference key is identical to its constant name, so renaming the value would orphan
	 * stored click times.
	 */
	public static final String PREFS_AD1_LAST_CLICK_TIME = "PREFS_AD1_LAST_CLICK_TIME";

	public static final String PREFS_AD2_LAST_CLICK_TIME = "PREFS_AD2_LAST_CLICK_TIME";

	/**
	 * Appended last to the signed string in resourceToken; it feeds the hash but never appears in
	 * the token itself.
	 */
	private static final String ANONYMOUSE_ACCESS_PRIVATE_KEY = "YOUR_ANONYMOUS_ACCESS_KEY";

	/**
	 * Must be assigned before the path builders run; while it stays null, or the directory is
	 * missing, every builder falls back to the SD card path even when no card exists.
	 */
	public static File fileDir = null;

	/**
	 * Joins the picture directory with the file name through FileUtils, so calling it also creates
	 * the picture directory as a side effect of buildPicturePath.
	 */
	public static String buildPictureName(String picName) {
		return FileUtils.buildFileName(new String[] { buildPicturePath() },
				picName);
	}

	public static String buildOriginPictureName(String picName) {
		return FileUtils.buildFileName(
				new String[] { buildOriginPicturePath() }, picName);
	}

	public static String buildCropCachPath() {
		String cache = null;
		// The internal branch returns the path without creating the crop directory; only the SD
		// branch calls mkdirs.
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			cache = new StringBuilder().append(fileDir.toString()).append("/")
					.append(IMAGES).append("/").append("pictures/origin/crop/")
					.toString();
		} else {
			cache = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "pictures",
					"origin", "crop" });
			File file = new File(cache);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return cache;
	}

	public static String buildAudioName(String audioName) {
		return FileUtils.buildFileName(new String[] { buildAudioPath() },
				audioName);
	}

	/**
	 * Unlike the image builders, this creates the directory in both branches, because the mkdirs
	 * step sits after the if/else.
	 */
	public static String buildAudioPath() {
		String audioPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			audioPath = new StringBuilder().append(fileDir.toString())
					.append("/").append(AUDIOS).append("/").toString();
		} else {
			audioPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "audios" });
		}
		File file = new File(audioPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return audioPath;
	}

	/**
	 * Creates the directory in both branches; the internal form ends with a slash, while the SD
	 * form depends on FileUtils.buildFilePath.
	 */
	public static String buildPicturePath() {
		String picPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			picPath = new StringBuilder().append(fileDir.toString())
					.append("/").append(IMAGES).append("/").append("pictures/")
					.toString();
		} else {
			picPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "pictures" });
		}
		File file = new File(picPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return picPath;
	}

	public static String buildThumbPictureName(String picName) {
		return FileUtils.buildFileName(new String[] { buildThumbPicturePath() },
                picName);
	}

	/**
	 * Directories are created only in the SD branch, so callers writing to the internal thumb
	 * folder must ensure it exists.
	 */
	public static String buildThumbPicturePath() {
		String picPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
				.exists()) {
			picPath = new StringBuilder().append(fileDir.toString())
					.append("/").append(IMAGES).append("/").append("pictures/thumb/")
					.toString();
		} else {
			picPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "pictures" ,"thumb"});
			File file = new File(picPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return picPath;
	}

	public static String buildOriginPicturePath() {
		String picPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			picPath = new StringBuilder().append(fileDir.toString())
					.append("/").append(IMAGES).append("/").append("pictures/origin/")
					.toString();
		} else {
			picPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "pictures","origin" });
			File file = new File(picPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return picPath;
	}

	/**
	 * 构建保存图片的路径
	 * 
	 * @return 保存路径或者NULL
	 */
	public static String buildSavePicturePath() {
		// Returns null when no SD card is present; there is no internal fallback here, so callers
		// must null-check before saving.
		String picPath = null;
		if (SdCardUtils.isSdCardExist()) {
			picPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "DCIM", "Camera" });
			File file = new File(picPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return picPath;

	}

	/**
	 * Same fallback rule as the other builders, with mkdirs only on the SD card side.
	 */
	public static String buildMetalPath() {
		String mPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			mPath = new StringBuilder().append(fileDir.toString()).append("/")
					.append(IMAGES).append("/").append(METALS).append("/")
					.toString();
		} else {
			mPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "metals" });
			File file = new File(mPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return mPath;
	}

	public static String buildContactPhotoPath() {
		String ctPhotoPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			ctPhotoPath = new StringBuilder().append(fileDir.toString())
					.append("/").append(IMAGES).append("/").append(PHOTOS)
					.append("/").toString();
		} else {
			ctPhotoPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images", "photos" });
			File file = new File(ctPhotoPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return ctPhotoPath;
	}

	/**
	 * baseUrl is concatenated directly, so it must already end with a slash; the same holds for
	 * the other baseUrl builders except buildShareUrl, which adds its own.
	 */
	public final static String buildLoadAvatarUrl(String baseUrl, String userId) {
		return baseUrl + "account/" + userId + "/avatar";
	}

	public final static String buildLoadBgViewUrl(String baseUrl, String userId) {
		return baseUrl + "space/" + userId + "/frontcover";
	}

	public final static String buildLoadTimeWebUrl(String baseUrl,
			String userId, String date) {
		// userId and date are inserted without URL encoding, so values holding & or = would break
		// the query string.
		return baseUrl + "app/courseSchedule?uid=" + userId + "&date=" + date;
	}

	/**
	 * 每页数量
	 */
	public static final int CONVERSATION_NUMBER_PER_PAGE = 10;

	public static final int CHAT_MESSAGE_NUMBER_PER_PAGE = 10;

	public static final int TWEET_RECORD_NUMBER_PER_PAGE = 15;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 下面是附件保存

	public static final String IMAGES = "images";

	public static final String AUDIOS = "audios";

	public static final String PHOTOS = "photos";

	public static final String METALS = "metals";

	public static final String FILES = "files";

	/**
	 * 构建头像保存名称
	 * 
	 * @param picName
	 * @return
	 */
	public static String buildContactPhotoName(String picName) {
		String ctPhotoName = null;
		// Builds a full file name rather than a directory and never creates the folder; internally
		// the folder sits directly under fileDir, but on the SD card it sits under images.
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			Log.d("Xiaoxin",
					new StringBuilder().append(fileDir.toString())
							.append("contact_photos/").append(picName)
							.toString());
			ctPhotoName = new StringBuilder().append(fileDir.toString())
					.append("/").append("contact_photos/").append(picName)
					.toString();
		} else {
			ctPhotoName = FileUtils.buildFileName(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "images",
					"contact_photos" }, picName);
		}
		return ctPhotoName;
	}

	/**
	 * 构建图片ThumbUrl
	 * 
	 * @param baseUrl
	 * @param bitmap
	 * @return
	 */
	public final static String buildThumbPictureUrl(String baseUrl,
			FoxBitmap bitmap) {
		// Prefers the VFS address when both the bitmap's resource path and the app's VFS URL are
		// non-empty; e.g. resPath "a/", resName "x", suffix ".jpg" gives vfsUrl +
		// "a/transpic/x.middle.jpg". A null bitmap throws NullPointerException.
		String vfsUrl = AppContext.getInstance().getVfsUrl();
		if (!StringUtils.isEmpty(bitmap.getResPath())
				&& !StringUtils.isEmpty(vfsUrl)) {
			return vfsUrl + bitmap.getResPath() + "transpic/"
					+ bitmap.getResName() + ".middle" + bitmap.getThumbSuffix();
		}
		// Fallback uses the bitmap id with a signed token instead of the VFS path.
		return buildThumbPictureUrl(baseUrl, bitmap.getId());
	}

	/**
	 * 构建图片ThumbUrl
	 * 
	 * @param baseUrl
	 * @param imageId
	 * @return
	 */
	public final static String buildThumbPictureUrl(String baseUrl,
			String imageId) {
		// resourceToken's result already contains "&timestamp=" and "&random=", so appending it
		// after "token=" adds three query parameters.
		return baseUrl + "resource/view/img_thumb/" + imageId + "?size=m&"
				+ "token=" + resourceToken(imageId);
	}

	/**
	 * 构建图片预览Url
	 * 
	 * @param baseUrl
	 * @param imageId
	 * @return
	 */
	public final static String buildPictureUrl(String baseUrl, String imageId) {
		return baseUrl + "resource/view/img_thumb/" + imageId + "?size=big&"
				+ "token=" + resourceToken(imageId);
	}

	/**
	 * 构建图片预览Url
	 * 
	 * @param baseUrl
	 * @param bitmap
	 * @return
	 */
	public final static String buildPictureUrl(String baseUrl,
			FoxBitmap bitmap) {
		// Same VFS-or-token selection as the thumbnail variant, but it asks for the ".big"
		// rendition.
		String vfsUrl = AppContext.getInstance().getVfsUrl();
		if (!StringUtils.isEmpty(bitmap.getResPath())
				&& !StringUtils.isEmpty(vfsUrl)) {
			return vfsUrl + bitmap.getResPath() + "transpic/"
					+ bitmap.getResName() + ".big" + bitmap.getThumbSuffix();
		}
		return buildPictureUrl(baseUrl, bitmap.getId());
	}

	/**
	 * 构建原图浏览Url
	 * 
	 * @param baseUrl
	 * @param imageId
	 * @return
	 */
	public final static String buildOriginPictureUrl(String baseUrl,
			String imageId) {
		// The original-image endpoint takes no size parameter, only the signed token.
		return baseUrl + "resource/view/img_src/" + imageId + "?token="
				+ resourceToken(imageId);
	}

	/**
	 * 构建语音
	 * 
	 * @param baseUrl
	 * @param audioId
	 * @return
	 */
	public final static String buildAudioUrl(String baseUrl, String audioId) {
		return baseUrl + "resource/" + audioId + "/download?token="
				+ resourceToken(audioId);
	}

	/**
	 * Creates the files directory in both branches, like buildAudioPath.
	 */
	public final static String buildFilePath() {
		String mPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			mPath = new StringBuilder().append(fileDir.toString()).append("/")
					.append(FILES).append("/").toString();
		} else {
			mPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian", "files" });
		}
		File file = new File(mPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return mPath;

	}

	/**
	 * 构建文件下载地址
	 * 
	 * @param baseUrl
	 * @param fileId
	 * @return
	 */
	public final static String buildFileUrl(String baseUrl, String fileId) {
		return baseUrl + "resource/" + fileId + "/download?token="
				+ resourceToken(fileId);
	}

	/**
	 * baseUrl here is the complete image address; fileId is used only to sign the token, and the
	 * token is appended after "?", so baseUrl must not already carry a query.
	 */
	public final static String buildExamImageUrl(String baseUrl, String fileId) {
		return baseUrl + "?token=" + resourceToken(fileId);
	}

	/**
	 * 构建小视频缩略图
	 * 
	 * @param httpUtils
	 * @param resourceId
	 * @return
	 */
	public final static String buildVideoThumbnailUrl(HttpUtils httpUtils,
			String resourceId) {
		// Parameters go through httpUtils.formatUrl instead of manual concatenation; the token
		// value already holds '&'-separated parts.
		String url = httpUtils.getHost() + "resource/view/img_thumb/"
				+ resourceId;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Constants.resourceToken(resourceId));
		params.put("size", "m");
		return httpUtils.formatUrl(url, params);
	}

	/**
	 * 构建小视屏播放地址
	 * 
	 * @param httpUtils
	 * @param resourceId
	 * @return
	 */
	public final static String buildVideoPlayUrl(HttpUtils httpUtils,
			String resourceId) {
		// The resource id travels as the "id" query parameter rather than in the path, unlike the
		// thumbnail URL.
		String url = httpUtils.getHost() + "micro/play";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", resourceId);
		params.put("token", Constants.resourceToken(resourceId));
		return httpUtils.formatUrl(url, params);
	}

	public final static String buildVideoCommentIconUrl(HttpUtils httpUtils,
			String userId) {
		// Builds the same path as buildLoadAvatarUrl, but takes the host from httpUtils.
		return httpUtils.getHost() + "account/" + userId + "/avatar";
	}

	public final static String resourceToken(String resourceNo) {
		// The random value is fixed, so for a given resource id the signature only changes when
		// the formatted date changes, at day granularity.
		String random = "100110";
		String timestamp = DateUtils.formatDate(new Date(), "yyyy-MM-dd");

		// The signed string is random + resourceNo + date + key in that order; the server must
		// rebuild it identically, so reordering breaks validation.
		StringBuilder params = new StringBuilder();
		params.append(random);
		params.append(resourceNo);
		params.append(timestamp);
		params.append(ANONYMOUSE_ACCESS_PRIVATE_KEY);
		String signature = MD5.encode(params.toString());
		// Uppercased so the hex digest matches the case the server compares against.
		signature = signature.toUpperCase();

		// Returns "SIGNATURE&timestamp=DATE&random=RANDOM", meant to follow a "token=" key in a
		// query string.
		StringBuilder token = new StringBuilder();
		token.append(signature);
		token.append("&timestamp=").append(timestamp);
		token.append("&random=").append(random);
		return token.toString();
	}
	
	public static final String ID_ADD = "aaccb330b7814688af3b0022fea779e3";

	/**
	 * 便签编辑 表情定义id
	 */
	public static final int NOTE_EMOTION_BASE_ID = 51;

	public static final String CONTACT_ID_PRAISE = "26e8dac2f45d47a09707e9c07a4c26ae";

	public static final String CONTACT_ID_COMMENT = "a43c63a0d5e243979cdc2f6255ba373d";

	public static final String CONTACT_ID_AT_ME = "fec2b330b7814688af3b0022fea779e3";
	
	/**微博消息回复数**/
	public static final int TWEET_COMMENT_NUMBER_PER_PAGE = 15;
	
	
	public static final String UPDATE_APK_NAME = "qidian.apk";
	
	/**
	 * Directories are only created on the SD card side; the internal form is fileDir plus a
	 * trailing slash.
	 */
	public static final String buildUpdateAPKPath(){
		String mPath = null;
		if (!SdCardUtils.isSdCardExist() && fileDir != null && fileDir
						.exists()) {
			mPath = new StringBuilder().append(fileDir.toString()).append("/")
					.toString();
		} else {
			mPath = FileUtils.buildFilePath(new String[] {
					SdCardUtils.getSdCardPath(), "Qidian"});
			File file = new File(mPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return mPath;
	}
	
	public final static String buildUpdateAPKUrl(String baseUrl){
		// The download path is fixed and independent of UPDATE_APK_NAME.
		return baseUrl + "download/miaomiao.apk";
	}
	
	public final static String buildUpLoadFileUrl(String baseUrl, String userId){
		return baseUrl + "services/lexin/user/"+userId+"/class/lib/save";
	}
	
	public final static String buildUpLoadGroupFileUrl(String baseUrl, String uid, long groupId, long folderID){
		// groupId and folderID are plain long values appended as path segments.
		return baseUrl + "services/lexin" + "/forum/"+uid+"/"+groupId+"/"+folderID+"/lib/save";
	}
	
	public final static String buildUpLoadWeikeUrl(String baseUrl, String userId){
		return baseUrl + "services/lexin/course/"+userId+"/uploadSmallClass";
	}
	
	/**
	 * 构建分享的URL
	 * @param baseUrl
	 * @param feedId 动态ID
	 * @return
	 */
	public final static String buildShareUrl(String baseUrl,String feedId){
		// baseUrl gets its own "/" here, and the key is the uppercased MD5 of the feed id joined
		// with a fixed site string, so it can be recomputed from feedId alone.
		return baseUrl+"/feed/share/"+feedId+"?key="+MD5.encode(feedId+"www.share-site.example").toUpperCase();
	}
	
	
	public static String getDefaultLanucherBitmapPath(Context context){
		// The fixed name means the bundled drawable is written at most once and reused afterward.
		String name = "deflauncher0001";
		String path = buildPicturePath()+name;
		// When decoding fails, nothing is written but the path is still returned, so callers may
		// receive a path to a file that does not exist.
		if(!FileUtils.isFileExist(path)){
			Bitmap newBitmap = BitmapFactory.decodeResource(
					context.getResources(),R.drawable.share_default);
			if(newBitmap!=null){
				BitmapUtils.persistImageToSdCard(
						buildPicturePath(), name,newBitmap);
			}
		}
		return path;
	}
	
	
	/**
	 * 构建查看班级、课程频道Web的URL
	 * @param baseUrl
	 * @param tId 帖子ID
	 * @return
	 */
	public final static String buildLoadChannelWebUrl(String baseUrl,String tId){
		return baseUrl + "forum/bbs/thread/"+tId+"/index";
	}
	
	/**
	 * 构建本地信息网页 Url
	 * @param userId 用户ID
	 * @param userPwd 密码
	 * @return
	 */
	public final static String buildLocalInfoWebUrl(String userId,String userPwd){
		// Both values are inserted raw, without URL encoding, so special characters in the
		// password change the query.
		return "https://portal.example/webapp/?wapid="+userId+"&userpwd="+userPwd;
	}

}
