/*
 * Task scheduling actions under /myconsole/task. Each action loads the t_task row by keyid and
 * hands it to a new TaskService to schedule it or run it at once, while deleteJob passes the keyid
 * itself; results are rendered as text.
 */
package com.soltevan.platform.controller;

import com.jfinal.ext.plugin.quartz.TaskService;
import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Task;

/**
 * 定时任务：t_task的维护由BaseController完成，这里调度、立即执行和停止
 */
@ControllerBind(controllerKey = "/myconsole/task", viewPath = "/WEB-INF/view/platform")
public class TaskController extends BaseController<Task> {

	@Override
	public void index() {
		render("task.html");
	}

	public void addJob() {
		try {
			// + "" turns the result into text, and any exception becomes "操作失败:" plus its message.
			renderText(new TaskService().addJob(Task.dao.findById(getPara("keyid"))) + "");
		} catch (Exception e) {
			renderText("操作失败:" + e.getMessage());
		}
	}

	public void execution() {
		try {
			renderText(new TaskService().execution(Task.dao.findById(getPara("keyid"))) + "");
		} catch (Exception e) {
			renderText("操作失败:" + e.getMessage());
		}
	}

	public void deleteJob() {
		// Passes the keyid directly rather than a loaded Task, and is not wrapped in a try.
		renderText(new TaskService().deleteJob(getPara("keyid")) + "");
	}
}
