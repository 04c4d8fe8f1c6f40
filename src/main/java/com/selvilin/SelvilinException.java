/*
 * Checked exception that carries only a message string.
 */
package com.selvilin;

public class SelvilinException extends Exception {

	public SelvilinException(String msg){

		super(msg);
	}
}
