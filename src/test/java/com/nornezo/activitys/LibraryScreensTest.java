/*
 * Starts the library's settings base, feedback and about screens with Robolectric and checks their
 * views, started intents, toasts and stored data. Two subclasses make the base classes testable:
 * SettingsScreen builds a ListView with headView as its header around BaseActivity's setContext,
 * initView, initPush and initConfig calls, and NotedFeedback records each reply handed to
 * sendMsgToDev as "type:message". settingsBase also checks that destroying the screen pauses an
 * active download and stops DownloadService.
 */
package com.nornezo.activitys;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.R;
import com.nornezo.adapters.SettingAdapter;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.BuildConfig;
import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.services.DownloadService;
import com.umeng.fb.FeedbackAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's settings base, feedback and about screens, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest extends StandIn {

    /** A settings screen as a subclass would build one: header over the setting rows. */
    public static class SettingsScreen extends BaseActivity {
        /**
         * The settingsBase test passes this as the parent when it builds rows through the adapter.
         */
        ListView list;

        /**
         * initView runs before headView is added to the list, and the adapter is built over the
         * shared Constants.items.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContext(this);
            initView();
            list = new ListView(this);
            list.addHeaderView(headView);
            mAdapter = new SettingAdapter(this, Constants.items);
            list.setAdapter(mAdapter);
            setContentView(list);
            initPush();
            initConfig();
        }
    }

    /** Feedback screen that notes each reply it sends. */
    public static class NotedFeedback extends FeedbackActivity {
        /**
         * Holds one "type:message" entry per reply, in the order they were sent.
         */
        final List<String> sent = new ArrayList<String>();

        @Override
        public void sendMsgToDev(String replyMsg, String type) {
            sent.add(type + ":" + replyMsg);
            // The entry is recorded before the base method runs, so it is kept even if that method
            // fails.
            super.sendMsgToDev(replyMsg, type);
        }
    }

    @Test
    public void settingsBase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty USERID is expected to leave the logout layout visible.
        SharedPreferencesUtils.getInstance(app).put("USERID", "");
        // One row marked 下载中 (downloading) and one saved favourite make both header counts read 1.
        DownloadStoreDO downloading = new DownloadStoreDO();
        downloading.cid = "9001";
        downloading.process = "下载中";
        DataBaseHelper.getInstance(app).save(downloading);
        DataBaseHelper.getInstance(app).save(new CollectDO());

        ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
        SettingsScreen screen = controller.get();
        View head = screen.headView;
        assertEquals(View.VISIBLE, head.findViewById(R.id.layout_logout).getVisibility());
        assertEquals("1", ((TextView) head.findViewById(R.id.txt_down_count)).getText().toString());
        assertEquals("1", ((TextView) head.findViewById(R.id.txt_fav_count)).getText().toString());
        head.findViewById(R.id.btnUserRegist).performClick();
        assertEquals(RegisterActivity.class.getName(), StandIn.next(screen).getComponent().getClassName());
        head.findViewById(R.id.layout_fav).performClick();
        assertEquals(CollectActivity.class.getName(), StandIn.next(screen).getComponent().getClassName());
        head.findViewById(R.id.layout_down).performClick();
        assertEquals(DownloadActivity.class.getName(), StandIn.next(screen).getComponent().getClassName());

        for (int i = 0; i < Constants.items.size(); i++) {
            View row = screen.mAdapter.getView(i, null, screen.list);
            assertEquals(Constants.items.get(i).name, ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
            // Only the row whose id is 5 shows the version name as its description.
            if (Constants.items.get(i).id == 5) {
                assertEquals(BuildConfig.VERSION_NAME, ((TextView) row.findViewById(R.id.txt_desc)).getText().toString());
            }
        }

        screen.friendShare();
        // The started intent wraps the share intent, which is read back from EXTRA_INTENT.
        Intent share = StandIn.next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我在用hdnews看少儿视频，快来下载hdnews一起看吧", share.getStringExtra(Intent.EXTRA_TEXT));

        File cached = new File(app.getCacheDir(), "cached.tmp");
        assertTrue(cached.createNewFile());
        screen.clearCache();
        // clearCache must delete files in the app's cache folder and show 清除成功 (cleared).
        assertTrue(!cached.exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());

        // The first back press is handled, returning true and asking for a second press, rather
        // than closing the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // Destroying the screen must turn row 9001 from 下载中 into 暂停中 (paused) and stop
        // DownloadService.
        controller.pause().stop().destroy();
        DownloadStoreDO paused = DataBaseHelper.getInstance(app).findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", "9001"));
        assertEquals("暂停中", paused.process);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void feedback() throws Exception {
        ActivityController<NotedFeedback> controller = Robolectric.buildActivity(NotedFeedback.class).setup();
        NotedFeedback screen = controller.get();
        TextView q1 = (TextView) screen.findViewById(R.id.check_text_q1);
        TextView q2 = (TextView) screen.findViewById(R.id.check_text_q2);
        // q1 is tapped once and q2 twice, so only q1 stays chosen and the text reply is q1's text
        // plus ",卡顿".
        q1.performClick();
        q2.performClick();
        q2.performClick();
        ((TextView) screen.findViewById(R.id.other_problem_eidt)).setText("卡顿");
        ((TextView) screen.findViewById(R.id.contacts_edit)).setText("13812345678");

        File photo = new File(screen.getCacheDir(), "photo.png");
        // A 40 by 30 PNG is written so the album result points at a real image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        screen.findViewById(R.id.operateImg).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.take_photo_from_album).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album pick returns the photo's file URI as its data.
        shadowOf(screen).receiveResult(pick, FeedbackActivity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImageView shown = (ImageView) screen.findViewById(R.id.feedbackImg);
        assertTrue(StandIn.waitFor(() -> shown.getDrawable() != null, 5000));

        screen.findViewById(R.id.fbSubmitBtn).performClick();
        // Submitting must send two replies: the text first, then the image.
        StandIn.waitFor(() -> screen.sent.size() == 2, 5000);
        assertEquals("text_reply:" + q1.getText() + ",卡顿", screen.sent.get(0));
        assertTrue(screen.sent.get(1).startsWith("image_reply:R"));
        // A number-style contact is stored under the "phone" key.
        assertEquals("13812345678", new FeedbackAgent(screen).getUserInfo().getContact().get("phone"));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // The success toast is read only after the screen has been destroyed.
        assertEquals("反馈成功！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The checks come in this order: a problem must be chosen, a contact must be given, and the
     * contact must be valid. Here "1234" is rejected, while an email address is accepted and
     * stored under "email".
     */
    @Test
    public void feedbackChecksContact() throws Exception {
        NotedFeedback screen = Robolectric.buildActivity(NotedFeedback.class).setup().get();
        View submit = screen.findViewById(R.id.fbSubmitBtn);
        TextView contact = (TextView) screen.findViewById(R.id.contacts_edit);
        submit.performClick();
        assertEquals("请选择或写下您要反馈的问题", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.check_text_q3).performClick();
        submit.performClick();
        assertEquals("请留下您的联系方式", ShadowToast.getTextOfLatestToast());
        contact.setText("1234");
        submit.performClick();
        assertEquals("请留下您正确的联系方式", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.sent.isEmpty());
        contact.setText("kid@example.com");
        submit.performClick();
        assertEquals("kid@example.com", new FeedbackAgent(screen).getUserInfo().getContact().get("email"));
        assertEquals(1, screen.sent.size());
    }

    @Test
    public void about() {
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本：v" + BuildConfig.VERSION_NAME, ((TextView) screen.findViewById(R.id.tv_version)).getText().toString());
    }

    /**
     * A contact alone is not enough; submitting without a problem chosen sends nothing.
     */
    @Test
    public void feedbackWithOnlyAContactAsksForTheProblem() {
        NotedFeedback screen = Robolectric.buildActivity(NotedFeedback.class).setup().get();
        ((TextView) screen.findViewById(R.id.contacts_edit)).setText("13812345678");
        screen.findViewById(R.id.fbSubmitBtn).performClick();
        assertEquals("请选择或写下您要反馈的问题", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.sent.isEmpty());
    }
}
