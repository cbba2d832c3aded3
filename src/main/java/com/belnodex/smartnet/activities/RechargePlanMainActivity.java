/*
 * Fetches the plan list for the operator and circle passed in the starting intent, shows it in a
 * list and returns the chosen plan's amount to the caller. The request runs asynchronously, and
 * its callbacks either fill the list or put a message in the empty view. The item click handler is
 * registered at once and finishes the activity with the result.
 */
package com.belnodex.smartnet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.smartnet.R;
import com.belnodex.smartnet.helper.ApiServiceGenerator_for_plan;
import com.belnodex.smartnet.helper.ServiceCallApi;
import com.belnodex.smartnet.pojo.plans.RechargePlans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the plans of an operator (extra "key") in a circle (extra "key_circle_name"); the plan
 * picked goes back with result code 200 and its amount in the extra "Amount".
 */
public class RechargePlanMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_plan);
        final TextView emptyView = (TextView) findViewById(R.id.empty_view);
        final ListView planListView = (ListView) findViewById(R.id.planListView);

        // The plan service's Retrofit posts callbacks to the main looper, so onResponse and
        // onFailure may touch the views directly.
        ApiServiceGenerator_for_plan.createService(ServiceCallApi.class)
                .getPlans(getIntent().getStringExtra("key"), getIntent().getStringExtra("key_circle_name"))
                .enqueue(new Callback<RechargePlans>() {
                    @Override
                    public void onResponse(Call<RechargePlans> call, Response<RechargePlans> response) {
                        RechargePlans plans = response.body();
                        // Retrofit gives a null body for a non-2xx reply. A failed reply, a
                        // missing plans field and an empty list all leave the empty view showing
                        // "No plans found".
                        if (plans == null || plans.getPlans() == null || plans.getPlans().isEmpty()) {
                            emptyView.setText("No plans found");
                            return;
                        }
                        emptyView.setVisibility(View.GONE);
                        // ArrayAdapter shows each Plan through its toString.
                        planListView.setAdapter(new ArrayAdapter<>(RechargePlanMainActivity.this, android.R.layout.simple_list_item_1, plans.getPlans()));
                    }

                    @Override
                    public void onFailure(Call<RechargePlans> call, Throwable t) {
                        // Network and parsing errors put their message in the empty view, which
                        // stays visible and leaves the list empty.
                        emptyView.setText(t.getMessage());
                    }
                });

        planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RechargePlans.Plan plan = (RechargePlans.Plan) parent.getItemAtPosition(position);
                // Result code 200 is not RESULT_OK, so the caller must test for 200. Leaving with
                // Back returns RESULT_CANCELED with no amount.
                setResult(200, new Intent().putExtra("Amount", plan.getAmount()));
                finish();
            }
        });
    }
}
