/*
 * Read-only pair of a numeric code and a message; the no-argument constructor leaves both null,
 * and there are no setters.
 */
package com.gardetix.modelo;

public class CodeMessagePair {
	public CodeMessagePair() {
		this.code = null;
		this.message = null;
	}
	public CodeMessagePair(Integer code, String message) {
		this.code = code;
		this.message = message;
	}
	public Integer getCode() { return code; } 
	public String getMessage() { return message; } 
	private Integer code;
	private String message;
}
