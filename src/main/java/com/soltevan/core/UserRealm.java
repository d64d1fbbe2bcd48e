/*
 * Connects login and permission checks to the user and role tables. Authentication looks the user
 * up by login id and returns the stored password as credentials for Shiro to compare.
 * Authorization takes the userid principal that authentication stored and grants each of the
 * user's roles by keyid, plus every menuid permitted to those roles as a string permission.
 */
package com.soltevan.core;

import com.soltevan.platform.model.Role;
import com.soltevan.platform.model.User;
import com.soltevan.platform.service.RoleService;
import com.soltevan.platform.service.UserService;
import com.jfinal.plugin.activerecord.Record;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 用户相关权限信息的验证
 * 领域单元(Realm):负责对用户身份进行验证和角色权限的赋予(授权);
 * subject.login(token) --->进行认证授权，分别调用UserRealm.doGetAuthenticationInfo和UserRealm.doGetAuthorizationInfo；
 */
public class UserRealm extends AuthorizingRealm {
	/**
	 * 授权(获取权限信息)：主体是doGetAuthenticationInfo方法中SimpleAuthenticationInfo传入的userid
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// The primary principal is the userid string passed to SimpleAuthenticationInfo during
		// authentication.
		String userID= (String)principals.getPrimaryPrincipal();
		Set<Role> roleSet=new UserService().getRoleSet(userID);
		// 赋予角色或者权限;
		Set<String> roles = new HashSet<String>();
		Set<String> permissions = new HashSet<String>();
		RoleService roleService=new RoleService();
		// Roles and permissions are collected into sets, so a menu granted by two roles is counted
		// once.
		for (Iterator<Role> it = roleSet.iterator(); it.hasNext();) {
			String roleID = it.next().getStr("keyid");
			// 添加角色;
			roles.add(roleID);
			// 添加该角色所对应的权限;
			for (Record per  : roleService.getMenuPermSet(roleID)) {
				permissions.add(per.getStr("menuid"));
			}
		}
		//设置角色和权限得以生效;
		SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
		authorizationInfo.addRoles(roles);
		authorizationInfo.addStringPermissions(permissions);
		return authorizationInfo;
	}
	
	/**
	 * 身份验证：参数就是登录方法传来的token
	 * SimpleAuthenticationInfo这个返回值，主要包括认证成功后的用户身份信息，用户密码信息。
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		// 获取用户输入的账号;
		String userID = (String) token.getPrincipal();
		// An unknown login id stops authentication with UnknownAccountException.
		User user = User.dao.findByUserID(userID);
		if (user == null) {
			throw new UnknownAccountException("没有找到该账号");
		}
		// The stored password becomes the credentials, and Shiro's credentials matcher compares it
		// with the submitted token.
		SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(user.getStr("userid"),
				user.getStr("userpwd"),getName());
		return info;
	}
	
	/**
	 * 自定义realm的名称:doGetAuthenticationInfo方法中返回AuthenticationInfo对象时的第三个参数name
	 */
	public String getName() {
		// The fully qualified class name serves as the realm name given to
		// SimpleAuthenticationInfo.
		return getClass().getName();
	}
}
