/*
 * Registration screen where the user requests an email verification code and then submits email,
 * password and code. The code button checks the email, disables itself while the request runs, and
 * after a successful send starts a 60-second TimeCount that relabels the button each second and
 * blocks clicks until it ends. The register button runs validate, which checks all four fields and
 * marks each bad one, then posts the form; success closes the screen and failure re-enables the
 * button. onDestroy cancels the timer so its callbacks stop changing the button once the screen is
 * gone.
 */
package com.pridaria.scumv.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;
import com.mikepenz.iconics.view.IconicsImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;

// 注册
public class RegisterActivity extends AppCompatActivity {
    private EditText emailEt, passEt, confirmPassEt, codeEt;
    private Button registerBtn, codeBtn;
    private IconicsImageView backBtn;
    private TextView returnLoginTv;

    /**
     * A CountDownTimer, not a thread; created once in onCreate and started after each successful
     * code request.
     */
    private TimeCount countThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorAccent));

        codeEt = findViewById(R.id.input_code);
        emailEt = findViewById(R.id.input_email);
        passEt = findViewById(R.id.input_password);
        confirmPassEt = findViewById(R.id.input_confirm_password);
        backBtn = findViewById(R.id.back);
        returnLoginTv = findViewById(R.id.link_login);
        registerBtn = findViewById(R.id.btn_signup);
        codeBtn = findViewById(R.id.btn_code);

        // 60000 ms total with 1000 ms ticks gives a 60-second lockout with the label updated every
        // second.
        countThread = new TimeCount(60000L, 1000L); //构造CountDownTimer对象

        initView();
    }

    private void initView() {
        // 返回登录
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        returnLoginTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 获取验证码
        codeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String email = emailEt.getText().toString();
                // A code is requested only for a non-empty email that matches
                // Patterns.EMAIL_ADDRESS.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEt.setError("不合法的邮箱地址");
                    return ;
                }
                emailEt.setError(null);

                // Disabled so the request cannot be sent twice; both callbacks re-enable it, and
                // after a success the lockout comes from onTick making the button unclickable
                // instead.
                codeBtn.setEnabled(false);
                String tag = "emailcode";
                RequestManager.cancelRequest(tag);
                RequestManager.post(tag, RequestUrl.getEmailCodeUrl(), RequestUrl.getEmailCodeParams(email), new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object result) {
                        codeBtn.setEnabled(true);
                        countThread.start(); //开始发送验证码后,开始计时
                        //设置验证码输入框获取焦点
                        codeEt.requestFocus();
                        Toast.makeText(RegisterActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(int type, String error) {
                        codeBtn.setEnabled(true);
                        Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

//        注册，校验邮箱、验证码、密码
        registerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validate checks every field rather than stopping at the first failure, so all
                // errors show at once.
                if (!validate()) {
                    Toast.makeText(getBaseContext(), "登录失败", Toast.LENGTH_LONG).show();
                    registerBtn.setEnabled(true);
                    return;
                }

                // Re-enabled only on failure, since success finishes the activity.
                registerBtn.setEnabled(false);

                final String email = emailEt.getText().toString();
                final String password = passEt.getText().toString();
                final String code = codeEt.getText().toString();

                String tag = "register";
                RequestManager.cancelRequest(tag);
                // Only passEt's value is sent; the confirmation field is used only in validate.
                RequestManager.post(tag, RequestUrl.getRegisterUrl(), RequestUrl.getRegisterParams(email, password, code), new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    @Override
                    public void onFailure(int type, String error) {
                        registerBtn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // 校验邮箱&密码等数据，同验证码
    private boolean validate() {
        // valid starts true and any failed check sets it false; passing fields get setError(null)
        // so errors from an earlier attempt disappear.
        boolean valid = true;

        String email = emailEt.getText().toString();
        String password = passEt.getText().toString();
        String confirmPassword = confirmPassEt.getText().toString();
        String code = codeEt.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("不合法的邮箱地址");
            valid = false;
        } else {
            emailEt.setError(null);
        }

        // Length must be 6 to 16 inclusive, e.g. 5 characters fails and 16 passes.
        if (password.isEmpty() || password.length() < 6 || password.length() > 16) {
            passEt.setError("密码长度应在6-16位之间");
            valid = false;
        } else {
            passEt.setError(null);
        }

        // Compared exactly, so a mismatch is flagged even when the password itself already failed
        // its length check.
        if (!confirmPassword.equals(password)) {
            confirmPassEt.setError("两次输入的密码不一致");
            valid = false;
        } else {
            confirmPassEt.setError(null);
        }

        // 验证码校验，提交前本地校验一下长度
        if (code.isEmpty() || code.length() != 6) {
            codeEt.setError("验证码长度不正确");
            valid = false;
        } else {
            codeEt.setError(null);
        }
        return valid;
    }

//    验证码
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);       //参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {                        //计时完毕时触发
            // Restores full white text and makes the button clickable again.
            codeBtn.setTextColor(Color.parseColor("#FFFFFF"));
            codeBtn.setText("获取验证码");
            codeBtn.setClickable(true);
            codeBtn.setFocusable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {  //计时过程显示
            // Dimmed text and no clicks during the countdown; integer division floors the seconds,
            // e.g. 59500 ms shows 59.
            codeBtn.setTextColor(Color.parseColor("#CCFFFFFF"));
            codeBtn.setClickable(false);
            codeBtn.setFocusable(false);
            codeBtn.setText(millisUntilFinished / 1000 + " 秒后可获取");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they do not update codeBtn after the activity is destroyed.
        countThread.cancel();
    }
}
