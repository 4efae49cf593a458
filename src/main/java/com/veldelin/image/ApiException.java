/*
 * Checked exception that carries an integer error code alongside either a message or a wrapped
 * cause; the code defaults to -1.
 */
package com.veldelin.image;

public class ApiException extends Exception {
	private int code = -1;
	public ApiException(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}
	public ApiException(int code, Throwable throwable) {
		super(throwable);
		this.code = code;
	}
	
	@Override
	public String getMessage() {
		if(5001 == code){
			
		}
		return super.getMessage();
	}

}
