package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.soltevan.WebApp;
import com.soltevan.platform.si.ldap.Sync;
import com.soltevan.platform.si.ws.HelloInterface;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.Test;

public class IntegrationTest {

	/** Sends a raw HTTP request to the app from the given loopback source address; returns the whole answer. */
	public static String request(String from, String request) throws Exception {
		// Try-with-resources closes the socket even when the read times out; the 30 second timeout
		// stops a hung server from blocking the test forever.
		try (Socket socket = new Socket()) {
			socket.setSoTimeout(30000);
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", URI.create(WebApp.base()).getPort()));
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// readAllBytes returns only when the server closes the connection, so callers must
			// send "Connection: close" or wait for the timeout.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void ldapSyncSavesDirectoryPeopleAsUsers() throws Exception {
		// Called for its side effect of starting the app and database, which the Db queries below
		// need.
		WebApp.base();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin");
		// Port 0 lets the system pick a free port, which getListenPort reports when the URL is
		// built.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.startListening();
		try {
			directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
			directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
			for (String uid : new String[] { "ldap1", "ldap2" }) {
				directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
						"cn: 姓名" + uid, "sn: " + uid, "mail: " + uid + "@example.com");
			}
			// ldap3 has no mail attribute, so the sync must save it with a null email.
			directory.add("dn: uid=ldap3,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ldap3", "cn: 无邮箱", "sn: ldap3");
			String output = WebApp.runMain(new String[] { "-DldapUrl=ldap://127.0.0.1:" + directory.getListenPort() }, Sync.class);
			// The output's last line is the number of users saved: two people with mail plus ldap3
			// without it gives 3.
			assertTrue(output, output.trim().endsWith("\n3"));
			Record user = Db.findFirst("select * from t_user where userid=?", "ldap2");
			assertEquals("姓名ldap2", user.getStr("username"));
			assertEquals("ldap2@example.com", user.getStr("email"));
			// Exactly one row for ldap1 shows each directory entry maps to one user.
			assertEquals(1, Db.queryLong("select count(*) from t_user where userid=?", "ldap1").intValue());
			assertEquals("无邮箱", Db.queryStr("select username from t_user where userid='ldap3' and email is null"));
		} finally {
			directory.shutDown(true);
			// Runs even when an assertion fails, so the three synced users never stay in t_user
			// for later tests.
			Db.update("delete from t_user where userid in ('ldap1','ldap2','ldap3')");
		}
	}

	@Test
	public void webServiceAnswersWhiteListedAddressesOnly() throws Exception {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(HelloInterface.class);
		factory.setAddress(WebApp.base() + "/ws/hello");
		assertEquals("hello x", ((HelloInterface) factory.create()).sayHello("x"));

		String answer = request("127.0.0.2", "GET /ws/hello?wsdl HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
		assertTrue(answer, answer.endsWith("无权限访问"));
	}
}
