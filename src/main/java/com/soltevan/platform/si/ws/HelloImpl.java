/*
 * Web-service greeting that returns "hello " followed by the given name.
 */
package com.soltevan.platform.si.ws;

public class HelloImpl implements HelloInterface {
	@Override
	public String sayHello(String userName) {
		return "hello " + userName;
	}
}
