/*
 * Shows the sign records for one date and opens a map for a tapped record. loadRecords asks
 * AgentSignInterface for the records, and the reply comes to resultHandler as a serializable
 * HttpResult stored under "result". The handler turns datas.list into records, then
 * FilterRecordsTask copies them, filters the copy in the background by member and keyword, and
 * puts the matches into shownRecords and the adapter. setKeyword and setStatusFilter filter again
 * only when their value changes, ignoring letter case.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.model2.SignRecord;
import app.net.AgentSignInterface;
import app.net.result.HttpResult;
import app.broadcast.StorePrefs;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.SignRecordAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignRecordFragment extends Fragment {

    private View rootView;
    private ListView listView;
    private LinearLayout loadingLayout;
    private LinearLayout noDataLayout;
    private SignRecordAdapter adapter;
    /**
     * Every record from the last successful reply, unfiltered; the filter task always starts from
     * a copy of this list.
     */
    private List<SignRecord> records = new ArrayList<>();
    /**
     * The filtered records the adapter shows; tap positions index into this list.
     */
    private List<SignRecord> shownRecords = new ArrayList<>();

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            try {
                if (result.isSuccess()) {
                    JSONObject obj = result.getJson();
                    JSONObject datas = obj.getJSONObject("datas");
                    // When list is null, records keeps its old contents and no filter runs, but
                    // the loading view is still hidden below.
                    if (!datas.isNull("list")) {
                        records.clear();
                        JSONArray list = datas.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            SignRecord rec = new SignRecord(list.getJSONObject(i));
                            records.add(rec);
                        }
                        // The no-data view reflects the unfiltered count, so a filter that matches
                        // nothing leaves the list empty without showing it.
                        if (records.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        new FilterRecordsTask().execute(0);
                    }
                } else {
                    // A failed reply empties the shown list but leaves records as it was, so a
                    // later filter change shows the earlier records again.
                    shownRecords = new ArrayList<>();
                    adapter.setItems(shownRecords);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs after the try block, so the loading view is hidden on success, on failure
            // and after a JSON error.
            loadingLayout.setVisibility(View.GONE);
        }
    };

    private String date;
    private String statusFilter = "0";
    private String keyword = "";

    private void loadRecords() {
        loadingLayout.setVisibility(View.VISIBLE);
        // The last two query arguments are fixed at "0"; date comes from the fragment arguments,
        // if any were set.
        AgentSignInterface itf = new AgentSignInterface(getActivity(), resultHandler, 0);
        itf.queryAgentSign(date, "0", "0");
        listView.setAdapter(adapter);
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Ignores positions beyond the end of the shown records.
                if (shownRecords.size() <= arg2) {
                    return;
                }
                Intent it;
                // A map type of "2", in any letter case, opens the Google map view; any other
                // value opens the Baidu one. The coordinates are passed as strings.
                if (StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
                    it = new Intent(getContext(), GoogleMapViewActivity.class);
                } else {
                    it = new Intent(getContext(), BaiDuMapViewActivity.class);
                }
                it.putExtra("latitude", String.valueOf(shownRecords.get(arg2).latitude));
                it.putExtra("longitude", String.valueOf(shownRecords.get(arg2).longitude));
                it.putExtra("address", shownRecords.get(arg2).address);
                startActivity(it);
            }
        });
    }

    private void initViews() {
        adapter = new SignRecordAdapter(getActivity());
        listView = (ListView) rootView.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);
    }

    /**
     * The date goes into the arguments Bundle, and onCreateView reads it back when it first builds
     * the view.
     */
    public static SignRecordFragment newInstance(String date) {
        Bundle args = new Bundle();
        SignRecordFragment fragment = new SignRecordFragment();
        args.putString("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sign_record, null);
            if (getArguments() != null) {
                date = getArguments().getString("date");
            }
            initViews();
            loadRecords();
            setupItemClick();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // androidx already takes the view out of its container before onDestroyView.
            if (parent != null) parent.removeView(rootView);
        }
    }

    public class FilterRecordsTask extends AsyncTask<Integer, Integer, List<SignRecord>> {
        /**
         * The background loop reads only this copy, made in onPreExecute on the main thread, so
         * resultHandler may clear and refill records while filtering is under way.
         */
        private List<SignRecord> snapshot = new ArrayList<>();

        @Override
        protected List<SignRecord> doInBackground(Integer... arg0) {
            List<SignRecord> data = new ArrayList<>();
            for (int i = 0; i < snapshot.size(); i++) {
                SignRecord record = snapshot.get(i);
                // A statusFilter of "0" keeps every member; any other value must match memberId as
                // text, so "12" keeps only records with memberId 12.
                if (statusFilter.equalsIgnoreCase("0") || statusFilter.equalsIgnoreCase(String.valueOf(record.memberId))) {
                    // The keyword is searched, with letter case counted, in address, childName,
                    // memberName and remark joined by spaces; an empty keyword keeps every record.
                    String filterString = record.address + " " + record.childName + " " + record.memberName + " " + record.remark;
                    if (TextUtils.isEmpty(keyword) || filterString.contains(keyword)) {
                        data.add(record);
                    }
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<SignRecord> result) {
            super.onPostExecute(result);
            // Replaces the shown list, so the item click handler uses the same records the adapter
            // now shows.
            shownRecords = result;
            if (adapter != null) {
                adapter.setItems(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            snapshot = new ArrayList<>(records);
        }
    }

    public void setKeyword(String newKeyword) {
        // A change only in letter case counts as no change, so no new filtering runs; a null
        // keyword is stored and then counts as empty, so it matches every record.
        if (!keyword.equalsIgnoreCase(newKeyword)) {
            keyword = newKeyword;
            new FilterRecordsTask().execute(0);
        }
    }

    public void setStatusFilter(String status) {
        if (!status.equalsIgnoreCase(statusFilter)) {
            statusFilter = status;
            new FilterRecordsTask().execute(0);
        }
    }
}
