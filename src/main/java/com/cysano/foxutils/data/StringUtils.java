/*
 * Null-safe empty and blank checks that the other methods build on. Also a test for JSON object or
 * array text, a school-id check, random hex ids and concatenation.
 */
package com.cysano.foxutils.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.UUID;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 是否为JSON对象或数组(服务器出错时返回的可能是错误页)
	 */
	public static boolean isJson(String str) {
		if (isBlank(str)) {
			return false;
		}
		try {
			// Trimming first keeps leading whitespace from hiding the opening brace; a bare number
			// or quoted string parses but fails the instanceof test.
			Object value = new JSONTokener(str.trim()).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 是否已加入学校, 未加入时学校Id为空或"-1"
	 */
	public static boolean verfySchoolId(String schoolId) {
		// The id is trimmed before comparing, so " -1 " also counts as not joined.
		return !isBlank(schoolId) && !"-1".equals(schoolId.trim());
	}

	/**
	 * 聊天输入是否有效(不能全为空白)
	 */
	public static boolean isValidInput(String str) {
		return isNotBlank(str);
	}

	public static String getUUID() {
		// Removing the dashes leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String concat(String... strs) {
		StringBuilder sb = new StringBuilder();
		for (String str : strs) {
			// StringBuilder appends a null element as the text "null".
			sb.append(str);
		}
		return sb.toString();
	}

}
