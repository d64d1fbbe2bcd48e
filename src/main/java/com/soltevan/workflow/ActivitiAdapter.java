/*
 * Copies the application's users, roles and user-role links into the workflow engine's identity
 * tables. The constructor gets the engine from the Spring context and empties the membership table
 * in the activiti database. syncUser and syncGroup then delete and rebuild users and groups, and
 * syncMembership recreates the links, which need both to exist. Quartz runs it through execute,
 * which calls sync.
 */
package com.soltevan.workflow;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.config.MyConfig;
import com.soltevan.platform.model.Role;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import java.util.List;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.persistence.entity.GroupEntity;
import org.activiti.engine.impl.persistence.entity.UserEntity;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

//同步用户、组、与权限到工作流
public class ActivitiAdapter implements Job {
	private static Logger logger = LoggerFactory.getLogger(ActivitiAdapter.class);
	ProcessEngine processEngine;
	IdentityService identityService;

	public ActivitiAdapter() {
		ApplicationContext ctx = SpringContextUtil.getApplicationContext();
		processEngine = (ProcessEngine) ctx.getBean("processEngine");
		// 用户，组，群组，都在此
		identityService = processEngine.getIdentityService();
		// 先清空
		Db.use("activiti").update("delete from act_id_membership");
	}

	public void syncUser() {
		List<User> users = User.dao.find("select * from t_user");

		Db.use("activiti").update("delete from act_id_user");
		// 加入用户
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			// The engine user id is the application keyid, and the username is stored as the first
			// name.
			UserEntity entity = new UserEntity(user.getStr("keyid"));
			entity.setFirstName(user.getStr("username"));
			identityService.saveUser(entity);
		}
	}

	public void syncGroup() {
		List<Role> roles = Role.dao.find("select * from t_role");

		Db.use("activiti").update("delete from act_id_group");
		// 加入角色
		for (int i = 0; i < roles.size(); i++) {
			Role role = roles.get(i);
			GroupEntity entity = new GroupEntity(role.getStr("keyid"));
			entity.setName(role.getStr("rolename"));
			identityService.saveGroup(entity);
		}
	}

	public void syncMembership() {
		// 先清理错误的
		Db.update("delete from t_user_role where userkeyid not in(select keyid from t_user)");
		// 同步用户与角色
		List<Record> records = Db.find("select * from t_user_role");
		// 加入关系
		for (int i = 0; i < records.size(); i++) {
			Record record = records.get(i);
			// roleid must match a group id saved by syncGroup from t_role.keyid.
			identityService.createMembership(record.getStr("userkeyid"), record.getStr("roleid"));
		}

	}

	public void sync() {
		syncUser();
		syncGroup();
		syncMembership();
	}

	public static void main(String[] args) {
		MyConfig mc = new MyConfig();
		mc.initConsole();
		ActivitiAdapter aa = new ActivitiAdapter();
		aa.syncUser();
		aa.syncGroup();
		aa.syncMembership();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("ActivitiAdapter任务开始: " + MyUtil.getDateTime());
		sync();
		logger.info("ActivitiAdapter任务结束: " + MyUtil.getDateTime());
	}
}
