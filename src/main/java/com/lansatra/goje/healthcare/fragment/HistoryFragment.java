package com.lansatra.goje.healthcare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.adapter.SimpleHistoryAdapter;
import com.lansatra.goje.healthcare.cloud.ICloud;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.view.pullrefresh.PullRefreshLayout;

import java.util.List;

/**
 * One page of HistoricalDataActivity: the user's records from the database newest first
 * (fragment_no_history when there are none); pull-to-refresh asks the app's cloud service for
 * records newer than the newest held, the load-more footer for records older than the oldest.
 * The request is the record kind's message (hc_dataE, hc_dataB, hc_dataS) with extra "newer" or
 * "older" and the bound in "timestamp" (epoch ms); what arrives is saved and added to the list.
 */
public abstract class HistoryFragment<T extends ACObject> extends Fragment {

    /**
     * Also passed back through getFlag and stopOperation to tell which indicator to stop.
     */
    public static final int FLAG_REFRESH = 0;
    public static final int FLAG_LOAD_MORE = 1;

    private final int layoutId, listId;
    private final String msgName;
    protected DataBaseManager mDb;
    protected long userId;
    protected SimpleHistoryAdapter<T> adapter;
    private PullRefreshLayout refresh;
    private View loadProgress;
    private TextView loadMore;

    HistoryFragment(int layoutId, int listId, String msgName) {
        this.layoutId = layoutId;
        this.listId = listId;
        this.msgName = msgName;
    }

    /** A new adapter with the rows' button listeners registered. */
    abstract SimpleHistoryAdapter<T> newAdapter();

    abstract List<T> query();

    /** The newest (refresh) or oldest (load more) time held, in ms; 0 without records. */
    abstract long bound(HistoricalDataActivity history, int flag);

    /** Saves a record from the cloud as the screens save theirs; returns it for the list. */
    abstract T save(ACObject record);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        mDb = DataBaseManager.getInstance(getActivity());
        // Read once per view; the whole page, and every request it sends, is for this user.
        userId = history().getCurrentUserId();
        adapter = newAdapter();
        // Rows are added in query order, newest first.
        for (T record : query()) {
            adapter.setData(record);
        }
        ListView list = (ListView) view.findViewById(listId);
        View foot = inflater.inflate(R.layout.foot_load_more, list, false);
        loadProgress = foot.findViewById(R.id.load_progress);
        loadMore = (TextView) foot.findViewById(R.id.load_more);
        foot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProgress.setVisibility(View.VISIBLE);
                loadMore.setText(R.string.loading);
                // The footer shows progress until stopOperation(FLAG_LOAD_MORE) restores the
                // "more" text.
                history().execute(new Request(FLAG_LOAD_MORE));
            }
        });
        // Not selectable, so the list does not treat it as a row; its own click listener still
        // fires.
        list.addFooterView(foot, null, false);
        list.setAdapter(adapter);
        // The empty view is shown while the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.no_history));
        refresh = (PullRefreshLayout) view.findViewById(R.id.pullrefresh);
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                history().execute(new Request(FLAG_REFRESH));
            }
        });
        return view;
    }

    HistoricalDataActivity history() {
        return (HistoricalDataActivity) getActivity();
    }

    private class Request implements ICloud {
        private final int flag;

        Request(int flag) {
            this.flag = flag;
        }

        @Override
        public ACMsg requestionAC() {
            ACMsg req = new ACMsg();
            req.setName(msgName);
            req.put("extra", flag == FLAG_REFRESH ? "newer" : "older");
            req.put("account_id", userId);
            // The bound is taken when the request is built, so it reflects records saved by
            // earlier responses.
            req.put("timestamp", bound(history(), flag));
            return req;
        }

        @Override
        public int getFlag() {
            return flag;
        }

        @Override
        public void stopOperation(int flag) {
            // This parameter, not the field, chooses what to stop, so the caller can stop either
            // indicator.
            if (flag == FLAG_REFRESH) {
                refresh.setRefreshing(false);
            } else {
                loadProgress.setVisibility(View.GONE);
                loadMore.setText(R.string.more);
            }
        }

        @Override
        public void respondData(List<ACObject> objects) {
            // Each record is saved before it is shown. An empty response changes nothing but still
            // stops the indicator.
            for (ACObject record : objects) {
                adapter.setData(save(record));
            }
            stopOperation(flag);
        }
    }
}
