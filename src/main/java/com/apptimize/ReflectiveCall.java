/*
 * Deferred reflective invocation: stores a method, its receiver, a previous result and the
 * arguments. get logs the method, then passes all four to HookManager.dispatch and returns
 * whatever it returns.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectiveCall implements BinderSource {

	private final static String logTag;

	static {
		char[] chars = "".toCharArray();
		int index = 0;
		// XOR each character with a five-step rotating key
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 86;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		logTag = new String(chars).intern();
	}

	final Method method;
	final Object thisObj;
	final Object result;
	final Object[] args;
	
	/**
	 * The argument array is kept by reference, so a caller's changes to it before get runs reach
	 * dispatch.
	 */
	ReflectiveCall(Method method, Object self, Object previousResult, Object[] invocationArgs) {
		this.method = method;
		this.thisObj = self;
		this.result = previousResult;
		this.args = invocationArgs;
	}

	@Override
	public Object get() {
		DebugLog.logKeyValue(logTag, this.method);
		return HookManager.dispatch(this.thisObj, this.method, this.result, this.args);
	}

}
