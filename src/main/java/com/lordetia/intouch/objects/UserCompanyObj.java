/*
 * Pairs a user id with a company id, taking the stored company when none is given.
 */
package com.lordetia.intouch.objects;

public class UserCompanyObj {
	public String userId;
	public String companyId;

	public UserCompanyObj(String uid, String cid) {
		userId = uid;
		companyId = cid;
	}

	public UserCompanyObj(String uid) {
		userId = uid;
		CompanyObj company = CompanyObj.load();
		companyId = company.companyId;
	}
}
