/*
 * Shows the wallet transfers stored for the current connection mode inside MainActivity's frame.
 * It reuses the recharge history layout with its search controls hidden, or shows "No Record
 * found" when there are no transfers.
 */
package com.belnodex.smartnet.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.smartnet.MainActivity;
import com.belnodex.smartnet.R;
import com.belnodex.smartnet.adapters.RechargeHistoryAdapter;
import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.helper.PrefUtils;
import com.belnodex.smartnet.model.TransactionHistoryData;

import java.util.List;

/**
 * The stored wallet transfers of the current mode (online or SMS), newest first.
 */
public class WalletHistory extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.transaction_history, frameLayout);
        findViewById(R.id.edittextSearchByNumber).setVisibility(View.GONE);
        findViewById(R.id.imageViewSearch).setVisibility(View.GONE);

        // Any connectionType other than exactly "SMS", including an unset one, reads the rows
        // stored under GPRS.
        String channel = PrefUtils.getFromPrefs(this, "connectionType", "").equals("SMS") ? "SMS" : "GPRS";
        // Wallet rows carry an empty type, so the adapter hides the Retry button on each of them.
        List<TransactionHistoryData> transfers = new DBHelper(this).getWalletHistory(channel);
        if (transfers.size() > 0) {
            ((ListView) findViewById(R.id.activity_main_listview)).setAdapter(new RechargeHistoryAdapter(getApplicationContext(), transfers, this));
        } else {
            TextView emptyView = (TextView) findViewById(R.id.empty_view);
            emptyView.setText("No Record found");
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
