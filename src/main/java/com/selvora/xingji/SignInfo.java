/*
 * Plain holder for one sign, built by SignFragment.sign and read back from the history file; its
 * public fields are read and written directly, with no checks.
 */
package com.selvora.xingji;

import com.baidu.mapapi.model.LatLng;

/**
 * One sign: where (coordinates and place), when, and what was done.
 */
public class SignInfo {
    public LatLng latlng;
    public String date;
    public SignLocation location;
    public String event;

    public SignInfo(LatLng latlng, String date, SignLocation location, String event) {
        this.latlng = latlng;
        this.date = date;
        this.location = location;
        this.event = event;
    }
}
