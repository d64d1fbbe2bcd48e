package com.soltevan;

import com.jfinal.kit.PathKit;
import com.jfinal.kit.Prop;
import com.jfinal.kit.PropKit;
import com.soltevan.platform.util.db.SqlImp;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp, started once per test JVM on a loopback port after the database has
 * been reloaded from WEB-INF/dbsql/mysql.sql, and a browser-like client with its own cookies.
 */
public final class WebApp {

	public static final String WEB_ROOT = new File("src/main/webapp").getAbsolutePath();
	private static String base;

	public static synchronized String base() throws Exception {
		if (base == null) {
			PathKit.setWebRootPath(WEB_ROOT);
			Prop jdbc = PropKit.use("jdbc.properties");
			String failed = SqlImp.exec("mysql", jdbc.get("mysqlDriver"), jdbc.get("mysqlUrl"), jdbc.get("mysqlUser"), jdbc.get("mysqlPassword"));
			if (!failed.isEmpty()) {
				throw new IllegalStateException(failed);
			}
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext context = new WebAppContext(WEB_ROOT, "/");
			context.setBaseResource(new ResourceCollection(new String[] { WEB_ROOT, new File("stubs/webapp").getAbsolutePath() }));
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			base = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return base;
	}

	/**
	 * Runs a console main in a JVM of its own on this test classpath and databases, as a user runs it with
	 * `java -cp`; returns what it printed, and fails unless it exits 0.
	 */
	public static String runMain(Class<?> main, String... args) throws Exception {
		return runMain(new String[0], main, args);
	}

	/** As runMain, with system properties (-Dname=value) for the new JVM. */
	public static String runMain(String[] properties, Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(properties));
		command.add(main.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(300, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IllegalStateException(main.getName() + " failed:\n" + output);
		}
		return output;
	}

	/** Sets a myconfig.properties value as the running app reads it. */
	public static void setting(String key, String value) {
		PropKit.use("myconfig.properties").getProperties().setProperty(key, value);
	}

	public static Browser browser() throws Exception {
		return new Browser(base());
	}

	public static Browser admin() throws Exception {
		Browser browser = browser();
		String answer = browser.post("/myconsole/loginAction", "userid", "admin", "password", "A123456@").body();
		if (!answer.equals("ok")) {
			throw new IllegalStateException(answer);
		}
		return browser;
	}

	public static final class Browser {
		private final String base;
		private final HttpClient client;
		private final CookieManager cookies = new CookieManager();

		Browser(String base) {
			this.base = base;
			this.client = HttpClient.newBuilder().cookieHandler(cookies).build();
		}

		/** The id of this browser's session (the cookie less Jetty's node suffix), or null before the app has given one. */
		public String sessionId() {
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
					.map(c -> c.getValue().replaceAll("\\..*", "")).findFirst().orElse(null);
		}

		public HttpResponse<String> get(String path) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Posts name/value pairs as a form. */
		public HttpResponse<String> post(String path, String... pairs) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
			}
			return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
