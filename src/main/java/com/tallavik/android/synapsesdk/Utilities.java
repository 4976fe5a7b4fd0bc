/*
 * Builds a canned COP login reply through one lazily created shared instance.
 */
package com.tallavik.android.synapsesdk;

class Utilities {

	private static Utilities instance;

	static synchronized Utilities getInstance() {
		if (instance == null)
			instance = new Utilities();
		return instance;
	}

	/**
	 * A successful login reply for the given user, as LoginResponse reads it back from the stored
	 * SSO credentials.
	 */
	String getLogin(String id, String token) {
		// Both status blocks report errno 0 and OK, and the timestamp is the current time in
		// milliseconds since the epoch, so no two calls are guaranteed the same string.
		StringBuilder r = new StringBuilder();
		r.append("<COP>\n");
		r.append("  <Status>\n");
		r.append("    <Errno>0</Errno>\n");
		r.append("    <Message>OK</Message>\n");
		r.append("  </Status>\n");
		r.append("  <RequestStatus>\n");
		r.append("    <Errno>0</Errno>\n");
		r.append("    <Message>OK</Message>\n");
		r.append("    <Timestamp>").append(System.currentTimeMillis()).append("</Timestamp>\n");
		r.append("  </RequestStatus>\n");
		r.append("  <User>\n");
		r.append("    <ID>").append(id).append("</ID>\n");
		r.append("    <Token>").append(token).append("</Token>\n");
		r.append("  </User>\n");
		r.append("</COP>\n");
		return r.toString();
	}
}
