package com.ibm.team.integration.reporting.zz;

import com.ibm.team.integration.reporting.JobsServer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.Test;

public class AuthProbeTest {
	@Test
	public void probe() throws Exception {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		JobsServer server = JobsServer.start("rsjobs-auth", "authenticationEnabled=true", "authenticationType=authtype.jts",
				"oauth.consumer.key=rs", "oauth.consumer.secret=rs-secret");
		String url = "schedule?action=add&report=1";
		for (int i = 0; i < 12; i++) {
			JobsServer.Response r = server.get(url, "user");
			String b = r.body();
			System.out.println("PROBE " + url + " -> " + r.status + " " + r.header("Location") + " " + b.substring(0, Math.min(300, b.length())).replaceAll("[^\\x20-\\x7e]", "."));
			if (r.status < 300 || r.status >= 400) break;
			url = r.header("Location");
			if (!url.startsWith("http")) url = "http://localhost:" + server.port + url;
		}
		server.stop();
	}
}
