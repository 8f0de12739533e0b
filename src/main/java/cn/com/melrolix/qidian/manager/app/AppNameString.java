/*
 * String keys, each naming a built-in app module. AppServiceImpl checks most of them against the
 * list returned by AppContext.getApps() to decide which default app entries to build.
 */
package cn.com.melrolix.qidian.manager.app;

/**
 * Holds only constants. An app's key can also appear in its entry's full-pinyin name when the two
 * spellings match.
 */
public class AppNameString {
	/**
	 * 作业
	 */
	public static final String ZUOYE = "zuoye";
	/**
	 * 微课
	 */
	public static final String WEIKE = "weike";
	/**
	 * 测验
	 */
	public static final String CEYAN = "ceyan";
	/**
	 * 学校资讯
	 */
	public static final String RSS = "xiaoyuanzixun";
	/**
	 * 班级通知
	 */
	public static final String CLASS_NOTIC = "banjitongzhi";
	/**
	 * 班级相册
	 */
	public static final String CLASS_PIC = "banjixiangce";
	/**
	 * 班级文件
	 */
	public static final String CLASS_FILE = "banjiwenjian";
	/**
	 * 课程表
	 */
	public static final String KEBIAO = "kebiao";
	/**
	 * 频道教师
	 */
	public static final String CHANEL_TA = "jiaoshipindao";
	/**
	 * 频道家长
	 */
	public static final String CHANEL_PA = "jiazhangpindao";
	/**
	 * 学校广场
	 */
	public static final String HOMESQUARE = "homeSquare";
	
}
