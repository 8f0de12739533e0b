// Test rule for the stand-in of the app's server (stubs/server): started once on 127.0.0.1:8090, reset to the seed before each test.
package cn.com.melrolix;

import org.junit.rules.ExternalResource;

import stubs.server.StandInServer;
import stubs.server.State;

public class ServerRule extends ExternalResource {

	private static StandInServer server;

	@Override
	protected void before() throws Throwable {
		synchronized (ServerRule.class) {
			if (server == null) {
				server = StandInServer.start(StandInServer.PORT);
			}
		}
		server.reset();
	}

	/** 服务端状态：读出应用所做的事，或直接加入数据（如别人发来的消息：state().send(from, to, 0, words)） */
	public State state() {
		return server.state;
	}
}
