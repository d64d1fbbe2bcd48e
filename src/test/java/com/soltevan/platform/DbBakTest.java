/*
 * Checks that a database backup taken through the admin console can undo later edits when
 * restored, and that deleting it removes both its t_backup row and its XML file. The test creates
 * a backup, edits two tables, restores, and checks the edits are gone. It then deletes the backup
 * and checks that restoring it again fails. The Druid pool's active count is read at the start and
 * compared at the end, so it must be read before any request.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.core.MyUtil;
import com.soltevan.platform.service.DbBakService;
import com.soltevan.platform.util.SpringContextUtil;

import java.io.File;

import org.junit.Test;

public class DbBakTest {

	@Test
	public void backupRestoresLaterChangesAndDeleteRemovesRowAndFile() throws Exception {
		Browser admin = WebApp.admin();
		DruidDataSource dataSource = (DruidDataSource) SpringContextUtil.getBean("dataSource");
		// Taken before any request so the final assertion can show that every connection borrowed
		// by save, restore and delete was returned.
		int active = dataSource.getActiveCount();
		String name = MyUtil.getUUID();
		assertEquals("true", admin.post("/myconsole/dbbak/saveOrUpdate", "oper", "add", "dbBak.bakname", name, "dbBak.remark", "测试备份").body());
		String keyid = Db.queryStr("select keyid from t_dbbak where bakname=?", name);
		// The backup file name is the save path followed by keyid and "_data.xml", so keyid must
		// be read from t_dbbak before the file can be located.
		File file = new File(((DbBakService) SpringContextUtil.getBean("dbBak")).getSavePath() + keyid + "_data.xml");
		assertTrue(file.exists());

		// Both edits are made after the backup, so a working restore must bring back this title
		// and drop the new t_config row.
		String title = Db.queryStr("select systemtitle from t_systemtitle where keyid='1'");
		Db.update("update t_systemtitle set systemtitle='备份后修改' where keyid='1'");
		Db.update("insert into t_config(keyid,configkey) values(?,'备份后新增')", name);
		assertEquals("恢复成功", admin.get("/myconsole/dbbak/imp?keyID=" + keyid).body());
		assertEquals(title, Db.queryStr("select systemtitle from t_systemtitle where keyid='1'"));
		assertEquals(0L, (long) Db.queryLong("select count(*) from t_config where keyid=?", name));
		// The restore leaves the backup's own t_dbbak row in place.
		assertEquals(1L, (long) Db.queryLong("select count(*) from t_dbbak where keyid=?", keyid));

		admin.post("/myconsole/dbbak/saveOrUpdate", "oper", "del", "keyid", keyid);
		assertEquals(0L, (long) Db.queryLong("select count(*) from t_dbbak where keyid=?", keyid));
		assertFalse(file.exists());

		// With row and file gone, restore must answer something other than success, and that
		// answer names the missing file.
		String missing = admin.get("/myconsole/dbbak/imp?keyID=" + keyid).body();
		assertNotEquals("恢复成功", missing);
		assertTrue(missing, missing.contains(keyid + "_data.xml"));
		assertEquals("connections given back (the pool has 8 and waits forever)", active, dataSource.getActiveCount());
	}
}
