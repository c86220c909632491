package com.lordetia.intouch.models;

import com.lordetia.intouch.objects.CompanyObj;

/**
 * A typed email address shown in the add list next to the contacts; an address outside the
 * company's domains is a guest.
 */
public class AddEmailItem extends ContactItem {

    private String email;

    public AddEmailItem() {
        super();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public CharSequence getDetail() {
        CompanyObj company = CompanyObj.load();
        return company != null && company.checkDomain(email) ? "Invitation will be sent"
                : "Guest - invitation will be sent";
    }
}
