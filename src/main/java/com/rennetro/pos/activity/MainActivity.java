/*
 * Home screen of the point-of-sale app. onCreate inflates the layout and stores three views in
 * static fields for updateAccountStatus. It then builds a banner pager of two ad images, or three
 * when appName is 品牌D, with one indicator dot per image, and starts a MainStatusPoller thread.
 * advancePage moves pageIndex forward with wrap-around and then blocks its caller for two seconds.
 * click routes taps by the numeric tag of the tapped view, the back key asks for confirmation
 * before exiting, and every resume runs a VendorInfoTask.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.task.VendorInfoTask;
import com.rennetro.pos.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用主页面
 */
public class MainActivity extends Activity {

    /**
     * Static so that the static updateAccountStatus can reach these views without an instance;
     * each onCreate overwrites them with the newest activity's views.
     */
    private static TextView accountText;
    private static TextView msgText;
    private static Button resignButton;
    /**
     * Number of banner images; it equals bannerDots.length once onCreate has run, and advancePage
     * subtracts it to wrap the index.
     */
    int adCount;
    ImageView[] bannerDots = null;
    private ImageView dotView = null;
    ViewPager adPager = null;
    /**
     * Banner position held in an AtomicInteger so that updates from another thread are atomic;
     * advancePage wraps it back into the range 0 to adCount-1.
     */
    AtomicInteger pageIndex = new AtomicInteger(0);
    private boolean started = true;
    /**
     * Shared by click for tags 1, 2 and 5, which call setClass on it; tags 6 to 8 replace it with
     * a fresh Intent, and later taps reuse that object.
     */
    private Intent intent = new Intent();
    public static boolean sessionFlag = false;
    final Handler handler = new MainMessageHandler(this);

    /**
     * Converts 8 by multiplying by density and rounding half up: density 2.0 gives 8 * 2 + 0.5 = 16.5,
     * so 16 px; density 1.0 gives 8.5, so 8 px.
     */
    private static int getDotMarginPx(Context context) {
        return (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Static, and writes the static views set in onCreate, so it must not run before an instance
     * has been created. A realNameStatus outside "0"–"4" and "" leaves the message text unchanged.
     */
    public static void updateAccountStatus() {
        if ((AppConfig.realNameStatus).equals("0")) {
            msgText.setText("您还未进行实名认证，请至我的菜单中进行认证");
        } else if ((AppConfig.realNameStatus).equals("2") || (AppConfig.realNameStatus).equals("1")) {
            msgText.setText("您的实名认证信息正在审核中，请耐心等待");
        } else if ((AppConfig.realNameStatus).equals("3")) {
            msgText.setText("您的实名认证信息未审核通过，请重新认证");
        } else if ((AppConfig.realNameStatus).equals("4") || (AppConfig.realNameStatus).equals("")) {
            msgText.setText("");
        }
        if (AppConfig.unsignedTicketCount.equals("0")) {
            // INVISIBLE keeps the button's layout space. Any unsignedTicketCount other than "0" becomes
            // the button label.
            resignButton.setVisibility(View.INVISIBLE);
        } else {
            resignButton.setVisibility(View.VISIBLE);
            resignButton.setText(AppConfig.unsignedTicketCount);
        }
    }

    // 切换到下一张广告图，越界时回到开头，然后等待两秒
    void advancePage() {
        pageIndex.incrementAndGet();
        // With two images, index 1 becomes 2, and 2 > 1, so adding -2 gives 0 and the banner
        // restarts at the first image.
        if (pageIndex.get() > bannerDots.length - 1) {
            pageIndex.getAndAdd(-adCount);
        }
        try {
            // Blocks the calling thread for two seconds after each step; an interrupt ends the
            // wait early and is ignored.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
    }

    public void click(View view) {
        // The tag must be a numeric string, because a non-numeric tag throws
        // NumberFormatException; tags other than 1, 2, 5, 6, 7 and 8 fall through the switch and
        // do nothing.
        int tag = Integer.parseInt(view.getTag().toString());
        Bundle bundle = new Bundle();
        switch (tag) {
            case 1:
                intent.setClass(this, SwipeCardActivity.class);
                startActivity(intent);
                break;
            case 2:
                // Merchant type "1" opens the history screen with flag 1 in the extras; any other
                // type opens the account screen.
                if (AppConfig.merType.equals("1")) {
                    intent.setClass(this, HistoryActivity.class);
                    bundle.putInt("flag", 1);
                    intent.putExtras(bundle);
                } else {
                    intent.setClass(this, MyAccountActivity.class);
                }
                startActivity(intent);
                break;
            case 5: // 余额查询

                intent.setClass(this, AccountBlanaceActivity.class);
                startActivity(intent);
                break;
            case 6: // 签购单

                intent = new Intent(this, ResignTicketListActivity.class);
                startActivity(intent);
                break;
            case 7:
                // Only 品牌A has a destination for tag 7; every other app name gets the "in
                // development" toast.
                if (AppConfig.appName.equals("品牌A")) {

                    intent = new Intent(this, ShoppingActivity.class);
                    bundle.putString("url", "http://www.gift-shop.example/");
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else {
                    Toast.makeText(this, "该功能正在开发中", Toast.LENGTH_SHORT).show();
                }
                break;
            case 8: // 商城

                // Each of three app names maps to its own shop URL, passed as the "url" extra; an
                // unlisted name gets the toast.
                if (AppConfig.appName.equals("品牌B")) {
                    intent = new Intent(this, ShoppingActivity.class);
                    bundle.putString("url", "http://demo.retail-shop.example/");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (AppConfig.appName.equals("品牌A")) {

                    intent = new Intent(this, ShoppingActivity.class);
                    bundle.putString("url", "http://agent.gift-shop.example/");
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else if (AppConfig.appName.equals("品牌C")) {
                    intent = new Intent(this, ShoppingActivity.class);
                    bundle.putString("url", "http://shop.brand-store.example/");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "该功能正在开发中", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getResId(this, "layout", "layout_main"));

        // Filling the static fields here is what makes updateAccountStatus usable from this point
        // on.
        accountText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "accountTxt"));
        msgText = (TextView) findViewById(ResourceUtil.getResId(this, "id", "msgTxt"));
        resignButton = (Button) findViewById(ResourceUtil.getResId(this, "id", "resginIcon"));

        adPager = (ViewPager) findViewById(ResourceUtil.getResId(this, "id", "adv_pager"));

        ViewGroup group = (ViewGroup) findViewById(ResourceUtil.getResId(this, "id", "viewGroup"));

        // 载入广告图片
        List<ImageView> views = new ArrayList<ImageView>();

        ImageView iv1 = new ImageView(this);
        iv1.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "ad1"));
        views.add(iv1);

        ImageView iv2 = new ImageView(this);
        iv2.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "ad2"));
        views.add(iv2);
        if (AppConfig.appName.equals("品牌D")) {
            ImageView iv3 = new ImageView(this);
            iv3.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "ad3"));
            views.add(iv3);
        }


