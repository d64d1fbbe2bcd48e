/*
 * Tests the platform's helper classes against real local servers, files and tables. EmailUtil
 * sends to a GreenMail SMTP server and SFTPUtil uploads to an Apache SSHD server. Also covered are
 * the file helpers, the Config, Increment, User, Org and Log models, date parsing, jqGrid filter
 * translation and RSA decryption with a public key. Tests that touch tables or files remove what
 * they add in finally.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.platform.config.Config;
import com.soltevan.platform.model.Increment;
import com.soltevan.platform.model.Log;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.CodeCal;
import com.soltevan.platform.util.DateUtils;
import com.soltevan.platform.util.EmailUtil;
import com.soltevan.platform.util.FileUtil;
import com.soltevan.platform.util.ImgUtil;
import com.soltevan.platform.util.JQGridUtil;
import com.soltevan.platform.util.RSAUtils;
import com.soltevan.platform.util.SFTPUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;

public class UtilTest {

	@Test
	public void emailUtilSendsThroughSmtpServerSetting() throws Exception {
		// jodd-mail's SmtpServer.create(host) takes the smtpServer setting as a host name only and always uses port 25
		WebApp.setting("smtpServer", "127.0.0.1");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The sender account GreenMail accepts; the sent message must come from this address.
		smtp.setUser("admin@localhost", "admin@localhost", "admin");
		smtp.start();
		try {
			assertTrue(EmailUtil.send("someone@localhost", "你好", "<h1>测试</h1>"));
			MimeMessage message = smtp.getReceivedMessages()[0];
			assertEquals("你好", message.getSubject());
			assertEquals("admin@localhost", message.getFrom()[0].toString());
			assertEquals("someone@localhost", message.getAllRecipients()[0].toString());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void sftpUtilPutsFileIntoNewFolders() throws Exception {
		// The SSH server's virtual file system is rooted at this temp folder, so the remote path
		// /www/a/index.html lands at www/a/index.html inside it.
		File root = Files.createTempDirectory("sftp").toFile();
		File source = File.createTempFile("upload", ".html");
		FileUtils.writeStringToFile(source, "<p>页面</p>", "utf-8");
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "user1".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();
		try {
			// Neither www nor a exists yet, so put must create the folders before writing the
			// file.
			SFTPUtil.getInstance("user1", "secret", "127.0.0.1", server.getPort()).put(source.getPath(), "/www/a/index.html");
			assertEquals("<p>页面</p>", FileUtils.readFileToString(new File(root, "www/a/index.html"), "utf-8"));
			// A local source file that does not exist makes put throw a RuntimeException.
			assertThrows(RuntimeException.class, () -> SFTPUtil.getInstance("user1", "secret", "127.0.0.1", server.getPort())
					.put(new File(root, "missing.html").getPath(), "/www/a/missing.html"));
		} finally {
			server.stop(true);
			FileUtils.deleteQuietly(root);
			source.delete();
		}
	}

	@Test
	public void fileUtilitiesWriteCountAndDelete() throws Exception {
		WebApp.base();
		File dir = Files.createTempDirectory("files").toFile();
		File web = new File(WebApp.WEB_ROOT, "utiltest");
		try {
			File jpg = new File(dir, "title.jpg");
			// The title text is drawn into a 400 by 100 JPEG, confirmed by reading the file back.
			assertTrue(ImgUtil.makeImg("标题转图片", jpg.getPath(), 400, 100));
			BufferedImage image = ImageIO.read(jpg);
			assertEquals(400, image.getWidth());
			assertEquals(100, image.getHeight());

			FileUtils.writeStringToFile(new File(dir, "a.jsp"), "1\n2\n3\n", "utf-8");
			FileUtils.writeStringToFile(new File(dir, "sub/b.JSP"), "1\n2\n", "utf-8");
			FileUtils.writeStringToFile(new File(dir, "c.txt"), "1\n2\n", "utf-8");
			// total is a private static counter that keeps growing across calls, so it is read by
			// reflection and compared as a difference.
			Field total = CodeCal.class.getDeclaredField("total");
			total.setAccessible(true);
			long before = (Long) total.get(null);
			CodeCal.search(dir);
			// Only .jsp files count, in any letter case and in subfolders: 3 lines in a.jsp plus 2
			// in sub/b.JSP gives 5, and c.txt is ignored.
			assertEquals(5, (Long) total.get(null) - before);

			for (String name : new String[] { "w", "c", "s", "kept" }) {
				FileUtils.writeStringToFile(new File(web, name + ".txt"), name, "utf-8");
			}
			// Four rows: one each by web key, by column and site, and by site alone, plus utm,
			// whose file was never written.
			Db.update("insert into t_webfile(keyid,webkeyid,columnid,siteid,realpath) values ('utw','w1',null,null,'/utiltest/w.txt'),"
					+ "('utc',null,'c1','s1','/utiltest/c.txt'),('uts',null,null,'s2','/utiltest/s.txt'),('utm','w1',null,null,'/utiltest/missing.txt')");
			FileUtil fileUtil = new FileUtil();
			// Both utw and utm carry w1, but only one is counted, and only utm's row remains
			// afterwards.
			assertEquals(1, fileUtil.deleteWebInfoFile("w1"));
			assertEquals(1, fileUtil.deleteColumnInfoFile("c1", "s1"));
			assertEquals(1, fileUtil.deleteSiteInfoFile("s2"));
			assertEquals("utm", Db.queryStr("select group_concat(keyid) from t_webfile where keyid like 'ut%'"));
			assertFalse(new File(web, "w.txt").exists() || new File(web, "c.txt").exists() || new File(web, "s.txt").exists());
			// deleteFile takes a path relative to the web root.
			assertTrue(fileUtil.deleteFile("/utiltest/kept.txt"));
			assertFalse(new File(web, "kept.txt").exists());
		} finally {
			Db.update("delete from t_webfile where keyid like 'ut%'");
			FileUtils.deleteQuietly(dir);
			FileUtils.deleteQuietly(web);
		}
	}

	@Test
	public void modelHelpersReadAndWriteTheirTables() throws Exception {
		WebApp.base();
		try {
			Map<String, String[]> settings = new HashMap<String, String[]>();
			settings.put("utiltest.k1", new String[] { "v1" });
			// Keys take the form group.key; a key with no dot is refused and setConfig returns
			// false.
			assertTrue(Config.dao.setConfig(settings));
			assertEquals("v1", Config.dao.getConfigVal("utiltest", "k1"));
			assertNull(Config.dao.getConfigVal("utiltest", "nokey"));
			settings.put("utiltest.k1", new String[] { "v2" });
			settings.put("utiltest.k2", new String[] { "x" });
			// Saving again overwrites k1 and adds k2, leaving two keys in the group.
			assertTrue(Config.dao.setConfig(settings));
			assertEquals(2, Config.dao.getConfig("utiltest").size());
			assertEquals("v2", Config.dao.getConfig("utiltest").get("k1"));
			assertFalse(Config.dao.setConfig(Collections.singletonMap("nogroup", new String[] { "x" })));

			// Each id type counts up from 1.
			assertEquals(1, Increment.dao.getID("utiltest"));
			assertEquals(2, Increment.dao.getID("utiltest"));
			// ids asked for at the same time are all different
			Set<Integer> ids = ConcurrentHashMap.newKeySet();
			// Forty parallel requests must all get distinct ids.
			IntStream.range(0, 40).parallel().forEach(i -> ids.add(Increment.dao.getID("utiltest")));
			assertEquals(40, ids.size());

			String adminKeyID = "0a1b2c3d4e5f46a7b8c9d0e1f2a3b4c5";
			assertEquals(adminKeyID, User.dao.verifyUser("admin"));
			// Unknown users and organisations give an empty string rather than null.
			assertEquals("", User.dao.verifyUser("nobody"));
			assertEquals("4f1d7c2a9b3e4d5f8a6b7c8d9e0f1a2b", Org.dao.verifyOrg("001"));
			assertEquals("", Org.dao.verifyOrg("999"));
			assertEquals("ok", Org.dao.verifyUserOrg("001", adminKeyID));
			assertEquals("no", Org.dao.verifyUserOrg("999", adminKeyID));
			assertTrue(Org.dao.checkOrg("001"));
			assertFalse(Org.dao.checkOrg("999"));

			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class },
					(proxy, method, args) -> "X-Forwarded-For".equals(args[0]) ? "127.0.0.9" : null);
			Log.dao.saveUserLog("下载", "utiltest", "admin", request);
			String logID = Db.queryStr("select keyid from t_log where optobj='utiltest' and optip='127.0.0.9' and optuserid='admin'");
			// The keyid found by the forwarded IP is deleted and must no longer be found.
			Log.deleteLogData(logID);
			assertNull(Db.queryStr("select keyid from t_log where keyid=?", logID));

			// releaseLog reads the user's Ip, UserID and UserName attributes, so only these are
			// set.
			User user = new User().put("Ip", "127.0.0.1").put("UserID", "admin").put("UserName", "系统管理员");
			Log.dao.releaseLog("utiltest", "信息管理", "发布", "发布信息", user);
			assertEquals("admin", Db.queryStr("select optuserid from t_releaselog where tid='utiltest' and doflag='成功'"));
		} finally {
			Db.update("delete from t_config where groupid='utiltest'");
			Db.update("delete from t_increment where idtype='utiltest'");
			Db.update("delete from t_releaselog where tid='utiltest'");
		}
	}

	@Test
	public void datesFiltersAndPublicKeyDecryption() throws Exception {
		// 29 whole days lie between June 1 and June 30.
		assertEquals(29, DateUtils.getTwoDateNum("2024-06-01", "2024-06-30"));
		// Both forms parse to epoch milliseconds, so one second apart gives 1000.
		assertEquals(1000, DateUtils.getTime("2024-06-01 00:00:01") - DateUtils.getTime("yyyy-MM-dd", "2024-06-01"));
		// A string that cannot be parsed gives 0 rather than an exception.
		assertEquals(0, DateUtils.getTime("not a date"));

		StringBuilder rules = new StringBuilder();
		// Builds one rule for each of the 14 jqGrid operators, all on field f with data d.
		for (String op : new String[] { "eq", "ne", "lt", "le", "gt", "ge", "bw", "bn", "in", "ni", "ew", "en", "cn", "nc" }) {
			rules.append(rules.length() == 0 ? "" : ",").append("{\"field\":\"f\",\"op\":\"" + op + "\",\"data\":\"d\"}");
		}
		String json = "{\"groupOp\":\"AND\",\"rules\":[" + rules + "],\"groups\":[{\"groupOp\":\"OR\",\"rules\":[{\"field\":\"g\",\"op\":\"eq\",\"data\":\"1\"},"
				+ "{\"field\":\"h\",\"op\":\"cn\",\"data\":\"2\"}]}]}";
		List<Object> paras = new ArrayList<Object>();
		// Rules join with the group's AND, the nested OR group is wrapped in brackets, and every
		// value becomes a ? placeholder.
		assertEquals(" and ( f = ? AND  f <> ? AND  f < ? AND  f <= ? AND  f > ? AND  f >= ? AND  f like ? AND  f not like ?"
				+ " AND  f in (?) AND  f not in (?) AND  f like ? AND  f not like ? AND  f like ? AND  f not like ? AND ( g = ? OR  h like ?))",
				JQGridUtil.json2sql(json.replace("\"data\":\"1\"", "\"data\":\"O'Neil\""), paras));
		// bw and bn add a trailing %, ew and en a leading %, cn and nc both; the value with a
		// quote goes into the parameters, not the SQL text.
		assertEquals("[d, d, d, d, d, d, d%, d%, d, d, %d, %d, %d%, %d%, O'Neil, %2%]", paras.toString());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// 120 characters at 3 UTF-8 bytes each make 360 bytes, more than one RSA block can hold.
		String text = "分块解密".repeat(30);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// With a 1024-bit key, PKCS#1 padding leaves 117 bytes per block: chunks of 117, 117, 117
		// and 9 give four 128-byte blocks, so decByPub must decrypt block by block.
		for (int offset = 0; offset < plain.length; offset += 117) {
			encrypted.write(cipher.doFinal(plain, offset, Math.min(117, plain.length - offset)));
		}
		// The MIME encoder breaks lines every 76 characters, so decByPub must accept line breaks
		// in its input.
		String data = Base64.getMimeEncoder().encodeToString(encrypted.toByteArray());
		assertEquals(text, RSAUtils.decByPub(data, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
	}
}
