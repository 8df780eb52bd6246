/*
 * Hosts four bottom tabs and shows one fragment at a time in R.id.content. Fragments are hidden
 * rather than replaced, so each keeps its state. The selected tab is tracked by tag and saved
 * across recreation. At startup a cached token triggers a user-info request that rebuilds the
 * login state and broadcasts UserLoginAction. Back must be pressed twice within two seconds to
 * exit.
 */
package com.pridaria.scumv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaeger.library.StatusBarUtil;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.LoginInfo;
import com.pridaria.scumv.bean.UserInfo;
import com.pridaria.scumv.fragment.IndexFragment;
import com.pridaria.scumv.fragment.LiveFragment;
import com.pridaria.scumv.fragment.MyFragment;
import com.pridaria.scumv.fragment.VideoFragment;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;
import com.pridaria.scumv.util.RequestManager;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class MainActivity extends AppCompatActivity {

    private FragmentManager fragmentManager;

    /**
     * Tag of the fragment now shown. It is null until the first switchFragment and is restored
     * from the saved bundle after recreation.
     */
    private String currentFragmentTag;

    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 means
     * the first press always shows the hint.
     */
    private long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // The restored fragments keep their shown state, so the one shown before must be known
            // here to be hidden when home is selected below.
            currentFragmentTag = savedInstanceState.getString("current_fragment_tag");
        }
        setContentView(R.layout.activity_main);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorAccent));
        initView();
    }

    private void initView() {
        initBottomTab();
        initFragment();
        // A token cached by an earlier login triggers a profile fetch. With no token the user
        // stays logged out.
        String token = Cache.getUserToken();
        if(!token.equals("")) {
            getUserInfo(token);
        }
    }

    private void initFragment() {
        switchFragment("index");
    }

    private void initBottomTab() {
        PageNavigationView tab = findViewById(R.id.bottom_tab);
        NavigationController navigationController = tab.material()
                .addItem(R.drawable.ic_home,
                        getString(R.string.nav_index),
                        getResources().getColor(R.color.colorAccent))
                .addItem(R.drawable.ic_live,
                        getString(R.string.nav_live),
                        getResources().getColor(R.color.colorAccent))
                .addItem(R.drawable.ic_video,
                        getString(R.string.nav_video),
                        getResources().getColor(R.color.colorAccent))
                .addItem(R.drawable.ic_user,
                        getString(R.string.nav_my),
                        getResources().getColor(R.color.colorAccent))
                .build();

        // Tab indexes follow the addItem order above: 0 is index, 1 live, 2 video and 3 my.
        navigationController.addTabItemSelectedListener(new OnTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                if (index == 0) {
                    switchFragment("index");
                } else if (index == 1) {
                    switchFragment("live");
                } else if (index == 2) {
                    switchFragment("video");
                } else if (index == 3) {
                    switchFragment("my");
                }
            }

            @Override
            public void onRepeat(int index) {

            }
        });

    }

    private void getUserInfo(final String token) {
        String tag = "get_user_info";
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getUserInfoUrl(), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object data) {
                LoginInfo info = new LoginInfo();
                UserInfo userInfo = new UserInfo();
                String result = (String)data;
                Gson gson = new Gson();
                // Builds the same LoginInfo shape that LoginActivity stores, pairing the cached
                // token with the fetched profile. It then broadcasts UserLoginAction just as a
                // fresh login does.
                userInfo = gson.fromJson(result, new TypeToken<UserInfo>(){}.getType());
                info.setToken(token);
                info.setInfo(userInfo);
                Config.setUserInfo(info);
                Intent mIntent=new Intent(Action.UserLoginAction);
                sendBroadcast(mIntent);
            }

            @Override
            public void onFailure(int errorType, String message) {
                // The cached token is dropped on any failure, so the next launch skips this
                // request.
                Cache.deleteUserToken();
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the current fragment, then finds the named one by tag or creates it, and shows or adds
     * it, so each tab's fragment is built once. Selecting the name already shown returns early. An
     * unknown name hides the current fragment, adds nothing and still becomes the current tag.
     */
    public void switchFragment(String name) {
        if (this.currentFragmentTag != null && this.currentFragmentTag.equals(name))
            return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        Fragment currentFragment = fragmentManager.findFragmentByTag(this.currentFragmentTag);
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        Fragment foundFragment = fragmentManager.findFragmentByTag(name);
        if (foundFragment == null) {
            if (name.equals("index")) {
                foundFragment = new IndexFragment();
            } else if (name.equals("live")) {
                foundFragment = new LiveFragment();
            } else if (name.equals("video")) {
                foundFragment = new VideoFragment();
            } else if (name.equals("my")) {
                foundFragment = new MyFragment();
            }
        }

        if (foundFragment != null) {
            // After recreation the restored fragment is already added, so it is shown rather than
            // added a second time.
            if (foundFragment.isAdded()) {
                ft.show(foundFragment);
            } else {
                ft.add(R.id.content, foundFragment, name);
            }
        }

        ft.commit();
        // The tag is recorded after commit so the next call hides this fragment.
        this.currentFragmentTag = name;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_fragment_tag", currentFragmentTag);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();

                // Example: a press at 10000 ms after a hint at 9000 ms exits. A press at 12500 ms
                // only shows the hint again and restarts the two-second window.
                if (secondTime - firstTime > 2000) {
                    Toast.makeText(MainActivity.this, "再按一次退出程序",  Toast.LENGTH_SHORT).show();
                    firstTime = secondTime;
                    return true;

                }else{

                    System.exit(0);
                }

        }
        return super.onKeyUp(keyCode, event);
    }
}
