/*
 * Registers database task rows with a Quartz scheduler taken from the Spring context, using each
 * row's keyid as both name and group for its job and trigger. init schedules rows whose taskstate
 * is 'true'. addJob creates a job or replaces an existing trigger's cron. execution fires a task
 * once, and deleteJob removes a task by the same key. Each row supplies taskclass (a Job class
 * loaded by name), taskcron, and optional JSON in taskdatamap.
 */
package com.jfinal.ext.plugin.quartz;

import com.alibaba.fastjson.JSON;
import com.soltevan.platform.model.Task;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.kit.StrKit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class TaskService {

    /**
     * Looked up when each TaskService is constructed, so the Spring context must be ready before
     * TaskPlugin.start runs.
     */
    Scheduler scheduler = (Scheduler) SpringContextUtil
            .getBean("scheduler");

    public void init() {

        List<Task> tasks = Task.dao
                .find("select * from t_task where  taskstate='true'");


        for (Task task : tasks) {

            // Each row is scheduled in its own try block, so a row with an unknown or non-Job
            // class, a bad cron or bad JSON is printed and skipped while the rest still get
            // scheduled.
            try {
                JobDetail jobDetail = JobBuilder.newJob(Class.forName(task.getStr("taskclass")).asSubclass(Job.class)).withIdentity(task.getStr("keyid"), task.getStr("keyid"))
                        .build();// 任务执行类, 任务名称, 任务组

                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(task.getStr("taskcron"));

                CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(task.getStr("keyid"), task.getStr("keyid")).withSchedule(scheduleBuilder).build();// 触发器

                // A blank taskdatamap leaves the job data map empty; otherwise every top-level
                // JSON key becomes an entry.
                if (StrKit.notBlank(task.getStr("taskdatamap"))) {
                    Map<String, Object> dataMap = JSON.parseObject(task
                            .getStr("taskdatamap"), HashMap.class);

                    jobDetail.getJobDataMap().putAll(dataMap);
                }
                scheduler.scheduleJob(jobDetail, trigger);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean addJob(Task task) throws Exception {

        TriggerKey triggerKey = TriggerKey.triggerKey(task.getStr("keyid"), task.getStr("keyid"));

        CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);


        if (null == trigger) {

            JobDetail jobDetail = JobBuilder.newJob(Class.forName(task.getStr("taskclass")).asSubclass(Job.class)).withIdentity(task.getStr("keyid"), task.getStr("keyid"))
                    .build();// 任务执行类, 任务名称, 任务组

            if (StrKit.notBlank(task.getStr("taskdatamap"))) {
                Map<String, Object> dataMap = JSON.parseObject(task
                        .getStr("taskdatamap"), HashMap.class);

                jobDetail.getJobDataMap().putAll(dataMap);
            }

            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(task.getStr("taskcron"));


            trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();// 触发器

            scheduler.scheduleJob(jobDetail, trigger);
        } else {


            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(task.getStr("taskcron"));

            // Rebuilding from the existing trigger's builder keeps its other settings.
            // rescheduleJob swaps only the trigger, so taskclass or taskdatamap changes do not
            // reach a job that is already scheduled.
            trigger = trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();

            scheduler.rescheduleJob(triggerKey, trigger);
        }

        return true;
    }

    public boolean execution(Task task) throws Exception {
        // 已调度的任务立即触发一次，原有触发器不变
        JobKey jobKey = JobKey.jobKey(task.getStr("keyid"), task.getStr("keyid"));
        if (scheduler.checkExists(jobKey)) {
            scheduler.triggerJob(jobKey);
            return true;
        }
        // 以当前时间生成只执行一次的cron表达式
        SimpleDateFormat sdf = new SimpleDateFormat("ss mm HH dd MM ? yyyy");


        // For example, at 14:05:30 the expression starts "30 05 14", followed by day, month, '?'
        // for day of week, and the year, so it matches only this one second.
        String taskcron = sdf.format(new Date());


        // Writes the one-off expression into the caller's Task object, replacing its own cron
        // value.
        task.set("taskcron", taskcron);

        return addJob(task);
    }

    public boolean deleteJob(String id) {

        // Uses id as both name and group, matching the keys that init and addJob build from keyid;
        // a SchedulerException yields false.
        JobKey jobKey = JobKey.jobKey(id, id);
        try {
            scheduler.deleteJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            return false;
        }
    }


}
