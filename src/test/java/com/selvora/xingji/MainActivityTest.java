/*
 * Checks MainActivity as a whole: three pages that start on the sign tab, and a tab highlight that
 * moves with a tap. A sign is written to the history file and read back by a fresh start, while
 * refused signs leave list and file untouched. A stored empty event still loads, and a recreated
 * activity has its own pages attached.
 */
package com.selvora.xingji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Address;
import android.widget.TextView;

import com.selvora.xingji.activity.MainActivity;
import com.selvora.xingji.fragment.SignFragment;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The alpha of a tab's pressed-look background, which is 255 for the pressed tab.
     */
    private static int alpha(MainActivity activity, int id) {
        return activity.findViewById(id).getBackground().getAlpha();
    }

    @Test
    public void startsWithThreePagesOnThePressedSignTab() {
        MainActivity activity = start();
        assertEquals(3, activity.getViewPager().getAdapter().getCount());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertTrue(activity.fragmentList.get(0) instanceof SignFragment);
        assertEquals(255, alpha(activity, R.id.tv_sign_press));
        assertTrue(alpha(activity, R.id.tv_record_press) < 255);
        assertEquals(Color.argb(255, 69, 192, 26), ((TextView) activity.findViewById(R.id.tv_sign_text_press)).getCurrentTextColor());
    }

    @Test
    public void tappingATabShowsItsPageAndPressesIt() {
        MainActivity activity = start();
        // Tapping the third tab selects page index 2; the sign tab's pressed look drops to alpha
        // 1, not 0, and its pressed text color becomes fully transparent.
        activity.findViewById(R.id.ll_me).performClick();
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertEquals(255, alpha(activity, R.id.tv_me_press));
        assertEquals(1, alpha(activity, R.id.tv_sign_press));
        assertEquals(Color.argb(0, 69, 192, 26), ((TextView) activity.findViewById(R.id.tv_sign_text_press)).getCurrentTextColor());
    }

    @Test
    public void aSignIsStoredAndReadBackByANewStart() throws Exception {
        MainActivity activity = start();
        locate(activity, 39.9, 116.4);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("Beijing");
        address.setLocality("Beijing City");
        // The geocoder is reached through the fragment's public field and made to return this one
        // address, which has no thoroughfare.
        shadowOf(((SignFragment) activity.fragmentList.get(0)).geocoder).setFromLocation(Collections.singletonList(address));
        sign(activity, "lunch");
        assertTrue(read(appFile(".historySign")).contains("event=lunch"));

        // A second start reads the history file again, so this entry comes from the file and not
        // from the first activity's list.
        SignInfo stored = start().arraylistHistorySign.get(0);
        assertEquals(39.9, stored.latlng.latitude, 0);
        assertEquals(116.4, stored.latlng.longitude, 0);
        assertEquals("lunch", stored.event);
        assertEquals("Beijing", stored.location.province);
        assertEquals("Beijing City", stored.location.city);
        // the geocoder gave no street: a word stands in its place
        assertEquals(activity.getString(R.string.unknown_place), stored.location.street);
        // Only the shape of the date is checked, since it comes from the clock at sign time.
        assertTrue(stored.date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aSignWithoutEventOrLocationIsRefused() throws Exception {
        MainActivity activity = start();
        // No location has been faked yet, so the location check refuses this sign even though the
        // event is valid.
        sign(activity, "walk");
        assertEquals(activity.getString(R.string.sign_no_location), ShadowToast.getTextOfLatestToast());

        activity = start();
        locate(activity, 1, 2);
        // The empty event and the one holding ';' and '=' both fail the event check, which comes
        // before the location lookup; neither reaches the list or the file.
        sign(activity, "");
        assertEquals(activity.getString(R.string.sign_bad_event), ShadowToast.getTextOfLatestToast());
        sign(activity, "a;b=c");
        assertEquals(activity.getString(R.string.sign_bad_event), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.arraylistHistorySign.size());
        assertEquals("", read(appFile(".historySign")));
    }

    @Test
    public void aStoredSignWithAnEmptyEventStillLoads() throws Exception {
        // A line written by hand with nothing after event=, which the sign button would refuse to
        // store; loading still has to accept it.
        Files.write(appFile(".historySign").toPath(), "latitude=1.0;longitude=2.0;date=d;province=P;city=C;street=S;event=\n".getBytes());
        assertEquals("", start().arraylistHistorySign.get(0).event);
    }

    @Test
    public void aRecreatedActivityShowsItsOwnPages() {
        // recreate destroys and rebuilds the activity; the page at index 1 of the new activity's
        // own list must be attached to it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        settle();
        assertTrue(activity.fragmentList.get(1).isAdded());
    }
}
