/*
 * Runs the user account screen: login, registration, and viewing or editing the profile, all in
 * one inflated layout whose sections are shown or hidden. Each button checks its input, stores it
 * in the shared static user fields, sets `type` and starts a new thread running this fragment's
 * `run`. `run` sends one GET request whose query string depends on `type` and hands the reply to
 * `getUserInfo`. A non-zero id in the reply makes `run` post a message to `mHandler`, which
 * updates the screen on the handler's thread and saves the name and password to a private file. On
 * the next start, `onViewCreated` reads that file through `isUserLogin` and logs in again without
 * input.
 */
package com.selvora.xingji.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvora.xingji.R;
import com.selvora.xingji.activity.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the `Runnable`, so every network request is `new Thread(this)` and reads
 * the same `type` and static fields the click handlers just set.
 */
public class MeFragment extends Fragment implements Runnable{

    private View view;
    private LinearLayout loginregisterlayout;
    private TextView tv_chooseloginregister;
    private LinearLayout loginlayout;
    private ScrollView registerlayout;
    private LinearLayout userinfolayout;
    private Button bt_login;
    private EditText et_loginusername;
    private EditText et_loginpasswd;
    private TextView tv_username;
    private TextView tv_age;
    private TextView tv_sex;
    private TextView tv_tel;
    private TextView tv_email;
    private EditText et_username;
    private EditText et_passwd_1;
    private EditText et_passwd_2;
    private EditText et_sex;
    private EditText et_age;
    private EditText et_tel;
    private EditText et_email;
    private Button bt_reigister;
    private Button bt_edituesrinfo;
    private Button bt_canceluesrinfo;
    private Button bt_updateuesrinfo;
    private EditText update_sex;
    private EditText update_age;
    private EditText update_tel;
    private EditText update_email;

    /**
     * "0" means no account id was received; `run` only notifies the UI when a reply sets it to
     * something else, and then resets it to "0" for the next request.
     */
    public static String id = "0";
    /**
     * Static, so these values are shared by every instance of this fragment, by the worker thread
     * that builds the request and by the handler that shows the result.
     */
    public static String username;
    public static String passwd;
    public static String sex;
    public static String age;
    public static String tel;
    public static String email;

    /**
     * Set on the UI thread right before a worker thread starts; `run` and `getUserInfo` read it on
     * that thread to choose the parameters and how to parse the reply.
     */
    private int type = 1;   //0:注册，1：登录，2：信息修改
    /**
     * Starts as "error" and is overwritten only when an edit (type 2) reply carries a "status"
     * key; `run` sends message 2 only when it equals "success".
     */
    private String status = "error";

