/*
 * Kinds of debugger request a job can serve, each with a short type string; DebugJobFactory keys
 * its jobs by these constants.
 */
package com.rendarel.apm.integration.debugger.service.job;

public enum CommandType {
	SEARCH_CLASS_COMMAND("clazz"),
	SEARCH_METHOD_COMMAND("method"),
	INSTANCES_COMMAND("instances"),
	THREAD_COMMAND("thread"),
	TRACE_COMMAND("trace"),
	STACK_COMMAND("stack"),
	WATCH_COMMAND("watch"),
	JAD_COMMAND("jad"),
	OBJECT_COMMAND("object"),
	RESET_COMMAND("reset")
	;

	private String type;

	public String getType() {
		return type;
	}

	CommandType(String type) {
		this.type = type;
	}
}
