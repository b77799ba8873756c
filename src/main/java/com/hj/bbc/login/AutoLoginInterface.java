/*
 * Callback that receives an integer result of an automatic login attempt.
 */
package com.hj.bbc.login;

public interface AutoLoginInterface {
	public void autoLoginResult(int result);
}
