/*
 * Shows the user's sign-in history as a list of cards and keeps it in step with a server and a
 * local file. Records live in a list shared with MainActivity. readHistorySign turns that list
 * into cards, and each card's popup menu deletes its record from the list, the file and, when a
 * user is logged in, the server. A pull to refresh or load starts a worker thread running run(),
 * which fetches records, merges new ones by date, saves them and posts a message. The Handler
 * built in the constructor then rebuilds the cards on its own thread.
 */
package com.selvora.xingji.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.selvora.xingji.R;
import com.selvora.xingji.RefreshLayout;
import com.selvora.xingji.SignInfo;
import com.selvora.xingji.SignLocation;
import com.selvora.xingji.activity.MainActivity;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordFragment extends Fragment implements Runnable {
    /**
     * Same list object as MainActivity.arraylistHistorySign, so adding or removing here changes
     * the activity's copy too.
     */
    public ArrayList<SignInfo> arraylistHistorySign = null;
    private RefreshLayout swipeRefreshLayout;    //下拉刷新
    /**
     * Number of records held before a fetch starts; run() sends it to the server as "firstnum".
     */
    private int firstnum = 0;
    private int lastcount = 0;
    public CardListView listView;//显示的ListView
    public View view;
    public CardArrayAdapter mCardArrayAdapter;//使用现成的adapter
    /**
     * Date of the record being deleted; the delete worker thread reads it when it builds its
     * request.
     */
    private String removedate;
    public Handler mHandler;
    private final String LOG_D = "xingji-MeFragment";
    private Context mContext;//这个要在activity里，fragment里无法获取
    /**
     * Cards are built in the same order as arraylistHistorySign, so index i in both lists is the
     * same record; the delete code depends on this.
     */
    private ArrayList<Card> cards = new ArrayList<Card>();

    /**
     * The context is cast to MainActivity, so any other Context type throws ClassCastException
     * here.
     */
    public RecordFragment(Context context) {
        mContext = context;
        arraylistHistorySign = ((MainActivity) context).arraylistHistorySign;//获得历史签到记录
        // This handler is built on the thread that runs the constructor. Worker threads post 0x01
        // (fetch done), 0x02 (server delete confirmed) and 0x03 (server error) here, so the adapter,
        // view and Toast calls run on that thread, not the worker.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply that comes after the fragment has left its activity has no screen to update.
                if (getActivity() == null)
                    return;
                // Codes: 0x01 comes from run() after a fetch, 0x02 from the delete thread on a
                // "success" reply, 0x03 from either thread on a non-200 HTTP status.
                switch (msg.what) {
                    case 0x01:
                        // Rebuilds every card from the merged list, then ends the load-more
                        // indicator.
                        readHistorySign(firstnum);
                        mCardArrayAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setLoading(false);
                        break;
                    case 0x02:
                        // The ViewPager adapter is notified as well, so other pages built from the
                        // same list redraw.
                        mCardArrayAdapter.notifyDataSetChanged();
                        ((MainActivity)mContext).getViewPager().getAdapter().notifyDataSetChanged();
                        Toast.makeText(getActivity(), "签到删除成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 0x03:
                        Toast.makeText(getActivity(), "服务器有一点不对劲……", Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_D, "createview");
        view = inflater.inflate(R.layout.fragment_record, container, false);
        swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        //设置下拉刷新监听器
        swipeRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {

                // Both listeners record the current count before starting a fetch; with no
                // logged-in user nothing starts.
                firstnum = arraylistHistorySign.size();
                if (MeFragment.username != null) {
                    Thread thread = new Thread(RecordFragment.this);
                    thread.start();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(LOG_D, "setOnRefreshListener");
                //设置一个耗时事务
                if (MeFragment.username != null) {
                    firstnum = arraylistHistorySign.size();
                    Thread thread = new Thread(RecordFragment.this);
                    thread.start();
                }
            }
        });
        return view;
    }

    /**
     * The firstnum argument is not read here; the whole list is rebuilt each time. It must run
     * after onCreateView, since it looks up listView and the refresh layout from view.
     */
    public void readHistorySign(int firstnum) {
        // Removes index 0 once per card, which empties the list. For example, 3 cards means 3
        // removals and 3 printed counts.
        if (!cards.isEmpty()) {
            int c = cards.size();
            for (int i = 0; i < c; i++) {
                cards.remove(0);
                System.out.println(String.valueOf(i));
            }
        }

        //添加信息
        for (SignInfo signinfo : arraylistHistorySign) {
            // One card per record, titled with the event. The header shows province, city and
            // street joined with no separator.
            Card card = new Card(getContext());
            CardHeader header = new CardHeader(getContext());
            header.setTitle(signinfo.location.province + signinfo.location.city + signinfo.location.street);
            // The date is the card id; deletion finds its record by matching this date.
            card.setId(signinfo.date);
            header.setPopupMenu(R.menu.record_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
                @Override
                public void onMenuItemClick(BaseCard card, MenuItem item) {
                    // Any item chosen from record_menu leads to the delete below, since the item
                    // is not checked.
                    removedate = card.getId();
                    int num = arraylistHistorySign.size();
                    for (int i = 0; i < num; i++) {//删除这个日期的签到记录
                        Log.d(LOG_D, String.valueOf(arraylistHistorySign.size()));
                        // Only the first record with this date is removed. The same index is
                        // removed from cards, which relies on both lists being aligned.
                        if (arraylistHistorySign.get(i).date.equals(removedate)) {
                            arraylistHistorySign.remove(i);
                            cards.remove(i);
                            // The list on screen drops the card now, logged in or not.
                            mCardArrayAdapter.notifyDataSetChanged();
                            ((MainActivity)mContext).writeSigninfotoFile(getActivity().getFilesDir().getAbsolutePath() + File.separator + "xingji/.historySign", arraylistHistorySign);
                            // The local file is written before the server call, so the local
                            // delete holds even if the request fails.
                            if (MeFragment.username != null) {//如果登录，服务器也删除这个日期对应的签到记录
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
                                        headerList.add(new BasicNameValuePair("Content-Type", "text/html; charset=utf-8"));
                                        String targetUrl = MainActivity.URL;

                                        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                                        // type 4 sends the username and the deleted date to the
                                        // server.
                                        paramList.add(new BasicNameValuePair("type", "4"));
                                        paramList.add(new BasicNameValuePair("username", MeFragment.username));
                                        paramList.add(new BasicNameValuePair("date", removedate));
                                        int paraNum = paramList.size();
                                        for (int i = 0; i < paraNum; i++) {
                                            NameValuePair nowPair = paramList.get(i);
                                            String value = nowPair.getValue();
                                            try {
                                                value = URLEncoder.encode(value, "UTF-8");
                                            } catch (Exception e) {
                                            }
                                            // The first pair gets "?" and the rest "&", giving
                                            // URL?type=4&username=...&date=.... A value that fails
                                            // to encode is kept unencoded.
                                            if (i == 0) {
                                                targetUrl = targetUrl + "?" + nowPair.getName() + "=" + value;
                                            } else {
                                                targetUrl = targetUrl + "&" + nowPair.getName() + "=" + value;
                                            }
                                        }
                                        HttpGet httpRequest = new HttpGet(targetUrl);
                                        try {
                                            for (int index = 0; index < headerList.size(); index++) {
                                                httpRequest.addHeader(headerList.get(index).getName(), headerList.get(index).getValue());
                                            }
                                            //创建一个httpClient对象
                                            HttpClient httpClient = new DefaultHttpClient();
                                            HttpResponse httpResponse = httpClient.execute(httpRequest);
                                            // Only HTTP 200 is parsed. A body that is not JSON or
                                            // has no "status" leaves tips null, so no message is
                                            // sent.
                                            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                                String strResult = EntityUtils.toString(httpResponse.getEntity());
                                                JSONObject jsonObject = null;
                                                String tips = null;
                                                try {
                                                    jsonObject = new JSONObject(strResult);
                                                    tips = jsonObject.getString("status");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Only a "success" status sends 0x02; any other
                                                // status is logged and nothing is shown.
                                                if ("success".equals(tips)) {
                                                    Log.d(LOG_D, "okokok");
                                                    Message msg = new Message();//通知handler提醒用户删除签到记录成功
                                                    msg.what = 0x02;
                                                    mHandler.sendMessage(msg);
                                                }
                                                Log.d(LOG_D, strResult);
                                            } else {
                                                // Any non-200 status shows the server error Toast
                                                // through the handler.
                                                mHandler.sendEmptyMessage(0x03);
                                                Log.d(LOG_D, String.valueOf(httpResponse.getStatusLine().getStatusCode()));
                                            }
                                        } catch (IOException e) {
                                            // A network failure is only printed, so the user sees
                                            // no message for it.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                            // Leaves the loop after the first match; the count in num was taken
                            // before the removal.
                            break;
                        }
                    }
                }
            });

            card.setTitle(signinfo.event);

            //Add Header to card
            card.addCardHeader(header);

            cards.add(card);
        }
        // 通知下拉刷新的加载完毕
        swipeRefreshLayout.setRefreshing(false);
        // A new adapter is created on each rebuild and set on listView, so the list on screen shows
        // the rebuilt cards. Both stay null until this method has run once.
        mCardArrayAdapter = new CardArrayAdapter(getContext(), cards);
        // Also ends the pull-down spinner.
        mCardArrayAdapter.notifyDataSetChanged();
        // The list view is looked up on each rebuild and given the new adapter.
        listView = (CardListView) view.findViewById(R.id.carddemo_list_gplaycard);
        listView.setAdapter(mCardArrayAdapter);
    }

    /**
     * True when the last visible row is the adapter's last item; for example, with 5 items it
     * needs position 4 visible.
     */
    private boolean isBottom() {
        if (listView != null && listView.getAdapter() != null &&
                listView.getLastVisiblePosition() == (listView.getAdapter().getCount() - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the fetch thread from run(). It parses the reply's "signinfo" array and appends each
     * record whose date is not already in the shared list.
     */
    private void getSignInfo(String tips) {
        try {
            JSONObject jsonObject = new JSONObject(tips);
            JSONArray resultJsonArray = jsonObject.getJSONArray("signinfo");
            // Every entry of the "signinfo" array is a record, the first one included.
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject resultJsonObject = resultJsonArray.getJSONObject(i);
                // Duplicate check by date only. If the list holds A and B and the server sends B
                // and C, only C is appended, giving A, B, C.
                Boolean isexist = false;
                for (SignInfo signinfobuffer : arraylistHistorySign) {
                    if (signinfobuffer.date.equals(resultJsonObject.getString("date"))) {
                        isexist = true;
                    }
                }
                if (!isexist) {
                    // Latitude and longitude come as strings and are parsed to doubles for the
                    // LatLng.
                    arraylistHistorySign.add(new SignInfo(new LatLng(Double.parseDouble(resultJsonObject.getString("latitude")),
                            Double.parseDouble(resultJsonObject.getString("longitude"))),
                            resultJsonObject.getString("date"),
                            new SignLocation(
                                    resultJsonObject.getString("province"),
                                    resultJsonObject.getString("city"),
                                    resultJsonObject.getString("street")),
                            resultJsonObject.getString("event"))
                    );

                }
            }
        } catch (
                JSONException e
                )

        {
            // A JSONException stops the merge; records added before it stay. The list is saved to
            // the file in either case.
            e.printStackTrace();
        }

        ((MainActivity)mContext).writeSigninfotoFile(mContext.getFilesDir().getAbsolutePath() + File.separator + "xingji/.historySign", arraylistHistorySign);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds cards from the records MainActivity already holds before any fetch, and attaches
        // the adapter.
        readHistorySign(firstnum);
        if (listView != null) {
            listView.setAdapter(mCardArrayAdapter);
        }

    }

    @Override
    public void run() {
        ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
        headerList.add(new BasicNameValuePair("Content-Type", "text/html; charset=utf-8"));
        String targetUrl = MainActivity.URL;

        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("type", "3"));
        paramList.add(new BasicNameValuePair("username", MeFragment.username));
        // The count taken when the refresh began. For example, with 12 records held it sends
        // firstnum=12.
        paramList.add(new BasicNameValuePair("firstnum", String.valueOf(firstnum)));
        //构建完整的目标Url
        int paraNum = paramList.size();
        for (int i = 0; i < paraNum; i++) {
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
        HttpGet httpRequest = new HttpGet(targetUrl);

        try {
            for (int index = 0; index < headerList.size(); index++) {
                httpRequest.addHeader(headerList.get(index).getName(), headerList.get(index).getValue());
            }
            //创建一个httpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                // Merges and saves the records here on the worker; the card rebuild waits for the
                // 0x01 message on the handler's thread.
                getSignInfo(strResult);
                Message msg = new Message();
                msg.what = 0x01;
                mHandler.sendMessage(msg);
                Log.d(LOG_D, strResult);
            } else {
                // Non-200 replies skip the merge and only show the error Toast.
                mHandler.sendEmptyMessage(0x03);
                Log.d(LOG_D, String.valueOf(httpResponse.getStatusLine().getStatusCode()));
            }
        } catch (IOException e) {
            // An IOException posts no message, so the 0x01 handling that clears the loading state
            // does not run.
            e.printStackTrace();
        }
    }
}
