/*
 * Takes a sign when its button is pressed: sign checks the typed event and takes the last known
 * position from GPS, or else from the network. It turns that position into province, city and
 * street through the Geocoder, and appends the result to the history list it shares with
 * MainActivity. The whole list is then handed to MainActivity to write, and the sign is sent to
 * the server on a new thread when a user is logged in. Finally the ViewPager's adapter rebuilds
 * the pages. The constructor casts its context to MainActivity, so it must be given that activity.
 */
package com.selvora.xingji.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.selvora.xingji.R;
import com.selvora.xingji.SignInfo;
import com.selvora.xingji.SignLocation;
import com.selvora.xingji.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The sign tab: records where the user is now and what was done there. The context must be a
 * MainActivity; the history list is taken by reference, as in RecordFragment.
 */
public class SignFragment extends Fragment {
    private final String LOG_D = "xingji-SignFragment";
    private Context mContext;
    /**
     * The same list object as MainActivity.arraylistHistorySign, so an add here is seen there and
     * by the pages built from it.
     */
    public ArrayList<SignInfo> arraylistHistorySign = null;
    // One Geocoder for every sign, made here so that the place lookups all go through it.
    public Geocoder geocoder;
    /**
     * Set in onCreateView; sign reads it, so a sign can only be taken once the view exists.
     */
    private EditText et_event;

    public SignFragment(Context context) {
        mContext = context;
        arraylistHistorySign = ((MainActivity) context).arraylistHistorySign;
        geocoder = new Geocoder(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign, container, false);
        et_event = (EditText) view.findViewById(R.id.et_event);
        view.findViewById(R.id.bt_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });
        return view;
    }

    private void sign() {
        String event = et_event.getText().toString();
        // MainActivity.initHistorySign splits each stored line on ';' and '=', so the event must be
        // non-empty and hold neither, nor a line break.
        if (!event.matches("[^;=\r\n]+")) {
            Toast.makeText(getActivity(), R.string.sign_bad_event, Toast.LENGTH_SHORT).show();
            return;
        }
        Location location = null;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A missing location permission throws SecurityException; it is only logged, so the sign
        // ends with the no-location toast below instead of a crash.
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS is tried first; the network fix is used only when GPS has none.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.d(LOG_D, "no location permission");
        }
        if (location == null) {
            Toast.makeText(getActivity(), R.string.sign_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        // An address with no parts stands in until the geocoder gives one.
        Address address = new Address(Locale.CHINA);
        try {
            // At most one result is asked for. A null or empty list leaves the empty address in
            // place, and so does an IOException once its trace is printed.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing admin area, locality or thoroughfare becomes the unknown-place word here, as
        // the test whose address has no street expects.
        SignLocation place = new SignLocation(placePart(address.getAdminArea()), placePart(address.getLocality()),
                placePart(address.getThoroughfare()));
        // The date is formatted to the second in a fixed locale; the coordinates are the raw fix,
        // not the geocoder's.
        final SignInfo signinfo = new SignInfo(new LatLng(location.getLatitude(), location.getLongitude()),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()), place, event);
        // The sign joins the shared list before the write, and the write is given the whole list,
        // not just this sign.
        arraylistHistorySign.add(signinfo);
        ((MainActivity) mContext).writeSigninfotoFile(getActivity().getFilesDir().getAbsolutePath() + File.separator + "xingji/.historySign", arraylistHistorySign);
        if (MeFragment.username != null) {//登录时，服务器也保存这条签到
            // The upload runs on its own thread because the HTTP call blocks; the thread captures
            // the final signinfo, and the toast and page rebuild below do not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(signinfo);
                }
            }).start();
        }
        Toast.makeText(getActivity(), R.string.sign_done, Toast.LENGTH_SHORT).show();
        ((MainActivity) mContext).getViewPager().getAdapter().notifyDataSetChanged();
    }

    // A stored value may not be empty, so a place part that the geocoder lacks becomes a word.
    private String placePart(String part) {
        return part == null || part.isEmpty() ? getString(R.string.unknown_place) : part;
    }

    /**
     * Sends the sign as a GET with type 5 and the logged-in name; every value, the event included,
     * is URL-encoded as UTF-8 into the query string.
     */
    private void upload(SignInfo signinfo) {
        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("type", "5"));
        paramList.add(new BasicNameValuePair("username", MeFragment.username));
        paramList.add(new BasicNameValuePair("latitude", String.valueOf(signinfo.latlng.latitude)));
        paramList.add(new BasicNameValuePair("longitude", String.valueOf(signinfo.latlng.longitude)));
        paramList.add(new BasicNameValuePair("date", signinfo.date));
        paramList.add(new BasicNameValuePair("province", signinfo.location.province));
        paramList.add(new BasicNameValuePair("city", signinfo.location.city));
        paramList.add(new BasicNameValuePair("street", signinfo.location.street));
        paramList.add(new BasicNameValuePair("event", signinfo.event));
        HttpGet httpRequest = new HttpGet(MainActivity.URL + "?" + URLEncodedUtils.format(paramList, "UTF-8"));
        httpRequest.addHeader("Content-Type", "text/html; charset=utf-8");
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // A new client is made per call. The status and body are only logged and an
            // IOException is only printed, so a failed upload leaves the sign on the phone alone,
            // with no message to the user.
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            Log.d(LOG_D, httpResponse.getStatusLine().getStatusCode() + " " + EntityUtils.toString(httpResponse.getEntity()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
