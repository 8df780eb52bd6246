/*
 * Checks the email and password fields locally, then posts them through RequestManager. The login
 * button stays disabled while the request is pending. The token cached here is what MainActivity
 * reads at startup to restore the session.
 */
package com.pridaria.scumv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaeger.library.StatusBarUtil;
import com.mikepenz.iconics.view.IconicsImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.LoginInfo;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;
import com.pridaria.scumv.util.RequestManager;

/**
 * Email and password login. On success it stores the user info and token, broadcasts
 * Action.UserLoginAction, and closes.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText _emailText;
    private EditText _passwordText;
    private Button _loginButton;
    private TextView _signupLink;
    private TextView _forgetPasswordLink;
    private IconicsImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorAccent));
        _emailText= findViewById(R.id.input_email);
        _passwordText= findViewById(R.id.input_password);
        _loginButton= findViewById(R.id.btn_login);
        _signupLink= findViewById(R.id.link_signup);
        _forgetPasswordLink= findViewById(R.id.link_forget_password);
        backBtn = findViewById(R.id.back);
        initView();
    }

    private void initView() {
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate checks both fields before returning, so every invalid field shows its
                // own error at the same time.
                if (!validate()) {
                    Toast.makeText(getBaseContext(), "登录失败", Toast.LENGTH_LONG).show();
                    _loginButton.setEnabled(true);
                    return;
                }

                // The button is disabled during the request. Only onFailure enables it again,
                // because success finishes the activity.
                _loginButton.setEnabled(false);
                final String email = _emailText.getText().toString();
                String password = _passwordText.getText().toString();

                String tag = "login";
                // Cancelling the same tag first drops any earlier login request still pending, so
                // only the latest reply is handled.
                RequestManager.cancelRequest(tag);
                RequestManager.post(tag, RequestUrl.getLoginUrl(), RequestUrl.getLoginParams(email, password), new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object data) {
                        LoginInfo info = new LoginInfo();
                        String result = (String)data;
                        Gson gson = new Gson();
                        // The parsed result replaces the empty LoginInfo created above. Its token
                        // is then cached so a later launch can fetch the user again.
                        info = gson.fromJson(result, new TypeToken<LoginInfo>(){}.getType());
                        Config.setUserInfo(info);
                        Cache.saveUserToken(info.getToken());
                        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                        Intent mIntent=new Intent(Action.UserLoginAction);
                        // The broadcast is sent only after Config and Cache are updated, so
                        // receivers see the new user.
                        sendBroadcast(mIntent);
                        finish();

                    }

                    @Override
                    public void onFailure(int errorType, String message) {
                        _loginButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        RegisterActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Returns true only when the email is non-empty and matches Patterns.EMAIL_ADDRESS and the
     * password length is 6 to 16 inclusive. For example, a 5-character password fails and a
     * 16-character one passes. Each failing field gets an error and each passing field has its
     * error cleared.
     */
    public boolean validate() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError("不合法的邮箱地址");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        if (password.isEmpty() || password.length() < 6 || password.length() > 16) {
            _passwordText.setError("密码长度应在6-16位之间");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }
}
