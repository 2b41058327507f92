/*
 * Plain data holder for sign-up or login details, with only public fields and no behaviour.
 */
package uk.co.calreno.letyano.models;

public class UserLogin {

    public String email;
    public String countryCode;
    public String postcode;
    public String dob;
    public boolean male;
    public String username;
    public String password;
    public String socialType;
    public String socialId;
    public String initials;

}
