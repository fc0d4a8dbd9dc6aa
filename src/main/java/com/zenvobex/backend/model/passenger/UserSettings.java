/*
 * The user's editable profile: names and phone, read and stored field by field by the service.
 */
package com.zenvobex.backend.model.passenger;

public class UserSettings {

    public String firstName;
    public String lastName;
    public String phone;

    public UserSettings(String firstName, String lastName, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
