/*
 * Plain holder for the three place parts of a sign, which SignFragment fills with a fallback word
 * where the geocoder gives none.
 */
package com.selvora.xingji;

/**
 * The place of a sign, as province, city and street.
 */
public class SignLocation {
    public String province;
    public String city;
    public String street;

    public SignLocation(String province, String city, String street) {
        this.province = province;
        this.city = city;
        this.street = street;
    }
}
