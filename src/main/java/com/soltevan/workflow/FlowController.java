/*
 * Handles the workflow admin pages: listing, creating, editing and deleting t_workflow rows,
 * opening a model in the process editor and deploying it. Each action builds its own FlowService
 * to do the engine work, while the controller keeps the row's process-definition and model ids in
 * step with it.
 */
package com.soltevan.workflow;

import com.soltevan.core.BaseController;
import com.soltevan.core.MyUtil;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;

import org.activiti.engine.ProcessEngine;

@ControllerBind(controllerKey = "/myconsole/flow", viewPath = "/WEB-INF/view")
public class FlowController extends BaseController<Workflow> {
	ProcessEngine processEngine = (ProcessEngine) SpringContextUtil.getApplicationContext().getBean("processEngine");

	@Override
	public void index() {
		FlowService flowService = new FlowService();
		// 配置文件自动导入bpmn
		flowService.autoImportBpmn();
		render("flow.html");
	}

	@Override
	public String saveOrUpdate() {
		// Returns a new UUID for add, or for edit without a keyid. Otherwise returns the submitted
		// keyid. A blank or unknown oper renders nothing. An exception is printed and renders
		// false.
		String oper = getPara("oper");

		String keyid = MyUtil.getUUID();
		try {
			if (StrKit.notBlank(oper)) {
				User user = getSessionAttr("User");
				// 服务
				FlowService flowService = new FlowService();
				// Request parameters are bound into a fresh instance of the controller's model
				// class.
				Model<Workflow> model = getModel(((Model<Workflow>) Class.forName(getClazz().getName()).newInstance()).getClass(), true);

				switch (oper) {
				case "add": // 新增
					model.set("keyid", keyid);
					model.set("InsertTime", MyUtil.getDateTime());
					model.set("InsertUserid", user.getStr("keyid"));
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("keyid"));

					// A new process is created from flowname and turned into an editor model
					// before the row is saved; if either step throws, no row is saved and "false"
					// is rendered.
					String procedefID = flowService.createBpmn(model.getStr("flowname"));
					model.set("procedefID", procedefID);
					String modelID = flowService.bpmn2Model(procedefID);
					model.set("modelID", modelID);

					renderText(model.save() + "");
					break;
				case "edit": // 编辑
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("keyid"));
					if (StrKit.notBlank(model.getStr("keyid"))) {
						// 其他完整编辑
						keyid = model.getStr("keyid");
						renderText(model.update() + "");
					} else {
						model.set("keyid", keyid);
						renderText(model.save() + "");
					}
					break;
				case "del":
					keyid = getPara("keyid");
					// 删除流程
					flowService.del(keyid);
					int n = Db.update("delete from " + this.getTableName() + " where keyid=?", getPara("keyid"));
					// Renders the number of rows deleted, which is 0 for an unknown keyid.
					renderText(n + "");
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			renderText("false");
		}

		return keyid;
	}

	/**
	 * 设计，引用processEditor的url，然后自动窗口关闭
	 */
	public void design() {
		String keyid = getPara("keyid");
		Workflow workflow = Workflow.dao.findById(keyid);
		// 服务
		FlowService flowService = new FlowService();

		String modelID = flowService.design(workflow);

		// The editor opens the model id returned by FlowService.design for this row.
		redirect("/assets/process-editor/modeler.html?modelId=" + modelID);

	}

	/**
	 * 发布
	 */
	public void deploy() {
		String msg = "部署成功";
		try {
			String keyid = getPara("keyid");
			// An unknown keyid gives a null workflow, so the next call throws and the failure text
			// is rendered; every exception is swallowed this way.
			Workflow workflow = Workflow.dao.findById(keyid);
			// 服务
			FlowService flowService = new FlowService();

			flowService.exportBpmn(workflow.getStr("modelID"), workflow.getStr("processID"));
			flowService.deployBpmn(workflow);
		} catch (Exception e) {
			msg = "部署失败";
		}

		renderText(msg);
	}
}
