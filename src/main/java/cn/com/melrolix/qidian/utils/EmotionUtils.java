/*
 * Builds its tables once, in a static block, by looking up drawable fields by name through
 * reflection. Names are kept in group order, so the tags and names from the two getters line up by
 * index.
 */
package cn.com.melrolix.qidian.utils;

import cn.com.melrolix.mmxx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情：标签(如"[f001]")与drawable资源一一对应，文字中的标签显示为表情图片
 */
public class EmotionUtils {

	/** 普通表情 f001..f105 的资源id，便签表情id从Constants.NOTE_EMOTION_BASE_ID(51)开始对应下标0 */
	public static final int[] EMOTIONS_NORMAL;

	private static final String[] NAMES;

	static {
		List<String> names = new ArrayList<String>();
		List<Integer> normal = new ArrayList<Integer>();
		// 各组表情的资源名格式及数量，缺号的资源跳过
		Object[][] groups = { { "f%03d", 105 }, { "ali%03d", 9 }, { "bz%03d", 10 }, { "emoji%d", 30 } };
		for (Object[] group : groups) {
			for (int i = 1; i <= (Integer) group[1]; i++) {
				String name = String.format((String) group[0], i);
				try {
					int id = R.drawable.class.getField(name).getInt(null);
					names.add(name);
					// Only the first group feeds EMOTIONS_NORMAL, so a missing f resource shifts
					// every later index down by one.
					if (group == groups[0]) {
						normal.add(id);
					}
				} catch (Exception e) {
					// 没有该资源
				}
			}
		}
		NAMES = names.toArray(new String[names.size()]);
		EMOTIONS_NORMAL = new int[normal.size()];
		for (int i = 0; i < EMOTIONS_NORMAL.length; i++) {
			EMOTIONS_NORMAL[i] = normal.get(i);
		}
	}

	/**
	 * @return 表情标签，与getEmotionNames()下标对应
	 */
	public static String[] getEmotionTags() {
		String[] tags = new String[NAMES.length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = "[" + NAMES[i] + "]";
		}
		return tags;
	}

	/**
	 * @return 表情的drawable资源名
	 */
	public static String[] getEmotionNames() {
		// Returns a copy so callers cannot change the shared table; getEmotionTags likewise builds
		// a new array on each call.
		return NAMES.clone();
	}
}
