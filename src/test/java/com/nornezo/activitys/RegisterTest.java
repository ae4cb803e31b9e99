/*
 * Drives the registration screen under Robolectric: submit fills the three fields and clicks the
 * button, and toast reads the message from the custom toast shown last. Server-backed cases poll
 * until the expected message appears. The field checks read the toast right after the click with
 * no wait, so those checks happen before any request is made.
 */
package com.nornezo.activitys;

import android.widget.TextView;
import android.widget.Toast;

import com.nornezo.R;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** RegisterActivity against the stand-in user server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends StandIn {

    /**
     * Every call overwrites all three fields before clicking, so one screen can be reused for
     * several submissions.
     */
    private static void submit(RegisterActivity screen, String name, String pwd, String email) {
        ((TextView) screen.findViewById(R.id.etName)).setText(name);
        ((TextView) screen.findViewById(R.id.etPwd)).setText(pwd);
        ((TextView) screen.findViewById(R.id.etEmail)).setText(email);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /** The text of the custom toast shown last. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The message sits in the toast's custom view under tvMessage; null means no toast has
        // been shown yet.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void registersAndSavesUser() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(screen);
        submit(screen, "xiaoming", "secret12", "xiaoming@example.com");
        assertTrue(StandIn.waitFor(() -> "注册成功".equals(toast()), 20000));
        assertEquals("xiaoming", prefs.get("USERNAME"));
        // Besides the message, success stores the entered name and a non-empty user id in the
        // shared preferences.
        assertTrue(prefs.get("USERID").length() > 0);
    }

    @Test
    public void takenNameShowsServerError() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(screen, "xiaohong", "secret12", "xiaohong@example.com");
        assertTrue(StandIn.waitFor(() -> "注册成功".equals(toast()), 20000));
        // Same name with a different password and email: the server rejects the second request and
        // its message is shown.
        submit(screen, "xiaohong", "other123", "other@example.com");
        assertTrue(StandIn.waitFor(() -> "用户名已存在".equals(toast()), 20000));
    }

    @Test
    public void checksEachField() {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row is name, password, email and expected message, and each row breaks one rule.
        // For example, "ab" fails the 3-16 length and the 17-character password fails 6-16, so a
        // row reaches its message only after the earlier fields pass.
        String[][] cases = {
                {"", "secret12", "kid@example.com", "请输入账号"},
                {"ab", "secret12", "kid@example.com", "请输入3-16个字符的账号"},
                {"kid", "", "kid@example.com", "请输入密码"},
                {"kid", "12345678901234567", "kid@example.com", "请输入6-16个字符的密码"},
                {"kid", "secret12", "", "请输入邮箱地址"},
                {"kid", "secret12", "kid@example", "请输入正确的邮箱"},
        };
        for (String[] c : cases) {
            submit(screen, c[0], c[1], c[2]);
            assertEquals(c[3], toast());
        }
    }
}
