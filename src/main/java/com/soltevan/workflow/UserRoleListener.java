/*
 * On each user-role event, builds a new ActivitiAdapter, which empties memberships, and reruns the
 * full sync; @Async moves this off the publishing thread when async support is enabled.
 */
package com.soltevan.workflow;

import com.soltevan.platform.event.UserRoleEvent;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class UserRoleListener implements ApplicationListener<UserRoleEvent> {
	Logger logger = Logger.getLogger(UserRoleListener.class);

	@EventListener
	@Async
	@Override
	public void onApplicationEvent(UserRoleEvent event) {
		logger.info("监听事件：");
		ActivitiAdapter aa = new ActivitiAdapter();
		aa.sync();
	}
}
