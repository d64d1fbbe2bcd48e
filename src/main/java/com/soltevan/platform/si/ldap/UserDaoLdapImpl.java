/*
 * Reads person entries from LDAP through a Spring LdapTemplate and maps each one to a new User.
 * The template is set by setter injection and must be in place before getAllPersonNames runs.
 */
package com.soltevan.platform.si.ldap;

import com.soltevan.core.MyUtil;
import com.soltevan.platform.model.User;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;

public class UserDaoLdapImpl {

	private LdapTemplate ldapTemplate;

	public void setLdapTemplate(LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	public List getAllPersonNames() {
		// Searches from the template's base (empty relative name) for objectclass=person. Each hit
		// gets a fresh UUID keyid. Only the first value of uid, cn and mail is kept, and a missing
		// attribute is stored as null.
		return ldapTemplate.search("",
				"(objectclass=person)", new AttributesMapper() {
					@Override
					public User mapFromAttributes(Attributes attrs)
							throws NamingException {
						User user = new User();
						// 缺少的属性存为空
						user.set("keyid", MyUtil.getUUID()).set("userid",
								attrs.get("uid") == null ? null : attrs.get("uid").get())
								.set("username", attrs.get("cn") == null ? null : attrs.get("cn").get())
								.set("email", attrs.get("mail") == null ? null : attrs.get("mail").get());
						return user;
					}
				});
	}
}