    /**
     * 使用Handler在主线程更新UI
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity has no screen to update.
            if (getActivity() == null)
                return;
            // `what` is 1 after a login or registration and 2 after a successful profile edit;
            // both cases end by refreshing the text views and rewriting the saved credentials
            // file.
            switch (msg.what){
                case 1:
                    tv_chooseloginregister.setVisibility(View.GONE);
                    loginlayout.setVisibility(View.GONE);
                    registerlayout.setVisibility(View.GONE);
                    userinfolayout.setVisibility(View.VISIBLE);
                    // Showing and then hiding the soft keyboard leaves it closed, since the hide
                    // call runs last; then the text views are refilled from the static fields and
                    // the name and password are saved for automatic login.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                    //更新User信息
                    updateUserInfo();
                    //写入到UserInfo
                    writeuserinfotofile();
                    break;
                // Reached only when the server reported success for an edit, so the edited values
                // become the new static values only after the server accepted them.
                case 2:
                    //获取输入信息
                    if (update_sex.getText().toString().equals("\u7537"))
                        sex = "1";
                    else if (update_sex.getText().toString().equals("\u5973"))
                        sex = "0";
                    // Sex was checked against the two allowed strings before the request started,
                    // so one of the two branches above sets it to "1" or "0".
                    age = update_age.getText().toString();
                    tel = update_tel.getText().toString();
                    email = update_email.getText().toString();
                    //收起EditText，展开TextView
                    update_sex.setVisibility(View.GONE);
                    update_age.setVisibility(View.GONE);
                    update_tel.setVisibility(View.GONE);
                    update_email.setVisibility(View.GONE);
                    tv_age.setVisibility(View.VISIBLE);
                    tv_sex.setVisibility(View.VISIBLE);
                    tv_tel.setVisibility(View.VISIBLE);
                    tv_email.setVisibility(View.VISIBLE);
                    //编辑按键变化
                    bt_canceluesrinfo.setVisibility(View.GONE);
                    bt_updateuesrinfo.setVisibility(View.GONE);
                    bt_edituesrinfo.setVisibility(View.VISIBLE);
                    //更新User信息
                    updateUserInfo();
                    //写入到UserInfo
                    writeuserinfotofile();
                    // The edit fields are hidden again, so the view returns to the read-only state
                    // the cancel button also produces.
                    Toast.makeText(getActivity(), "\u8d44\u6599\u66f4\u65b0\u6210\u529f", Toast.LENGTH_SHORT).show();
                }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Login, registration and user info are sections of this one layout; the rest of the
        // fragment only changes their visibility.
        view = inflater.inflate(R.layout.fragment_me_unlogin, container, false);
        //获取控件
        loginregisterlayout = (LinearLayout) view.findViewById(R.id.loginregisterlayout);
        tv_chooseloginregister = (TextView) view.findViewById(R.id.chooseloginregister);
        loginlayout = (LinearLayout) view.findViewById(R.id.loginlayout);
        registerlayout = (ScrollView) view.findViewById(R.id.registerlayout);
        userinfolayout = (LinearLayout) view.findViewById(R.id.userinfolayout);
        //login layout
        bt_login = (Button) view.findViewById(R.id.bt_login);
        et_loginusername = (EditText) view.findViewById(R.id.et_loginusername);
        et_loginpasswd = (EditText) view.findViewById(R.id.et_loginpasswd);
        //userinfo layout
        tv_username = (TextView) view.findViewById(R.id.tv_username);
        tv_age = (TextView) view.findViewById(R.id.tv_age);
        tv_sex = (TextView) view.findViewById(R.id.tv_sex);
        tv_tel = (TextView) view.findViewById(R.id.tv_tel);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        //register layout
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_passwd_1 = (EditText) view.findViewById(R.id.et_passwd_1);
        et_passwd_2 = (EditText) view.findViewById(R.id.et_passwd_2);
        et_sex = (EditText) view.findViewById(R.id.et_sex);
        et_age = (EditText) view.findViewById(R.id.et_age);
        et_tel = (EditText) view.findViewById(R.id.et_tel);
        et_email = (EditText) view.findViewById(R.id.et_email);
        bt_reigister = (Button) view.findViewById(R.id.bt_reigister);
        bt_edituesrinfo = (Button) view.findViewById(R.id.bt_edituesrinfo);
        bt_canceluesrinfo = (Button) view.findViewById(R.id.bt_canceluesrinfo);
        bt_updateuesrinfo = (Button) view.findViewById(R.id.bt_updateuesrinfo);

        update_sex = (EditText) view.findViewById(R.id.update_sex);
        update_age = (EditText) view.findViewById(R.id.update_age);
        update_tel = (EditText) view.findViewById(R.id.update_tel);
        update_email = (EditText) view.findViewById(R.id.update_email);

        //定义事件
        bt_canceluesrinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收起EditText，展开TextView
                update_sex.setVisibility(View.GONE);
                update_age.setVisibility(View.GONE);
                update_tel.setVisibility(View.GONE);
                update_email.setVisibility(View.GONE);
                tv_age.setVisibility(View.VISIBLE);
                tv_sex.setVisibility(View.VISIBLE);
                tv_tel.setVisibility(View.VISIBLE);
                tv_email.setVisibility(View.VISIBLE);

                //编辑按键变化
                bt_updateuesrinfo.setVisibility(View.GONE);
                bt_edituesrinfo.setVisibility(View.VISIBLE);
                bt_canceluesrinfo.setVisibility(View.GONE);
            }
        });
        
        // Saving first checks that something changed and that sex is one of the two allowed
        // strings; only then is a type 2 request started.
        bt_updateuesrinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit fields were filled from the text views when editing began, so if
                // nothing was typed all four comparisons hold and no request is sent.
                if (update_sex.getText().toString().equals(tv_sex.getText())
                        && update_age.getText().toString().equals(tv_age.getText())
                        && update_tel.getText().toString().equals(tv_tel.getText())
                        && update_email.getText().toString().equals(tv_email.getText())) {
                    Toast.makeText(getActivity(), "\u4fe1\u606f\u672a\u4fee\u6539", Toast.LENGTH_SHORT).show();
                } else {
                    // The two empty branches only accept the input; converting it to "1" or "0"
                    // happens later in `run` and in the handler.
                    if (update_sex.getText().toString().equals("\u7537")) {

                    } else if(update_sex.getText().toString().equals("\u5973")){

                    } else {
                        Toast.makeText(getActivity(), "\u6027\u522b\u8f93\u5165:\u7537/\u5973", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    type = 2;
                    Thread thread = new Thread(MeFragment.this);
                    thread.start();
                }
            }
        });

        bt_edituesrinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收起TextView，展开EditText
                update_sex.setVisibility(View.VISIBLE);
                update_age.setVisibility(View.VISIBLE);
                update_tel.setVisibility(View.VISIBLE);
                update_email.setVisibility(View.VISIBLE);
                tv_age.setVisibility(View.GONE);
                tv_sex.setVisibility(View.GONE);
                tv_tel.setVisibility(View.GONE);
                tv_email.setVisibility(View.GONE);
                // Copying the shown values into the edit fields gives the starting text and the
                // baseline that the save button compares against.
                update_age.setText(tv_age.getText());
                update_sex.setText(tv_sex.getText());
                update_email.setText(tv_email.getText());
                update_tel.setText(tv_tel.getText());

                //编辑按键变化
                bt_updateuesrinfo.setVisibility(View.VISIBLE);
                bt_edituesrinfo.setVisibility(View.GONE);
                bt_canceluesrinfo.setVisibility(View.VISIBLE);
            }
        });

        bt_reigister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = et_username.getText().toString();
                // Both password fields must match exactly; on a mismatch a toast is shown and
                // nothing else is stored or sent.
                if ((et_passwd_1.getText().toString()).equals(et_passwd_2.getText().toString())) {
                    passwd = et_passwd_1.getText().toString();
                } else {
                    Toast.makeText(getActivity(), "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sex must be one of the two allowed strings, stored as "1" or "0"; anything else
                // stops registration before the other fields are read.
                if (et_sex.getText().toString().equals("\u7537")) {
                    sex = "1";
                } else if(et_sex.getText().toString().equals("\u5973")){
                    sex = "0";
                } else {
                    Toast.makeText(getActivity(), "\u6027\u522b\u8f93\u5165:\u7537/\u5973", Toast.LENGTH_SHORT).show();
                    return;
                }
                age = et_age.getText().toString();
                tel = et_tel.getText().toString();
                email = et_email.getText().toString();
                // Every field must be non-empty before a type 0 request starts; otherwise only a
                // toast is shown, though the static fields have already been overwritten.
                if (!username.isEmpty() && !et_passwd_1.getText().toString().isEmpty() && !et_passwd_2.getText().toString().isEmpty()
                        && sex != null && !age.isEmpty() && !tel.isEmpty() && !email.isEmpty()) {
                    type = 0;
                    Thread thread = new Thread(MeFragment.this);
                    thread.start();
                } else {
                    Toast.makeText(getActivity(), "\u4fe1\u606f\u672a\u8f93\u5b8c\u6574", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //消除焦点
                et_loginpasswd.clearFocus();
                et_loginusername.clearFocus();
                // Login sends the typed name and password unchanged; an empty or wrong login gets
                // no visible response, because `run` only posts a message when the reply contains
                // a non-zero id.
                username = et_loginusername.getText().toString();
                passwd = et_loginpasswd.getText().toString();
                type = 1;
                //联网检验
                Thread thread = new Thread(MeFragment.this);
                thread.start();
            }
        });

        loginregisterlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section to show is chosen by the current label text: if it matches the first
                // label, the label flips and registration is shown; any other text leads to the
                // login section.
                if (tv_chooseloginregister.getText().equals("\u5207\u6362\u5230\u6ce8\u518c\u754c\u9762")) {
                    tv_chooseloginregister.setText("\u5207\u6362\u5230\u767b\u5f55\u754c\u9762");
                    loginlayout.setVisibility(View.GONE);
                    userinfolayout.setVisibility(View.GONE);
                    registerlayout.setVisibility(View.VISIBLE);
                } else {
                    tv_chooseloginregister.setText("\u5207\u6362\u5230\u6ce8\u518c\u754c\u9762");
                    userinfolayout.setVisibility(View.GONE);
                    registerlayout.setVisibility(View.GONE);
                    loginlayout.setVisibility(View.VISIBLE);
                }

            }
        });

        return view;
    }

    private void writeuserinfotofile() {
        // Deleting first and then writing without append makes the file hold only the newest
        // credentials; the path must match the one `isUserLogin` reads.
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "xingji/.userInfo");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileWriter fw = new FileWriter(file, false);
            BufferedWriter bw = new BufferedWriter(fw);
            // Stored as a single `username=passwd` line; `isUserLogin` splits it at the first '='.
            bw.append(username + "=" + passwd + "\n");
            bw.close();
            fw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //判断是不是登录了，没登陆返回false，登陆了返回true
    public boolean isUserLogin() {
        boolean flag = false;
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "xingji/.userInfo");
        if (file.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            String s ;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                // Only the first line is read; with limit 2 a password containing '=' stays whole,
                // e.g. "alice=p=q" gives username "alice" and passwd "p=q".
                s = br.readLine();
                if (s != null){
                    String[] str = s.split("=", 2);
                    username = str[0];
                    passwd = str[1];
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns true whenever the file exists, even if it is empty or unreadable, in which
            // case the static name and password keep their earlier values.
            flag = true;
            type = 1;
        }
        return flag;
    }

    //解析服务器返回的用户信息
    private void getUserInfo(String strResult) {
        // A login reply fills the whole profile; the keys are read in order, so a missing key
        // throws, is caught, and leaves the later fields unchanged.
        if (type == 1) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(strResult);
                id = jsonObject.getString("id");
                sex = jsonObject.getString("sex");
                age = jsonObject.getString("age");
                tel = jsonObject.getString("tel");
                email = jsonObject.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 0 || type == 2) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(strResult);
                // Register and edit replies only give the id, and the edit reply also a status;
                // the profile shown afterward comes from the values the user typed.
                id = jsonObject.getString("id");
                if(type == 2) {
                    status = jsonObject.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When saved credentials exist, `isUserLogin` has already loaded them, so this starts the
        // same login request the login button would.
        if (!isUserLogin())
            return;
        type = 1;
        //直接登陆
        Thread thread = new Thread(this);
        thread.start();
    }

    private void updateUserInfo() {
        tv_username.setText(username);
        // "1" is shown as the first sex string and any other value as the second, the reverse of
        // the mapping the register and edit paths use.
        if (sex.equals("1"))
            tv_sex.setText("\u7537");
        else
            tv_sex.setText("\u5973");
        tv_age.setText(age);
        tv_tel.setText(tel);
        tv_email.setText(email);
    }


    @Override
    public void run() {
        ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
        // Sent as a request header, although the request has no body and all data travels in the
        // query string.
        headerList.add(new BasicNameValuePair("Content-Type", "text/html; charset=utf-8"));
        String targetUrl = MainActivity.URL;

        ArrayList<NameValuePair> paramList = new ArrayList<>();
        // Each branch adds "type" first, so the loop below starts the query string with '?' on
        // that pair.
        if (type == 1) {
            //登录
            paramList.add(new BasicNameValuePair("type", "1"));
            paramList.add(new BasicNameValuePair("username", username));
            paramList.add(new BasicNameValuePair("passwd", passwd));
        }else if (type == 0) {
            //注册
            paramList.add(new BasicNameValuePair("type", String.valueOf(type)));
            paramList.add(new BasicNameValuePair("username", username));
            paramList.add(new BasicNameValuePair("passwd", passwd));
            paramList.add(new BasicNameValuePair("sex", sex));
            paramList.add(new BasicNameValuePair("age", age));
            paramList.add(new BasicNameValuePair("tel", tel));
            paramList.add(new BasicNameValuePair("email", email));
        } else if (type == 2) {
            paramList.add(new BasicNameValuePair("type", String.valueOf(type)));
            paramList.add(new BasicNameValuePair("username", username));
            paramList.add(new BasicNameValuePair("passwd", passwd));
            // Edit requests take the new values straight from the edit fields; if sex matches
            // neither allowed string, no "sex" pair is added.
            if (update_sex.getText().toString().equals("\u7537")) {
                paramList.add(new BasicNameValuePair("sex", "1"));
            } else if(update_sex.getText().toString().equals("\u5973")){
                paramList.add(new BasicNameValuePair("sex", "0"));
            }
            paramList.add(new BasicNameValuePair("age", update_age.getText().toString()));
            paramList.add(new BasicNameValuePair("tel", update_tel.getText().toString()));
            paramList.add(new BasicNameValuePair("email", update_email.getText().toString()));
        }

        // Values are URL-encoded, so username "a b" and type 1 give
        // `URL?type=1&username=a+b&passwd=...`; if encoding throws, the raw value is used.
        for (int i = 0; i < paramList.size(); i++) {
            NameValuePair nowPair = paramList.get(i);
            String value = nowPair.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {

            }
            if (i == 0) {
                targetUrl = targetUrl + "?" + nowPair.getName() + "=" + value;
            } else {
                targetUrl = targetUrl + "&" + nowPair.getName() + "=" + value;
            }
        }
        // 只记录地址，不记录含密码的参数
        Log.d("xingji-targeturl", MainActivity.URL);
        HttpGet httpRequest = new HttpGet(targetUrl);

        try {
            for (int index = 0; index < headerList.size(); index++) {
                httpRequest.addHeader(headerList.get(index).getName(), headerList.get(index).getValue());
            }
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // Only status 200 replies are parsed; other codes are just logged and no message
            // reaches the UI.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) // 当连接成功时, 返回的数据里面包括响应头，响应行与响应正文的信息
            {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                getUserInfo(strResult);
                // The id is reset before the message is sent, so a later request only notifies the
                // UI if its own reply sets the id again.
                if (!id.equals("0")) {
                    id = "0";
                    Message message = new Message();
                    message.what = 1;
                    Log.d("xingji-status", status);
                    // An edit reply without "success" still sends message 1, which shows the user
                    // info section with the old static values.
                    if (type == 2 && status.equals("success"))
                        message.what = 2;
                    mHandler.sendMessage(message);
                }
                Log.d("xingji-strresult", strResult);
            } else {
                Log.d("xingji-error",
                        String.valueOf(httpResponse.getStatusLine().getStatusCode()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
