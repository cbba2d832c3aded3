/*
 * Adapts a list of history rows to a ListView, where each row becomes one multi-line text plus a
 * Retry button. The button appears for rows with an operator type. A tap restarts
 * DashBoardFragment with the row's operator, code, number and amount as extras marked
 * RetryRecharge. UpdateRefresh swaps the list and redraws.
 */
package com.belnodex.smartnet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnodex.smartnet.R;
import com.belnodex.smartnet.activities.DashBoardFragment;
import com.belnodex.smartnet.model.TransactionHistoryData;

import java.util.List;

/**
 * The rows of the history screens. A stored recharge (one with an operator type) can be retried:
 * the dashboard reopens its recharge dialog filled in.
 */
public class RechargeHistoryAdapter extends BaseAdapter {

    private List<TransactionHistoryData> rows;
    private final Activity activity;

    public RechargeHistoryAdapter(Context context, List<TransactionHistoryData> rows, Activity activity) {
        this.rows = rows;
        this.activity = activity;
    }

    /**
     * Replaces the list reference outright. The argument must not be null, since getCount reads
     * its size.
     */
    public void UpdateRefresh(List<TransactionHistoryData> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public TransactionHistoryData getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may arrive here, so each call resets every field below, including the
        // button's visibility and listener.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.history_item, parent, false);
        final TransactionHistoryData row = rows.get(position);
        // Empty operator and balance parts are dropped, since TextUtils.isEmpty treats null as
        // empty. Example: number 9000, amount 100, status Success, no operator and a null balance
        // give the date and time, then "9000", then "Rs 100  Success".
        String text = row.getDate() + " " + row.getTime() + "\n" + row.getNumber()
                + (TextUtils.isEmpty(row.getOperator()) ? "" : "  " + row.getOperator())
                + "\nRs " + row.getAmount() + "  " + row.getStatus()
                + (TextUtils.isEmpty(row.getCurrentBal()) ? "" : "\nBalance: " + row.getCurrentBal());
        ((TextView) view.findViewById(R.id.txtHistory)).setText(text);

        View retry = view.findViewById(R.id.btnRetry);
        // Wallet history rows have an empty type, so they get no button.
        retry.setVisibility(TextUtils.isEmpty(row.getType()) ? View.GONE : View.VISIBLE);
        // row is this call's final local, so the listener set here retries the row now at this
        // position, even after the view is recycled.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DashBoardFragment.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                // DashBoardFragment in the task, so that instance receives this intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ReportPage", "RetryRecharge");
                intent.putExtra("OPERATOR_OPTYPE", row.getType());
                intent.putExtra("OPID", row.getOpcode());
                intent.putExtra("OPERATOR", row.getOperator());
                intent.putExtra("NUMBER", row.getNumber());
                intent.putExtra("AMOUNT", row.getAmount());
                activity.startActivity(intent);
            }
        });
        return view;
    }
}