        // adCount and the dots array are sized from the list, so an extra image added above gets
        // its own dot without further changes.
        adCount = views.size();
        bannerDots = new ImageView[adCount];
        for (int i = 0; i < adCount; i++) {
            dotView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only the left and bottom margins are set, each taken from getDotMarginPx.
            params.setMargins(getDotMarginPx(this), 0, 0, getDotMarginPx(this));
            dotView.setLayoutParams(params);
            bannerDots[i] = dotView;
            // The first dot starts with the focus drawable to match the pager's initial page 0;
            // the other dots get the blur drawable.
            if (i == 0) {
                bannerDots[i].setBackgroundResource(ResourceUtil.getResId(this, "drawable", "banner_dian_focus"));
                ResourceUtil.setBackground(this, ResourceUtil.getResId(this, "drawable", "banner_dian_focus"), bannerDots[i]);
            } else {
                bannerDots[i].setBackgroundResource(ResourceUtil.getResId(this, "drawable", "banner_dian_blur"));
                ResourceUtil.setBackground(this, ResourceUtil.getResId(this, "drawable", "banner_dian_blur"), bannerDots[i]);
            }


            group.addView(bannerDots[i]);
        }

        // 图片资源的适配器
        PagerAdapter adapter = new MainPagerAdapter(this, views);
        adPager.setAdapter(adapter);

        adPager.setOnPageChangeListener(new MainBannerPageListener(this, (byte) 0));

        // The thread is started on every onCreate and is not kept in a field, so nothing in this
        // class stops it.
        new Thread(new MainStatusPoller(this)).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check reacts only to the first press, not to auto-repeats of a held
        // key; returning true consumes the event, so the superclass never handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            new AlertDialog.Builder(MainActivity.this).setMessage("确认退出程序么？")
                    .setPositiveButton("确定", new MainExitConfirmListener(this))
                    .setNegativeButton("取消", new MainDismissListener(this)).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, including the one right after onCreate, so vendor info is fetched
        // again whenever the screen returns to the foreground.
        new VendorInfoTask(this, "MainActivity").execute();
    }
}
