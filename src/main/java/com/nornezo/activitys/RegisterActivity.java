/*
 * Registers a new account. The form is checked on the client, the entries are posted to the
 * registration endpoint, and on success the returned user is stored on the device. A click on the
 * submit button runs the checks in a fixed order, and regist() runs only when every check passes.
 * userResponseHandler shows a progress dialog while the request runs and reads the server's result
 * code to decide between a success toast and the server's error text. Every message to the user
 * goes through showCustomToast, so all feedback shares one centred custom layout.
 */
package com.nornezo.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.https.HttpHelper;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.UserUtil;
import com.nornezo.models.req.user.UserLoginReq;
import com.nornezo.models.resp.ResponseBean;
import com.nornezo.models.resp.ResponseContentBean;
import com.nornezo.models.resp.user.UserLoginResp;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 注册账号的Activity
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "RegisterActivity";
    EditText etName, etPwd, etEmail;
    Button btnLogin;
    TextView tv_top_name, btnToLogin;
    Button btn_back;

    /**
     * setContentView must run before initView, because initView looks up every widget by id in the
     * inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }
    /**
     * Binds the widgets, sets the title text and makes this activity the click listener for the
     * back, submit and go-to-login views, so onClick tells them apart by reference.
     */
    private void initView(){
        etName = (EditText) findViewById(R.id.etName);
        etPwd = (EditText) findViewById(R.id.etPwd);
        etEmail = (EditText) findViewById(R.id.etEmail);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        tv_top_name = (TextView) findViewById(R.id.tv_top_name);
        btn_back = (Button) findViewById(R.id.btn_back_setting);
        btnToLogin = (TextView) findViewById(R.id.btnToLogin);
        tv_top_name.setText("注册星河TV账号");
        btn_back.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnToLogin.setOnClickListener(this);
        // Html.fromHtml turns the markup into styled text: grey prompt text followed by an
        // underlined orange login link.
        btnToLogin.setText(Html.fromHtml("<font color='#666666'>已有账号?去</font><u><font color='#f18e23'>登录</font></u><font color='#666666'> ></font>"));
    }
    @Override
    public void onClick(View view){
        // Checks run in order: name non-empty, name 3–16 chars, password non-empty, password 6–16
        // chars, email non-empty, email format. The first failure shows its toast and stops. For
        // example, name "ab" has length 2 and gets the 3–16 message even if the password is also
        // empty.
        if(view == btnLogin){
            String name = etName.getText().toString();
            String pwd = etPwd.getText().toString();
            String email = etEmail.getText().toString();
            if(TextUtils.isEmpty(name)){
                showCustomToast("请输入账号");
            }else{
                if(name.length() >= 3 && name.length() <= 16){
                    if(TextUtils.isEmpty(pwd)){
                        showCustomToast("请输入密码");
                    }else{
                        if(pwd.length() >= 6 && pwd.length() <= 16){
                            if(TextUtils.isEmpty(email)){
                                showCustomToast("请输入邮箱地址");
                            }else{
                                if(validateEmailAddress(email)){
                                    regist();
                                }else{
                                    showCustomToast("请输入正确的邮箱");
                                }
                            }
                        }else{
                            showCustomToast("请输入6-16个字符的密码");
                        }
                    }
                }else{
                    showCustomToast("请输入3-16个字符的账号");
                }
            }

        }else if(view == btn_back){
            finish();
        }else if(view == btnToLogin){
            finish();
        }
    }


    /**
     * Inflates the custom toast layout, puts the text in its message view and swaps it in as the
     * Toast's view, shown short and centred vertically.
     */
    private void showCustomToast(String text) {
        //toast自定义显示
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custome_toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView textView = (TextView) layout.findViewById(R.id.tvMessage);
        textView.setText(text);
        Toast t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        //显示时长 0-较短，1-较长
        t.setDuration(Toast.LENGTH_SHORT);
        //toast显示位置，默认是底部居中
        //垂直居中
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.setView(layout);
        t.show();
    }

    /**
     * 注册的网络请求
     */
    private void regist() {
        // Reads the fields again instead of taking the values checked in onClick. Here the field
        // values are unchanged, because regist() runs in the same click, right after the checks.
        UserLoginReq reqBean = new UserLoginReq();
        reqBean.uuid = "0000000000000";
        reqBean.username = etName.getText().toString();
        reqBean.password = etPwd.getText().toString();
        reqBean.email = etEmail.getText().toString();
        // Posts the serialized request. Every callback, including the progress dialog, is handled
        // by userResponseHandler.
        HttpDataClient.post("http://uc.tvhub.example/member/index.php/App/Register/normal", getBaseContext(), HttpHelper.createRequest(reqBean), "YOUR_ACCESS_TOKEN", userResponseHandler);

    }

    private AsyncHttpResponseHandler userResponseHandler = new AsyncHttpResponseHandler(){
        @Override
        public void onRetry() {
        }

        @Override
        public void onStart() {
            // Opened here and closed in onFinish, so the dialog stays up for the whole request
            // whatever the outcome.
            MyProgressDialog.display(RegisterActivity.this);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
            if (responseBody != null) {
                // TypeToken keeps the generic type ResponseBean<UserLoginResp>, which plain class
                // literals would lose, so the parser can build the nested body.
                Type type = new TypeToken<ResponseBean<UserLoginResp>>() {
                }.getType();
                ResponseBean<UserLoginResp> resp = HttpHelper.parseContent(getBaseContext(), responseBody, type,true);
                if (resp != null && resp.getResponse() != null) {
                    ResponseContentBean<UserLoginResp> contentBean = resp.getResponse();
                    LogUtil.e(TAG,"resp="+contentBean.toString());
                    // Only the code "register_normal_error" counts as a rejection. Any other code
                    // goes down the success path, which still needs a non-null body.
                    if(!contentBean.getHeader().getResult().getCode().equals("register_normal_error")){
                        UserLoginResp userResp = contentBean.getBody();
                        if(userResp != null){
                            showCustomToast("注册成功");
                            // A successful registration also signs the user in: the user is saved
                            // locally and the user id is reported to the analytics sign-in.
                            UserUtil.saveUserLocal(userResp, getBaseContext());
                            MobclickAgent.onProfileSignIn(userResp.userinfo.user_id);
                        }else{
                            Log.e(TAG, contentBean.getHeader().getResult().getDesc());
                            showCustomToast(contentBean.getHeader().getResult().getDesc());
                        }
                    }else{
                        showCustomToast(contentBean.getHeader().getResult().getDesc());
                    }
                }else {
                    // A response that could not be parsed is only logged, and the user sees no
                    // message.
                    Log.e(TAG,"Response is Null or resp.getResponse() is Null");
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }

        @Override
        public void onFinish() {
            MyProgressDialog.closeDialog();
        }

    };
    public boolean validateEmailAddress(String emailAddress){
        String regEx1 = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p;
        Matcher m;
        p = Pattern.compile(regEx1);
        m = p.matcher(emailAddress);
        return m.matches();
    }
}
