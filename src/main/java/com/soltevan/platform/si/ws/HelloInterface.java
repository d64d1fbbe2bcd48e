/*
 * JAX-WS annotated contract exposing one greeting operation as a SOAP endpoint.
 */
package com.soltevan.platform.si.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService
public interface HelloInterface {
	@WebMethod
	String sayHello(String userName);
}
