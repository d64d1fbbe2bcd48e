/*
 * Quartz job that unlocks every locked user. execute logs the start and end times and, in between,
 * flips errorlock from the string true to false across t_user.
 */
package com.soltevan.platform.safe;

import com.soltevan.core.MyUtil;
import com.jfinal.plugin.activerecord.Db;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//定时任务：清除用户的错误锁定状态
public class CleanErrorLockJob implements Job {

    private static Logger logger = LoggerFactory.getLogger(CleanErrorLockJob.class);
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info(this.getClass().getSimpleName()+"任务开始: " + MyUtil.getDateTime());
        JobDataMap data = context.getJobDetail().getJobDataMap();
        cleanErrorLock(data);
        logger.info(this.getClass().getSimpleName()+"任务结束: " + MyUtil.getDateTime());
    }
    
    /**
     * Resets all locked rows in one statement regardless of when each lock was set, so an account
     * locked just before a run is also unlocked by that run.
     */
    public void cleanErrorLock(JobDataMap data){
    	Db.update("update t_user set errorlock='false' where errorlock='true'");
    }

}
