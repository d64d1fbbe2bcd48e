/*
 * Process-wide singleton registry from session IDs to live HttpSession objects. AddSession fills
 * it and DelSession empties it; getSession finds a session by its ID, and getCount reports how
 * many are held.
 */
package com.soltevan.interceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 按sessionID保存在线的Session
 */
public class SessionContext {

	private static final SessionContext instance = new SessionContext();

	/**
	 * ConcurrentHashMap because sessions are added and removed from different request threads.
	 */
	private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

	public static SessionContext getInstance() {
		return instance;
	}

	public void AddSession(HttpSession session) {
		if (session != null) {
			sessions.put(session.getId(), session);
		}
	}

	public void DelSession(HttpSession session) {
		if (session != null) {
			sessions.remove(session.getId());
		}
	}

	public HttpSession getSession(String sessionID) {
		// ConcurrentHashMap rejects null keys, so a null ID returns null here instead of throwing.
		return sessionID == null ? null : sessions.get(sessionID);
	}

	public int getCount() {
		return sessions.size();
	}
}
