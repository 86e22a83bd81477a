/*
 * Runs the app's main screen: a three-page ViewPager (sign, record, me) under a bottom tab bar,
 * plus the list of past sign-ins kept in memory and in a private file. onCreate initializes the
 * Baidu map SDK, builds the tabs and pages, then parses the history file into
 * arraylistHistorySign. writeSigninfotoFile writes a list back in the same line format, so the
 * writer and the parser must change together. Each tab is a pair of stacked views, a grey normal
 * one and a green pressed one, and which one shows is set only by their alpha. Scrolling
 * cross-fades neighbouring pairs, while a tab click resets every pair and lights one.
 */
package com.selvora.xingji.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.selvora.xingji.R;
import com.selvora.xingji.SignInfo;
import com.selvora.xingji.SignLocation;
import com.selvora.xingji.adapter.MyFragmentPagerAdapter;
import com.selvora.xingji.fragment.MeFragment;
import com.selvora.xingji.fragment.RecordFragment;
import com.selvora.xingji.fragment.SignFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    public static final String LOG_D = "--xingji";
    //服务器的URL
    public static String URL = System.getProperty("xingji.url", "http://203.0.113.17:8080/gettest/servlet/GETTEST");
    private ViewPager viewPager;
    /**
     * Page order fixes the indices used everywhere else: 0 is sign, 1 is record, 2 is me, matching
     * the cases in onPageScrolled and onClick.
     */
    public ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Each normal/press pair overlaps on screen, and only the background alpha decides which one
     * is visible.
     */
    private TextView tvSignNormal, tvSignPress, tvRecordNormal, tvRecordPress, tvMeNormal, tvMePress;
    private TextView tvSignTextNormal, tvSignTextPress, tvRecordTextNormal, tvRecordTextPress;
    private TextView tvMeTextNormal, tvMeTextPress;
    /**
     * Index of the last selected page, 0 to 2, written only by onPageSelected.
     */
    private int position;
    //下面的容器保存的是历史签到信息，保存了时间、经纬度、地点、事件等信息。
    public ArrayList<SignInfo> arraylistHistorySign = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are made below with this activity, so fragments saved by an earlier instance
        // are not restored: the framework could not build them without that activity.
        super.onCreate(null);
        // Done before setContentView and before the pages are built, so anything they create from
        // the map SDK finds it initialized.
        SDKInitializer.initialize(getApplicationContext());//初始化百度地图SDK
        setContentView(R.layout.activity_main);
        initView();
        initHistorySign();
    }

    /**
     * 开辟存储空间用以存放外部文件。将历史签到数据读取。
     */
    private void initHistorySign() {
        //获取外部存储的文件夹
        System.out.println(Environment.getExternalStorageDirectory());

        //获取内部存储的xingji文件夹，如果不存在则创建
        File xingjiDir = new File(getFilesDir().getAbsolutePath() + File.separator + "xingji");
        // Creating the folder here lets the history file inside it be written later, because the
        // writer does not create missing parent folders.
        if (!xingjiDir.exists()) {
            xingjiDir.mkdir();
        }
        //历史签到信息存储在隐藏文件".historySign"中
        File file = new File(getFilesDir().getAbsolutePath() + File.separator + "xingji/.historySign");
        // With no history file the list simply stays empty.
        if (file.exists()) {
            //逐行读取历史文件中的内容，获取数据，并装入ArrayListSignInfo arraylistHistorySign中
            String[] temp;
            Double lattmp;
            Double lngtmp;
            String datetmp;
            String citytmp;
            String provincetmp;
            String streettmp;
            String eventtmp;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line holds seven "key=value" fields in the order the writer uses, e.g.
                    // "latitude=30.5;longitude=114.3;date=...;province=...;city=...;street=...;event=...".
                    // Only the field position matters, not the key, so values must not contain ';'
                    // or a line break. Only the text between a field's first and second '=' is
                    // kept.
                    temp = line.split(";");
                    // The limit -1 keeps a trailing empty string, so "event=" yields "" at index
                    // 1. Plain split("=") would drop it and index 1 would be out of bounds.
                    lattmp = Double.parseDouble(temp[0].split("=", -1)[1]);
                    lngtmp = Double.parseDouble(temp[1].split("=", -1)[1]);
                    datetmp = temp[2].split("=", -1)[1];
                    provincetmp = temp[3].split("=", -1)[1];
                    citytmp = temp[4].split("=", -1)[1];
                    streettmp = temp[5].split("=", -1)[1];
                    eventtmp = temp[6].split("=", -1)[1];
                    arraylistHistorySign.add(new SignInfo(new LatLng(lattmp, lngtmp), datetmp, new SignLocation(provincetmp, citytmp, streettmp), eventtmp));
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void initView() {
        tvSignNormal = (TextView) findViewById(R.id.tv_sign_normal);
        tvSignPress = (TextView) findViewById(R.id.tv_sign_press);
        tvRecordNormal = (TextView) findViewById(R.id.tv_record_normal);
        tvRecordPress = (TextView) findViewById(R.id.tv_record_press);
        tvMeNormal = (TextView) findViewById(R.id.tv_me_normal);
        tvMePress = (TextView) findViewById(R.id.tv_me_press);

        tvSignTextNormal = (TextView) findViewById(R.id.tv_sign_text_normal);
        tvSignTextPress = (TextView) findViewById(R.id.tv_sign_text_press);
        tvRecordTextNormal = (TextView) findViewById(R.id.tv_record_text_normal);
        tvRecordTextPress = (TextView) findViewById(R.id.tv_record_text_press);
        tvMeTextNormal = (TextView) findViewById(R.id.tv_me_text_normal);
        tvMeTextPress = (TextView) findViewById(R.id.tv_me_text_press);

        findViewById(R.id.ll_sign).setOnClickListener(this);
        findViewById(R.id.ll_record).setOnClickListener(this);
        findViewById(R.id.ll_me).setOnClickListener(this);

        // Starts from all tabs in the normal state, then lights the sign tab because page 0 is
        // shown first.
        setTransparency();
        //默认第一个切换至签到
        tvSignPress.getBackground().setAlpha(255);
        tvSignTextPress.setTextColor(Color.argb(255, 69, 192, 26));

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The sign and record pages receive this activity, so they can reach its public history
        // list and its ViewPager.
        SignFragment sign = new SignFragment(this);
        RecordFragment record = new RecordFragment(this);
        MeFragment me = new MeFragment();

        fragmentList.add(sign);
        fragmentList.add(record);
        fragmentList.add(me);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList, this));
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs never
        // destroys and rebuilds a fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //当viewpager切换页面时，对应的按钮也要跟随变化
                int diaphaneity_one = (int) (255 * positionOffset);
                int diaphaneity_two = (int) (255 * (1 - positionOffset));
                // Only pages 0 and 1 have a page to their right, so case 2 and any other value
                // change nothing. Each case touches just the two tabs being crossed and leaves the
                // third as it was.
                switch (position) {
                    case 0:
                        //图片变化
                        tvSignNormal.getBackground().setAlpha(diaphaneity_one);
                        tvSignPress.getBackground().setAlpha(diaphaneity_two);
                        tvRecordNormal.getBackground().setAlpha(diaphaneity_two);
                        tvRecordPress.getBackground().setAlpha(diaphaneity_one);
                        //文字变化
                        tvSignTextNormal.setTextColor(Color.argb(diaphaneity_one, 153, 153, 153));
                        tvSignTextPress.setTextColor(Color.argb(diaphaneity_two, 69, 192, 26));
                        tvRecordTextNormal.setTextColor(Color.argb(diaphaneity_two, 153, 153, 153));
                        tvRecordTextPress.setTextColor(Color.argb(diaphaneity_one, 69, 192, 26));
                        break;
                    case 1:
                        //图片变化
                        tvRecordNormal.getBackground().setAlpha(diaphaneity_one);
                        tvRecordPress.getBackground().setAlpha(diaphaneity_two);
                        tvMeNormal.getBackground().setAlpha(diaphaneity_two);
                        tvMePress.getBackground().setAlpha(diaphaneity_one);
                        //文字变换
                        tvRecordTextNormal.setTextColor(Color.argb(diaphaneity_one, 153, 153, 153));
                        tvRecordTextPress.setTextColor(Color.argb(diaphaneity_two, 69, 192, 26));
                        tvMeTextNormal.setTextColor(Color.argb(diaphaneity_two, 153, 153, 153));
                        tvMeTextPress.setTextColor(Color.argb(diaphaneity_one, 69, 192, 26));
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Every valid index is stored the same way, and any value outside 0 to 2 is
                // ignored.
                switch (position) {
                    case 0:
                        MainActivity.this.position = position;
                        break;
                    case 1:
                        MainActivity.this.position = position;
                        break;
                    case 2:
                        MainActivity.this.position = position;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * 设置控制 图标和文字 透明度的变量
     */
    private void setTransparency() {
        // Normal views fully opaque, pressed views almost transparent (alpha 1 of 255), and
        // pressed text fully transparent. The result is every tab unselected.
        tvSignNormal.getBackground().setAlpha(255);
        tvRecordNormal.getBackground().setAlpha(255);
        tvMeNormal.getBackground().setAlpha(255);

        tvSignPress.getBackground().setAlpha(1);
        tvRecordPress.getBackground().setAlpha(1);
        tvMePress.getBackground().setAlpha(1);

        // Grey (153,153,153) marks unselected text and green (69,192,26) marks the selected tab
        // throughout this class.
        tvSignTextNormal.setTextColor(Color.argb(255, 153, 153, 153));
        tvRecordTextNormal.setTextColor(Color.argb(255, 153, 153, 153));
        tvMeTextNormal.setTextColor(Color.argb(255, 153, 153, 153));
        tvSignTextPress.setTextColor(Color.argb(0, 69, 192, 26));
        tvRecordTextPress.setTextColor(Color.argb(0, 69, 192, 26));
        tvMeTextPress.setTextColor(Color.argb(0, 69, 192, 26));
    }

    @Override
    public void onClick(View view) {
        // Clearing all tabs first means only the clicked tab ends up lit, whichever tab was lit
        // before.
        setTransparency();
        tvRecordNormal.getBackground().setAlpha(255);
        // An id other than the three tab layouts leaves every tab unselected and the page
        // unchanged.
        switch (view.getId()) {
            //tab的点击事件，设置viewPager的当前项来模拟tab的切换，进而切换fragment。
            //传入false，不使用平滑滚动
            case R.id.ll_sign:
                viewPager.setCurrentItem(0, false);
                tvSignPress.getBackground().setAlpha(255);
                tvSignTextPress.setTextColor(Color.argb(255, 69, 192, 26));
                break;
            case R.id.ll_record:
                viewPager.setCurrentItem(1, false);
                tvRecordPress.getBackground().setAlpha(255);
                tvRecordTextPress.setTextColor(Color.argb(255, 69, 192, 26));
                break;
            case R.id.ll_me:
                viewPager.setCurrentItem(2, false);
                tvMePress.getBackground().setAlpha(255);
                tvMeTextPress.setTextColor(Color.argb(255, 69, 192, 26));
                break;
            default:
                break;
        }
    }

    /**
     * Lets code holding this activity, such as the fragments built with it, read or change the
     * current page.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * 将存放在容器中的历史签到数据写入文件保存
     * @param path 文件保存路径
     * @param signinfo 签到信息列表
     * @return 总是返回true
     */
    public boolean writeSigninfotoFile(String path, ArrayList<SignInfo> signinfo) {
        //文件存在则先把旧文件删除。
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        //将签到历史写入文件
        try {
            // The false flag truncates any existing file, so the file ends up holding exactly the
            // given list. An empty list leaves an empty file.
            FileWriter fw = new FileWriter(file, false);
            BufferedWriter bw = new BufferedWriter(fw);
            // Field order must stay latitude, longitude, date, province, city, street, event,
            // because the reader picks fields by position 0 to 6.
            for (SignInfo signinfobuffer:signinfo) {
                StringBuilder sb = new StringBuilder();
                sb.append("latitude=");
                // Doubles are appended through their standard string form, which
                // Double.parseDouble reads back to the same value, so coordinates survive a save
                // and load unchanged.
                sb.append(signinfobuffer.latlng.latitude);
                sb.append(";");
                sb.append("longitude=");
                sb.append(signinfobuffer.latlng.longitude);
                sb.append(";");
                sb.append("date=");
                sb.append(signinfobuffer.date);
                sb.append(";");
                sb.append("province=");
                sb.append(signinfobuffer.location.province);
                sb.append(";");
                sb.append("city=");
                sb.append(signinfobuffer.location.city);
                sb.append(";");
                sb.append("street=");
                sb.append(signinfobuffer.location.street);
                sb.append(";");
                sb.append("event=");
                sb.append(signinfobuffer.event);
                // One record per line, matching the reader's readLine loop.
                sb.append("\n");
                bw.append(sb);
            }
            // Closing the BufferedWriter flushes its buffered text to the file. Without the close,
            // the last records could be lost.
            bw.close();
            fw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
}
