/*
 * An abstract base of public, mutable user fields; name and phone fields default to empty strings,
 * the rest to null.
 */
package com.oblania.common.users;

public abstract class UserInfo {

    public String rtaxi;
    public String rtaxiId;
    public String id;
    public String firstName = "";
    public String lastName = "";
    public String phone = "";
    public String email;
    public String password;
}
