/*
 * Tests the console's scheduled tasks against the Quartz scheduler bean. They cover running a
 * seeded job at once, adding and removing a job through the task screen, and which t_task rows
 * TaskPlugin schedules at start. Jobs are keyed by the task keyid, used as both job name and
 * group. Each test deletes its t_task rows and scheduler jobs in finally.
 */
package com.soltevan.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.jfinal.ext.plugin.quartz.TaskPlugin;
import com.jfinal.plugin.activerecord.Db;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.core.MyUtil;
import com.soltevan.platform.safe.CleanErrorLockJob;
import com.soltevan.platform.util.SpringContextUtil;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

public class TaskTest {

	/**
	 * The same scheduler instance the app uses, fetched from the Spring context for each call.
	 */
	private static Scheduler scheduler() {
		return (Scheduler) SpringContextUtil.getBean("scheduler");
	}

	@Test
	public void runNowFromTaskScreenClearsErrorLocks() throws Exception {
		Browser admin = WebApp.admin();
		assertTrue("seeded t01 scheduled at start", scheduler().checkExists(JobKey.jobKey("t01", "t01")));
		String keyid = MyUtil.getUUID();
		// A user locked by errorlock='true', which job t01 must clear.
		Db.update("insert into t_user(keyid,userid,username,errorlock) values(?,?,'锁定用户','true')", keyid, keyid);
		try {
			// execution fires the job now, on a scheduler thread, so the result has to be polled.
			assertEquals("true", admin.get("/myconsole/task/execution?keyid=t01").body());
			String lock = "true";
			// Polls every 200 ms for up to 150 tries, about 30 seconds, and stops as soon as the
			// lock is no longer 'true'.
			for (int i = 0; i < 150 && lock.equals("true"); i++) {
				Thread.sleep(200);
				lock = Db.queryStr("select errorlock from t_user where keyid=?", keyid);
			}
			assertEquals("false", lock);
			// Running the job now leaves its regular cron trigger unchanged.
			assertEquals("regular schedule kept", "0 0 0 * * ?", ((CronTrigger) scheduler().getTrigger(TriggerKey.triggerKey("t01", "t01"))).getCronExpression());
		} finally {
			Db.update("delete from t_user where keyid=?", keyid);
		}
	}

	@Test
	public void addJobSchedulesNewTaskDeleteJobRemovesItBadCronIsRefused() throws Exception {
		Browser admin = WebApp.admin();
		String saved = admin.post("/myconsole/task/saveOrUpdate2", "oper", "add", "task.taskname", "测试任务", "task.taskclass",
				CleanErrorLockJob.class.getName(), "task.taskcron", "0 0 3 * * ?", "task.taskstate", "true").body();
		// saveOrUpdate2 answers JSON holding the new task's keyid.
		String keyid = JSON.parseObject(saved).getString("keyid");
		JobKey key = JobKey.jobKey(keyid, keyid);
		try {
			assertEquals("true", admin.get("/myconsole/task/addJob?keyid=" + keyid).body());
			assertEquals(CleanErrorLockJob.class, scheduler().getJobDetail(key).getJobClass());
			assertEquals("true", admin.get("/myconsole/task/deleteJob?keyid=" + keyid).body());
			assertFalse(scheduler().checkExists(key));

			// A broken cron written straight to the row makes addJob answer a message starting
			// "操作失败:" and schedule nothing.
			Db.update("update t_task set taskcron='not a cron' where keyid=?", keyid);
			assertTrue(admin.get("/myconsole/task/addJob?keyid=" + keyid).body().startsWith("操作失败:"));
			assertFalse(scheduler().checkExists(key));
		} finally {
			// Deleting through the screen removes the t_task row even if an assertion failed.
			admin.post("/myconsole/task/saveOrUpdate2", "oper", "del", "keyid", keyid);
		}
	}

	@Test
	public void startSchedulesEnabledRowsAndSkipsBadOnes() throws Exception {
		WebApp.base();
		// Rows cover one valid enabled task, an unknown class, a bad cron and a disabled task.
		String[][] rows = { { MyUtil.getUUID(), CleanErrorLockJob.class.getName(), "0 0 3 * * ?", "true" },
				{ MyUtil.getUUID(), "com.soltevan.NoSuchJob", "0 0 3 * * ?", "true" },
				{ MyUtil.getUUID(), CleanErrorLockJob.class.getName(), "not a cron", "true" },
				{ MyUtil.getUUID(), CleanErrorLockJob.class.getName(), "0 0 3 * * ?", "false" } };
		try {
			for (String[] row : rows) {
				Db.update("insert into t_task(keyid,taskname,taskclass,taskcron,taskstate) values(?,'测试',?,?,?)", (Object[]) row);
			}
			// A new plugin start reads all t_task rows and must succeed even though three of them
			// cannot be scheduled.
			assertTrue(new TaskPlugin().start());
			// Only the first row becomes a job; the other three are skipped.
			boolean[] expected = { true, false, false, false };
			for (int i = 0; i < rows.length; i++) {
				assertEquals(rows[i][1] + " " + rows[i][2] + " " + rows[i][3], expected[i], scheduler().checkExists(JobKey.jobKey(rows[i][0], rows[i][0])));
			}
		} finally {
			for (String[] row : rows) {
				// The job is deleted as well as the row, since start may have scheduled it.
				scheduler().deleteJob(JobKey.jobKey(row[0], row[0]));
				Db.update("delete from t_task where keyid=?", row[0]);
			}
		}
	}
}
