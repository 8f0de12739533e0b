/*
 * Sends GET and POST requests over HttpURLConnection and returns the body as UTF-8 text. Every
 * public request method funnels into one private request routine. That routine checks connectivity
 * when given a Context, writes either a URL-encoded form or a multipart body, then reads the
 * response. Network failures, timeouts and non-2xx statuses all surface as HttpException with a
 * string-resource message, and the cause is attached where there is one. The base address is a
 * static field, so the last constructor call that passes a host sets it for every instance.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.melrolix.mmxx.R;

import com.cysano.foxutils.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * @description HTTP请求(HttpURLConnection), 返回响应正文; 失败(网络、非2xx)抛出HttpException
 */
public class HttpUtils {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Marks the start of each multipart part and the end of the body, so no parameter value or
	 * file content may contain it.
	 */
	private static final String BOUNDARY = "----FoxUtilsFormBoundary7d8a3c1f";
	/** 服务器地址(以"/"结尾), beans.xml中httpUtils的构造参数会改写它 */
	private static String host = "http://127.0.0.1:8090/";
	/**
	 * Used only by getNetworkType(); the request methods take their own Context on each call.
	 */
	private Context context;

	public HttpUtils() {
	}

	public HttpUtils(String host, Context context) {
		// Writes the shared static host, which changes what getHost returns for all instances.
		HttpUtils.host = host;
		this.context = context;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return 当前网络类型(ConnectivityManager.TYPE_*), -1表示无网络
	 */
	public int getNetworkType() {
		return getNetworkType(context);
	}

	private static int getNetworkType(Context ctx) {
		ConnectivityManager cm = ctx == null ? null : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but isn't connected also counts as none.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	/**
	 * 把参数以查询串(URL编码)加到url后, 无参数时原样返回
	 */
	public String formatUrl(String url, Map<String, Object> params) {
		String query = buildQuery(params);
		// The query is appended with & when the url already has one. Example: ("a?x=1", {y=2})
		// gives "a?x=1&y=2".
		return query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query;
	}

	private static String buildQuery(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				// Null values are skipped entirely rather than sent as empty, and pairs follow the
				// map's iteration order.
				if (e.getValue() != null) {
					// Values go through String.valueOf and then URL encoding, so a space becomes +
					// and & becomes %26.
					sb.append(sb.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=')
							.append(encode(String.valueOf(e.getValue())));
				}
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	public String httpGetForString(Context ctx, String url) throws HttpException {
		return request(ctx, url, false, null, null, null);
	}

	public String httpPostForString(Context ctx, String url, Map<String, Object> params) throws HttpException {
		return request(ctx, url, true, params, null, null);
	}

	public String httpPostForString(Context ctx, String url, Map<String, Object> params, Map<String, File> files)
			throws HttpException {
		return request(ctx, url, true, params, files, null);
	}

	/**
	 * 有文件时以multipart/form-data提交, 第i个文件以fileNames的第i个名字上传
	 */
	public String httpPostForString(Context ctx, String url, Map<String, Object> params, Map<String, File> files,
			List<String> fileNames) throws HttpException {
		return request(ctx, url, true, params, files, fileNames);
	}

	private String request(Context ctx, String url, boolean post, Map<String, Object> params,
			Map<String, File> files, List<String> fileNames) throws HttpException {
		// The connectivity check needs a Context. With a null ctx the request goes ahead, and any
		// failure message is null.
		if (ctx != null && getNetworkType(ctx) == -1) {
			throw new HttpException(R.string.ex_network_not_connect, ctx);
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (post) {
				// Multipart is used only when at least one file is given; parameters alone always
				// go as a URL-encoded form.
				boolean multipart = files != null && !files.isEmpty();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY
						: "application/x-www-form-urlencoded; charset=UTF-8");
				// Getting the output stream connects, so the headers above must be set before this
				// line.
				OutputStream out = conn.getOutputStream();
				try {
					if (multipart) {
						writeMultipart(out, params, files, fileNames);
					} else {
						// A null or empty parameter map sends an empty body.
						out.write(buildQuery(params).getBytes("UTF-8"));
					}
				} finally {
					out.close();
				}
			}
			// For GET requests, this call is what opens the connection and sends the request.
			int code = conn.getResponseCode();
			// Any 2xx counts as success; 3xx, 4xx and 5xx all map to the same status error.
			if (code < 200 || code >= 300) {
				throw new HttpException(R.string.ex_network_status_error, ctx);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(in, body);
				// The body is decoded as UTF-8 whatever charset the server names in its headers.
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			// Caught before IOException because it is a subclass; a connect or read timeout gets
			// its own message and keeps the original as cause.
			throw (HttpException) new HttpException(R.string.ex_network_timeout, ctx).initCause(e);
		} catch (IOException e) {
			// This covers malformed URLs, refused connections and write errors. An HttpException
			// thrown above is not an IOException, so it passes through unchanged.
			throw (HttpException) new HttpException(R.string.ex_network_error, ctx).initCause(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeMultipart(OutputStream out, Map<String, Object> params, Map<String, File> files,
			List<String> fileNames) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() != null) {
					// Each non-null parameter becomes its own text part, and its value is written
					// with toString.
					sb.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
							.append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
				}
			}
		}
		out.write(sb.toString().getBytes("UTF-8"));
		int i = 0;
		for (File file : files.values()) {
			// Names pair with files by iteration order: the i-th file takes the i-th name, and
			// once names run out each file uses its own name. Example: three files and ["a.amr"]
			// upload as a.amr, then the second and third files' own names.
			String name = fileNames != null && i < fileNames.size() ? fileNames.get(i) : file.getName();
			i++;
			// Every file part uses the same form field name; only the filename carries the upload
			// name.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// Ends the part's content before the next boundary line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary has two trailing dashes, marking the end of the whole body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

}
