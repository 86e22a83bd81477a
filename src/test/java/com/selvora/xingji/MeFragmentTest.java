/*
 * Drives the me tab through its views and the local server: register, log in, and auto-login from
 * the remembered-user file. It also covers editing the details, the input checks, and the switch
 * between the login and register forms. Each test starts logged out, as AppTestBase leaves it.
 * Server calls run on worker threads, so results are awaited with settle or waitFor before being
 * checked.
 */
package com.selvora.xingji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.selvora.xingji.activity.MainActivity;
import com.selvora.xingji.fragment.MeFragment;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest extends AppTestBase {
    /**
     * The activity under test; the helpers look their views up in it, so it must be set before
     * they are called.
     */
    private MainActivity activity;

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void fillRegister(String passwd2, String sex) {
        // The switch toggles the form on each click, so a second call flips it back to the login
        // form; the fields and the register button are still found and clicked by id.
        click(R.id.loginregisterlayout);
        type(R.id.et_username, "lin");
        type(R.id.et_passwd_1, "pw1");
        type(R.id.et_passwd_2, passwd2);
        type(R.id.et_sex, sex);
        type(R.id.et_age, "20");
        type(R.id.et_tel, "123");
        type(R.id.et_email, "lin@example.com");
        click(R.id.bt_reigister);
    }

    private MainActivity startLoggedIn() throws Exception {
        rememberUser();
        activity = start();
        // The login starts by itself from the remembered file and finishes on a worker thread,
        // hence the wait.
        waitFor(() -> shown(activity.findViewById(R.id.userinfolayout)));
        return activity;
    }

    @Test
    public void registerShowsTheDetailsAndRemembersTheUser() throws Exception {
        activity = start();
        // The sex field gets the exact escaped text the check accepts, and the same text is
        // expected back on the details screen.
        fillRegister("pw1", "\u7537");
        waitFor(() -> shown(activity.findViewById(R.id.userinfolayout)));
        assertFalse(shown(activity.findViewById(R.id.registerlayout)));
        assertEquals("lin", text(R.id.tv_username));
        assertEquals("\u7537", text(R.id.tv_sex));
        assertEquals("20", text(R.id.tv_age));
        // Registering also writes the name=password line that the next start logs in from.
        assertEquals("lin=pw1\n", read(appFile(".userInfo")));
    }

    @Test
    public void logInWithTheRightPasswordOnly() throws Exception {
        // The user is created on the server with sex 0, which the details screen shows as the
        // escaped text checked below.
        serverGet("type=0&username=lin&passwd=pw1&sex=0&age=30&tel=555&email=lin%40example.com");
        activity = start();
        type(R.id.et_loginusername, "lin");
        type(R.id.et_loginpasswd, "wrong");
        click(R.id.bt_login);
        // settle and not waitFor, because a refused login changes nothing to wait on; the login
        // form must still show.
        settle();
        assertTrue(shown(activity.findViewById(R.id.loginlayout)));
        assertFalse(shown(activity.findViewById(R.id.userinfolayout)));

        type(R.id.et_loginpasswd, "pw1");
        click(R.id.bt_login);
        waitFor(() -> shown(activity.findViewById(R.id.userinfolayout)));
        assertEquals("\u5973", text(R.id.tv_sex));
        assertEquals("30", text(R.id.tv_age));
        assertEquals("555", text(R.id.tv_tel));
        assertEquals("lin@example.com", text(R.id.tv_email));
    }

    @Test
    public void aRememberedUserIsLoggedInAtStart() throws Exception {
        startLoggedIn();
        assertEquals("lin", text(R.id.tv_username));
        assertEquals("555", text(R.id.tv_tel));
    }

    @Test
    public void aRememberedPasswordThatIsEmptyOrHoldsAnEqualsSignLogsIn() throws Exception {
        // Both users are created on the server first; the second one's password holds an equals
        // sign, sent as %3D.
        serverGet("type=0&username=e&passwd=&sex=0&age=1&tel=1&email=e");
        Files.write(appFile(".userInfo").toPath(), "e=\n".getBytes());
        activity = start();
        // Reaching the details of the first user shows that a line ending in '=' is read as a name
        // with an empty password.
        waitFor(() -> "e".equals(text(R.id.tv_username)));
        serverGet("type=0&username=q&passwd=a%3Db&sex=0&age=1&tel=1&email=q");
        Files.write(appFile(".userInfo").toPath(), "q=a=b\n".getBytes());
        activity = start();
        // Reaching the details of the second user shows that the password is read as everything
        // after the first '=', here a=b.
        waitFor(() -> "q".equals(text(R.id.tv_username)));
    }

    @Test
    public void aLoginReplyAfterTheAppClosedIsDropped() throws Exception {
        rememberUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The me page is index 2 of the activity's list; it is kept so that its run method can be
        // called after the activity is gone.
        MeFragment me = (MeFragment) controller.get().fragmentList.get(2);
        controller.pause().stop().destroy();
        // Runs the login body after destroy; the test has no assertion and passes as long as
        // neither this call nor the work it posts throws.
        me.run();
        settle();
    }

    @Test
    public void editDetailsIsSentShownAndConfirmed() throws Exception {
        startLoggedIn();
        click(R.id.bt_edituesrinfo);
        // The edit button swaps the age text for an editable field filled with the current value.
        assertTrue(shown(activity.findViewById(R.id.update_age)));
        assertEquals("30", text(R.id.update_age));
        click(R.id.bt_canceluesrinfo);
        assertFalse(shown(activity.findViewById(R.id.update_age)));
        assertTrue(shown(activity.findViewById(R.id.tv_age)));

        click(R.id.bt_edituesrinfo);
        type(R.id.update_age, "31");
        click(R.id.bt_updateuesrinfo);
        // Waits for the escaped toast that the update shows once the server has answered.
        waitFor(() -> "\u8d44\u6599\u66f4\u65b0\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("31", text(R.id.tv_age));
        assertFalse(shown(activity.findViewById(R.id.update_age)));
        // The server's own record is read back to confirm the new age was stored there.
        assertTrue(serverGet("type=1&username=lin&passwd=pw1").contains("\"age\":\"31\""));
        // A later rebuild of the pages (after a sign or a delete) logs in again: the details stay.
        activity.getViewPager().getAdapter().notifyDataSetChanged();
        waitFor(() -> shown(activity.findViewById(R.id.userinfolayout)));
    }

    @Test
    public void badInputIsRefusedWithAToastAndNothingSent() throws Exception {
        activity = start();
        fillRegister("pw2", "\u7537");
        // A second password that differs is refused with its own toast before anything is sent.
        assertEquals("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4", ShadowToast.getTextOfLatestToast());
        fillRegister("pw1", "x");
        assertEquals("\u6027\u522b\u8f93\u5165:\u7537/\u5973", ShadowToast.getTextOfLatestToast());
        type(R.id.et_sex, "\u7537");
        type(R.id.et_age, "");
        click(R.id.bt_reigister);
        // An empty field gives the incomplete-input toast.
        assertEquals("\u4fe1\u606f\u672a\u8f93\u5b8c\u6574", ShadowToast.getTextOfLatestToast());
        settle();
        // The reply the test expects for a user that was never registered, so none of the three
        // refused tries reached the server.
        assertEquals("{\"id\":\"0\"}", serverGet("type=1&username=lin&passwd=pw1"));

        startLoggedIn();
        click(R.id.bt_edituesrinfo);
        click(R.id.bt_updateuesrinfo);
        // Pressing update with nothing changed is refused; a bad sex value then gets the same
        // toast as at register.
        assertEquals("\u4fe1\u606f\u672a\u4fee\u6539", ShadowToast.getTextOfLatestToast());
        type(R.id.update_sex, "x");
        click(R.id.bt_updateuesrinfo);
        assertEquals("\u6027\u522b\u8f93\u5165:\u7537/\u5973", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSwitchTogglesBetweenLoginAndRegister() {
        activity = start();
        click(R.id.loginregisterlayout);
        assertTrue(shown(activity.findViewById(R.id.registerlayout)));
        assertFalse(shown(activity.findViewById(R.id.loginlayout)));
        // The switch's label changes with the form; only the label shown with the register form is
        // checked.
        assertEquals("\u5207\u6362\u5230\u767b\u5f55\u754c\u9762", text(R.id.chooseloginregister));
        click(R.id.loginregisterlayout);
        assertTrue(shown(activity.findViewById(R.id.loginlayout)));
        assertFalse(shown(activity.findViewById(R.id.registerlayout)));
    }
}
