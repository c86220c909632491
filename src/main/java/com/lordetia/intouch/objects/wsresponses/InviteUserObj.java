package com.lordetia.intouch.objects.wsresponses;

/**
 * One entry of the inviteUsers array sent to users/invite.
 */
public class InviteUserObj {

    public String email;

    public String firstName;

    public String lastName;

    public InviteUserObj(String email) {
        this.email = email;
    }

    public InviteUserObj(String email, String firstName, String lastName) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
