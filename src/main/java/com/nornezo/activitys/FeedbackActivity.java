/*
 * Collects user feedback, made of toggled problem labels, free text, a contact string and an
 * optional photo, and sends it as replies on the feedback agent's default conversation. Label taps
 * flip the ckq flags and backgrounds; the photo arrives through doGetThumb, and the pop-up's
 * delete action clears it. On submit, syncFeedbackUserInfo builds the text, checks contact and
 * network, stores the contact on the agent's user info and then sends through sendMsgToDev. When a
 * sync reports sent replies, onSendUserReply marks success and finishes, and onDestroy shows the
 * success toast.
 */
package com.nornezo.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.nornezo.R;
import com.nornezo.common.components.TakePhotoPopWin;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.UMengB;
import com.nornezo.common.utils.net.TANetWorkUtil;
import com.nornezo.models.item.ThumbBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends TakePhotoActivity implements View.OnClickListener, SyncListener {
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

    Button mBtnBack;
    TextView mEdit, titleTxt, checkTextQ1, checkTextQ2, checkTextQ3, checkTextQ4, checkTextQ5, checkTextQ6, checkTextQ7, checkTextQ8;
    ImageView feedbackImg;
    ImageButton operateImg;
    Button fbSubmitBtn;
    EditText contactsEdit, otherProblemEidt;

    // 选择的条目
    private boolean ckq1, ckq2, ckq3, ckq4, ckq5, ckq6, ckq7;
    /**
     * Like ckq1 to ckq7, true while its label (checkTextQ8) is toggled on with the gray
     * background; syncFeedbackUserInfo adds the label text of each true flag.
     */
    private boolean ckq8 = false;

    private TakePhotoPopWin popWin;

    /**
     * Photo chosen for the feedback, or null; it sets the pop-up mode and decides whether an image
     * reply is sent.
     */
    private ThumbBean thumBean;

    private FeedbackAgent agent;

    /**
     * Set only by a submit that passes validation and the network check; sendMsgToDev relies on
     * it.
     */
    private Conversation conversation;

    /**
     * Set by onSendUserReply and read in onDestroy to decide on the success toast.
     */
    boolean isSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {

        checkTextQ1.setOnClickListener(this);
        checkTextQ2.setOnClickListener(this);
        checkTextQ3.setOnClickListener(this);
        checkTextQ4.setOnClickListener(this);
        checkTextQ5.setOnClickListener(this);
        checkTextQ6.setOnClickListener(this);
        checkTextQ7.setOnClickListener(this);
        checkTextQ8.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        operateImg.setOnClickListener(this);
        // The submit listener goes on a fresh lookup of the same id that initView stored in
        // fbSubmitBtn, so onClick's comparison with fbSubmitBtn matches this view.
        findViewById(R.id.fbSubmitBtn).setOnClickListener(this);

        // The pop-up is anchored to operateImg; its delete callback drops the held photo and
        // restores the placeholder, and does nothing when no photo is held.
        popWin = new TakePhotoPopWin(operateImg, this);
        popWin.setChoiceButtonClickedListener(new TakePhotoPopWin.OnDelClickedListener() {
            @Override
            public void onClicked() {
                if (thumBean != null) {
                    thumBean = null;
                    operateImg.setBackgroundResource(R.mipmap.feedback_placeholder);
                    feedbackImg.setImageBitmap(null);
                }
            }
        });
    }

    private void initData() {
        // If the agent can't be built, finish() only schedules the close, so the title below is
        // still set and initEvent still runs.
        try {
            agent = new FeedbackAgent(this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        titleTxt.setText("意见反馈");
    }

    private void initView() {
        feedbackImg = (ImageView) findViewById(R.id.feedbackImg);

        fbSubmitBtn = (Button) findViewById(R.id.fbSubmitBtn);

        mEdit = (TextView) findViewById(R.id.edit);
        checkTextQ1 = (TextView) findViewById(R.id.check_text_q1);
        checkTextQ4 = (TextView) findViewById(R.id.check_text_q4);
        checkTextQ5 = (TextView) findViewById(R.id.check_text_q5);
        checkTextQ2 = (TextView) findViewById(R.id.check_text_q2);
        checkTextQ3 = (TextView) findViewById(R.id.check_text_q3);
        checkTextQ6 = (TextView) findViewById(R.id.check_text_q6);

        contactsEdit = (EditText) findViewById(R.id.contacts_edit);
        otherProblemEidt = (EditText) findViewById(R.id.other_problem_eidt);

        checkTextQ7 = (TextView) findViewById(R.id.check_text_q7);
        operateImg = (ImageButton) findViewById(R.id.operateImg);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        checkTextQ8 = (TextView) findViewById(R.id.check_text_q8);
    }


    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            finish();
        } else if (v == operateImg) {
            // Opens only when not already showing; the argument is 1 when a photo is held and 0
            // otherwise.
            if (!popWin.isShowing())
                popWin.showAtBottom(thumBean == null ? 0 : 1);
        } else if (v == fbSubmitBtn) {
            syncFeedbackUserInfo();
        } else if (v == checkTextQ1) {
            // Each label toggles: a true flag shows the gray background and a false one the white,
            // and the flag alone decides whether that label's text is sent.
            if (ckq1) {
                ckq1 = false;
                checkTextQ1.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq1 = true;
                checkTextQ1.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }
        } else if (v == checkTextQ2) {
            if (ckq2) {
                ckq2 = false;
                checkTextQ2.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq2 = true;
                checkTextQ2.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }
        } else if (v == checkTextQ3) {
            if (ckq3) {
                ckq3 = false;
                checkTextQ3.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq3 = true;
                checkTextQ3.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }
        } else if (v == checkTextQ4) {
            if (ckq4) {
                ckq4 = false;
                checkTextQ4.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq4 = true;
                checkTextQ4.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }

        } else if (v == checkTextQ5) {
            if (ckq5) {
                ckq5 = false;
                checkTextQ5.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq5 = true;
                checkTextQ5.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }

        } else if (v == checkTextQ6) {
            if (ckq6) {
                ckq6 = false;
                checkTextQ6.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq6 = true;
                checkTextQ6.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }

        } else if (v == checkTextQ7) {
            if (ckq7) {
                ckq7 = false;
                checkTextQ7.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq7 = true;
                checkTextQ7.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }
        } else if (v == checkTextQ8) {
            if (ckq8) {
                ckq8 = false;
                checkTextQ8.setBackgroundResource(R.drawable.gray_line_white_bg);
            } else {
                ckq8 = true;
                checkTextQ8.setBackgroundResource(R.drawable.gray_line_gray_bg);
            }
        }
    }

    private void syncFeedbackUserInfo() {

        // Reuses the agent's stored user info and contact map when present, so earlier entries
        // stay and only the key matched below is added or replaced.
        UserInfo info = agent.getUserInfo();
        if (info == null) {
            info = new UserInfo();
        }
        Map<String, String> contact = info.getContact();
        if (contact == null) {
            contact = new HashMap<String, String>();
        }

        // Example: Q1 and Q3 on with other text "slow" gives "<Q1 text>,<Q3 text>,slow"; nothing
        // on and blank other text gives an empty string, which stops the submit with a toast.
        StringBuilder feedbackText = new StringBuilder();
        feedbackText.append((ckq1) ? checkTextQ1.getText().toString() + "," : "");
        feedbackText.append((ckq2) ? checkTextQ2.getText().toString() + "," : "");
        feedbackText.append((ckq3) ? checkTextQ3.getText().toString() + "," : "");
        feedbackText.append((ckq4) ? checkTextQ4.getText().toString() + "," : "");
        feedbackText.append((ckq5) ? checkTextQ5.getText().toString() + "," : "");
        feedbackText.append((ckq6) ? checkTextQ6.getText().toString() + "," : "");
        feedbackText.append((ckq7) ? checkTextQ7.getText().toString() + "," : "");
        feedbackText.append((ckq8) ? checkTextQ8.getText().toString() + "," : "");
        String otherq = otherProblemEidt.getText().toString().trim();
        feedbackText.append(otherq);
        String contactstr = contactsEdit.getText().toString().trim();

        //校验输入情况
        if (feedbackText.toString().equals("")) {
            ShowMessage.TostMsg(FeedbackActivity.this, "请选择或写下您要反馈的问题");
        } else {
            // The contact is tried as phone, then email, then QQ, and the first match fixes the
            // map key. 13912345678 becomes "phone", while 12345 fails the phone and email patterns
            // and becomes "qq". Blank or unmatched input ends the submit here with a toast, so
            // nothing is sent.
            if (isMobileNO(contactstr)) {
                contact.put("phone", contactstr);
            } else if (isEmail(contactstr)) {
                contact.put("email", contactstr);
            } else if (isQQ(contactstr)) {
                contact.put("qq", contactstr);
            } else {
                if (contactstr.isEmpty()) {
                    ShowMessage.TostMsg(FeedbackActivity.this, "请留下您的联系方式");
                } else {
                    ShowMessage.TostMsg(FeedbackActivity.this, "请留下您正确的联系方式");
                }
                return;
            }

            // The network is checked only after text and contact pass; on failure nothing is
            // stored on the agent.
            if (!TANetWorkUtil.isNetworkAvailable(FeedbackActivity.this)) {
                ShowMessage.TostMsg(FeedbackActivity.this, "当前网络异常无法提交");
                return;
            } else {
                info.setContact(contact);   //用户的手机号，邮箱，qq
                agent.setUserInfo(info);    //设置个人信息

                // 初始化单个会话
                conversation = agent.getDefaultConversation();//可直接调用
            }

            // With a photo, the text reply is sent first; the image follows as a second reply only
            // if isValidImage accepts it, once the upload's Handler receives its result string in
            // msg.obj.
            if (thumBean != null && thumBean.getmPhotoUri() != null) {

                sendMsgToDev(feedbackText.toString(), "text_reply");

                if (UMengB.isValidImage(this, thumBean.getmPhotoUri())) {
                    // Each upload gets a fresh "R"-prefixed UUID as its reply id. The Handler is
                    // created on the click's main thread, so handleMessage, and with it
                    // sendMsgToDev, runs there too.
                    UMengB.uploadImage(this, thumBean.getmPhotoUri(), buildUniqueReplyId(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            sendMsgToDev((String) msg.obj, "image_reply");
                        }
                    });
                }
            } else {
                sendMsgToDev(feedbackText.toString(), "text_reply");
            }

        }

    }

    //    发送反馈数据给开发者
    public void sendMsgToDev(String replyMsg, String type) {
        // Text becomes a plain user reply; "image_reply" passes the string as the reply's second
        // argument with the image type. Any other type adds nothing but still syncs.
        if (type.equals("text_reply")) {
            conversation.addUserReply(replyMsg);
        } else if (type.equals("image_reply")) {
            conversation.addUserReply("", replyMsg, "image_reply", -1.0F);
        }
        // Syncing with this activity as the listener is what leads to onSendUserReply and
        // onReceiveDevReply.
        conversation.sync(this);

        // updateUserInfo runs on a new thread, off the UI thread, once for each reply sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                agent.updateUserInfo();
            }
        }).start();
    }

    @Override
    public void doGetThumb(final ThumbBean thumBean) {
        // A null bean is ignored and the current photo is kept. The view updates are posted to the
        // UI thread with runOnUiThread; the extra thread only does that posting.
        if (thumBean != null) {
            this.thumBean = thumBean;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operateImg.setBackgroundResource(R.mipmap.feedback_img_edit);
                            feedbackImg.setImageBitmap(thumBean.getBitmap());
                        }
                    });
                }
            }).start();
        }
    }


    private String buildUniqueReplyId() {
        return "R" + UUID.randomUUID().toString();
    }

    /**
     * Matches exactly 11 digits: 13 and any digit, 15 and any digit but 4, or 18 and 0 or 5 to 9,
     * then 8 more digits. Example: 15812345678 matches, 15412345678 does not.
     */
    public static boolean isMobileNO(String mobiles) {
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    // 验证邮箱
    public static boolean isEmail(String email) {
        // Null or empty input returns false before any matching. Otherwise the whole string must
        // be word characters joined by single -, + or . separators, then @, then a domain part
        // that has at least one dot.
        boolean flag = false;
        if (email == null || "".equals(email))
            return flag;

        String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        flag = matcher.matches();
        return flag;
    }

    public static boolean isQQ(String qq) {
        // The whole string must be 5 to 10 digits, so an empty string fails.
        Pattern pattern = Pattern.compile("[0-9]{5,10}");
        Matcher matcher = pattern.matcher(qq);
        return matcher.matches();
    }


    /**
     * Developer replies are ignored on this screen.
     */
    @Override
    public void onReceiveDevReply(List<Reply> list) {

    }

    @Override
    public void onSendUserReply(List<Reply> replyList) {
        // Any non-empty list of sent replies counts as success, and the screen closes at once.
        if (replyList != null && replyList.size() >= 1) {
            isSuccess = true;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The success toast is shown here, after the finish() that onSendUserReply triggered.
        if (isSuccess) {
            ShowMessage.TostMsg(this, "反馈成功！");
        }
        super.onDestroy();
    }
}
