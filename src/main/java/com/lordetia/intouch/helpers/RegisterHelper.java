/*
 * Holds registration-flow state, a flag, an email, whether the company is new and its domain, in
 * one lazily created shared instance; reload swaps in a fresh one, resetting every field to false
 * or null.
 */
package com.lordetia.intouch.helpers;

public class RegisterHelper {
	private static RegisterHelper instance;

	public boolean registering;
	public String email;
	public boolean isNewCompany;
	public String companyDomain;

	public static RegisterHelper getInstance() {
		if (instance == null) {
			instance = new RegisterHelper();
		}

		return instance;
	}

	public static void reload() {
		instance = new RegisterHelper();
	}
}
