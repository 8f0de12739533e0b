package com.cysano.foxutils.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.melrolix.mmxx.R;

import com.cysano.foxutils.exception.HttpException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** HttpUtils against a server on 127.0.0.1: answers, what reaches the server, and failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final HttpUtils httpUtils = new HttpUtils();
	private HttpServer server;
	private String base;
	private volatile String received;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReturnsTheBody() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("page", 1);
		params.put("q", "a b&c");
		assertEquals("{\"ok\":true}", httpUtils.httpGetForString(ctx, httpUtils.formatUrl(base + "list", params)));
		assertTrue(received, received.startsWith("GET /list?page=1&q=a+b%26c\n"));
	}

	@Test
	public void postSendsFieldsAndFiles() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("content", "你好");
		File voice = File.createTempFile("voice", ".amr");
		Files.write(voice.toPath(), "VOICE-DATA".getBytes(StandardCharsets.UTF_8));
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put(voice.getAbsolutePath(), voice);
		assertEquals("{\"ok\":true}", httpUtils.httpPostForString(ctx, base + "publish", params, files, Arrays.asList("a.amr")));
		assertTrue(received, received.startsWith("POST /publish\nmultipart/form-data"));
		assertTrue(received, received.contains("name=\"content\"\r\n\r\n你好\r\n"));
		assertTrue(received, received.contains("filename=\"a.amr\"\r\nContent-Type: application/octet-stream\r\n\r\nVOICE-DATA\r\n"));

		httpUtils.httpPostForString(ctx, base + "fee", params);
		assertTrue(received, received.startsWith("POST /fee\napplication/x-www-form-urlencoded"));
		assertTrue(received, received.endsWith("\ncontent=%E4%BD%A0%E5%A5%BD"));
	}

	@Test
	public void refusalAndClosedPortThrowHttpException() {
		try {
			httpUtils.httpGetForString(ctx, base + "missing");
			fail();
		} catch (HttpException e) {
			assertEquals(ctx.getString(R.string.ex_network_status_error), e.getMessage());
		}
		server.stop(0);
		try {
			httpUtils.httpGetForString(ctx, base + "list");
			fail();
		} catch (HttpException e) {
			assertEquals(ctx.getString(R.string.ex_network_error), e.getMessage());
		}
	}
}
