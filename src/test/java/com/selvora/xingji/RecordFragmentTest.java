/*
 * Tests the record tab. The history file is written before start so the cards come from it, and
 * the server is filled through type=5 requests so that refresh and load-more have signs to fetch.
 * Refresh is triggered by calling the SwipeRefreshLayout listener through reflection, and
 * load-more by a real down and up touch pair. Delete goes through the card's popup menu.
 * Afterwards the screen, the shared list, the history file and the server are checked.
 */
package com.selvora.xingji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selvora.xingji.activity.MainActivity;
import com.selvora.xingji.fragment.RecordFragment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest extends AppTestBase {

    /**
     * Builds one history-file line of key=value pairs split by ';' and ended by a newline. The day
     * follows a fixed 0, so it must be a single digit, and it also marks the place parts, giving
     * P1, C1 and S1 for day 1.
     */
    private static String line(int day, String event) {
        return "latitude=1.0;longitude=2.0;date=2026-01-0" + day + " 10:00:00;province=P" + day + ";city=C" + day
                + ";street=S" + day + ";event=" + event + "\n";
    }

    private void serverSign(int day, String event) throws Exception {
        // The '+' in the query is an encoded space, so the server stores the same date text that
        // line writes for that day.
        serverGet("type=5&username=lin&latitude=1.0&longitude=2.0&date=2026-01-0" + day + "+10:00:00&province=P" + day
                + "&city=C" + day + "&street=S" + day + "&event=" + event);
    }

    private MainActivity startOnRecordTab(String history) throws Exception {
        Files.write(appFile(".historySign").toPath(), history.getBytes());
        MainActivity activity = start();
        // Switches to the record tab, then settles so that any work started on the way finishes.
        activity.findViewById(R.id.ll_record).performClick();
        settle();
        return activity;
    }

    /** The cards on screen, each as "header title|card title". */
    private static List<String> cards(MainActivity activity) {
        ListView list = activity.findViewById(R.id.carddemo_list_gplaycard);
        List<String> cards = new ArrayList<>();
        // Only ViewGroup children count, which leaves out the loading footer, a TextView; only
        // rows laid out on screen are seen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup) {
                ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                // A card's first child holds the header text, province, city and street run
                // together as P1C1S1, and the card title, the event.
                cards.add(((TextView) texts.getChildAt(0)).getText() + "|" + ((TextView) texts.getChildAt(1)).getText());
            }
        }
        return cards;
    }

    private static void pullToRefresh(MainActivity activity) throws Exception {
        // The library calls this listener once the pull's animation ends, which Robolectric doesn't draw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeLayout))).onRefresh();
        settle();
    }

    @Test
    public void theHistoryShowsAsCardsTitledByPlaceAndEvent() throws Exception {
        MainActivity activity = startOnRecordTab(line(1, "e1") + line(2, "e2"));
        assertEquals(Arrays.asList("P1C1S1|e1", "P2C2S2|e2"), cards(activity));
    }

    @Test
    public void aSignWhileLoggedInIsStoredOnTheServerToo() throws Exception {
        rememberUser();
        MainActivity activity = start();
        locate(activity, 1, 2);
        sign(activity, "run");
        settle();
        // type=3 with firstnum=0 lists the user's signs from the first one, so the sign made on
        // the phone must be in the reply.
        assertTrue(serverGet("type=3&username=lin&firstnum=0").contains("\"event\":\"run\""));
        // The page rebuild after the sign must leave the user logged in.
        assertTrue(shown(activity.findViewById(R.id.userinfolayout)));
    }

    @Test
    public void pullToRefreshAddsTheServersSignsToListFileAndScreen() throws Exception {
        rememberUser();
        serverSign(2, "e2");
        serverSign(3, "e3");
        MainActivity activity = startOnRecordTab(line(1, "e1"));
        pullToRefresh(activity);
        assertEquals(Arrays.asList("P1C1S1|e1", "P2C2S2|e2", "P3C3S3|e3"), cards(activity));
        // The fetched signs follow the local one in the server's order, and the file ends up with
        // all three lines in that order.
        assertEquals(line(1, "e1") + line(2, "e2") + line(3, "e3"), read(appFile(".historySign")));
    }

    @Test
    public void aServerSignWithADateThePhoneHasIsNotAddedAgain() throws Exception {
        rememberUser();
        serverSign(1, "other");
        serverSign(2, "e2");
        MainActivity activity = startOnRecordTab(line(1, "e1"));
        pullToRefresh(activity);
        // The server's day-1 sign has another event but the same date as the phone's, and it is
        // skipped, so signs are matched by date alone.
        assertEquals(Arrays.asList("P1C1S1|e1", "P2C2S2|e2"), cards(activity));
    }

    @Test
    public void pullingUpAtTheEndLoadsMore() throws Exception {
        rememberUser();
        serverSign(2, "e2");
        MainActivity activity = startOnRecordTab(line(1, "e1"));
        View layout = activity.findViewById(R.id.swipeLayout);
        long t = SystemClock.uptimeMillis();
        // Down at y 300 and up at y 100 make a 200-pixel pull up while the list's only card, its
        // last, is on screen.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        ListView list = activity.findViewById(R.id.carddemo_list_gplaycard);
        // The footer is added synchronously by setLoading(true), before the fetch thread is done.
        assertEquals(1, list.getFooterViewsCount());
        settle();
        // Once the fetch has finished and its result was posted, the footer is gone and the
        // server's sign is listed.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(Arrays.asList("P1C1S1|e1", "P2C2S2|e2"), cards(activity));
    }

    private static void deleteFirstCard(MainActivity activity) {
        ListView list = activity.findViewById(R.id.carddemo_list_gplaycard);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        settle();
    }

    @Test
    public void deleteLoggedOutDropsTheCardFromScreenListAndFile() throws Exception {
        MainActivity activity = startOnRecordTab(line(1, "e1") + line(2, "e2"));
        deleteFirstCard(activity);
        assertEquals(Arrays.asList("P2C2S2|e2"), cards(activity));
        assertEquals(1, activity.arraylistHistorySign.size());
        assertEquals(line(2, "e2"), read(appFile(".historySign")));
    }

    @Test
    public void deleteLoggedInDropsTheSignOnTheServerToo() throws Exception {
        rememberUser();
        serverSign(1, "e1");
        MainActivity activity = startOnRecordTab(line(1, "e1"));
        deleteFirstCard(activity);
        // The toast the app shows once the server has accepted the delete.
        assertEquals("签到删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), cards(activity));
        assertEquals("", read(appFile(".historySign")));
        // The server's list for the user is empty afterwards.
        assertEquals("{\"signinfo\":[]}", serverGet("type=3&username=lin&firstnum=0"));
    }

    @Test
    public void aServerErrorOnRefreshOrDeleteIsTold() throws Exception {
        rememberUser();
        MainActivity activity = startOnRecordTab(line(1, "e1"));
        // Points the app at a path the server does not serve, so both the refresh and the delete
        // get an error reply and show the same toast.
        MainActivity.URL = MainActivity.URL.replace("/gettest/", "/none/");
        pullToRefresh(activity);
        assertEquals("服务器有一点不对劲……", ShadowToast.getTextOfLatestToast());
        // Cleared so the second check can only pass on the delete's own toast.
        ShadowToast.reset();
        deleteFirstCard(activity);
        assertEquals("服务器有一点不对劲……", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFetchThatEndsAfterTheAppClosedIsStillKept() throws Exception {
        rememberUser();
        serverSign(1, "e1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        RecordFragment record = (RecordFragment) controller.get().fragmentList.get(1);
        controller.pause().stop().destroy();
        // Runs the fetch body directly after the activity is destroyed; its result must still
        // reach the history file.
        record.run();
        settle();
        assertEquals(line(1, "e1"), read(appFile(".historySign")));
    }
}
