/*
 * Plugin hook whose start loads the active task rows into the Quartz scheduler through
 * TaskService.
 */
package com.jfinal.ext.plugin.quartz;

import com.jfinal.plugin.IPlugin;

/**
 * 定时任务插件
 */
public class TaskPlugin implements IPlugin {

    @Override
    public boolean start() {
        TaskService taskService = new TaskService();

        taskService.init();

        return true;
    }

    @Override
    public boolean stop() {

        return true;
    }

}
