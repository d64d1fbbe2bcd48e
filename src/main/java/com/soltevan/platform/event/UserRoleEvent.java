/*
 * Spring application event for a change to a role's users, carrying the role keyid as its source.
 */
package com.soltevan.platform.event;

import org.springframework.context.ApplicationEvent;

/**
 * 用户角色变更事件，source为角色keyid
 */
public class UserRoleEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public UserRoleEvent(Object source) {
		super(source);
	}
}
