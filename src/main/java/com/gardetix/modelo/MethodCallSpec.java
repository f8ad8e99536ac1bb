/*
 * Immutable description of an event to dispatch: an AppEvent, an optional argument list and an
 * optional target class. Each shorter constructor leaves the parts it does not take null. The
 * argument list is kept as the same reference that was passed in.
 */
package com.gardetix.modelo;

import java.util.List;

import app.cifras.AppEvent;

public class MethodCallSpec {
	public MethodCallSpec() {
		this.direction = null;
		this.args = null;
		this.targetClass = null;
	}
	public MethodCallSpec(AppEvent direction) {
		this.direction = direction;
		this.args = null;
		this.targetClass = null;
	}
	public MethodCallSpec(AppEvent direction, List<Object> args) {
		this.direction = direction;
		this.args = args;
		this.targetClass = null;
	}
	public MethodCallSpec(AppEvent direction, List<Object> args, Class<?> targetClass) {
		this.direction = direction;
		this.args = args;
		this.targetClass = targetClass;
	}
	public AppEvent getDirection() { return direction; } 
	public Class<?> getTargetClass() { return targetClass; } 
	public List<Object> getArgs() { return args; } 
	private AppEvent direction;
	private List<Object> args;
	private Class<?> targetClass;
}
