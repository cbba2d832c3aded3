/*
 * Supplies a RecyclerView with nine tiles, each an icon and a label taken by position from two
 * parallel static arrays. The holder caches the tile's two views, so binding only sets the image
 * and the text.
 */
package com.belnodex.smartnet.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnodex.smartnet.R;

/**
 * The dashboard's nine tiles, in the order of DashBoardFragment's switch.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.TileHolder> {

    /**
     * NAMES and ICONS are read at the same index, and getItemCount uses NAMES.length. Both arrays
     * must therefore keep the same length and order, or binding a name with no icon throws
     * ArrayIndexOutOfBoundsException. Position 0 is Prepaid and 8 is Wallet History.
     */
    private static final String[] NAMES = {"Prepaid", "DTH", "Postpaid", "Check Balance", "Money Transfer", "Utility",
            "Check Status", "Recharge History", "Wallet History"};
    private static final int[] ICONS = {R.drawable.ic_prepaid, R.drawable.ic_dth, R.drawable.ic_postpaid, R.drawable.ic_balance,
            R.drawable.ic_transfer, R.drawable.ic_utility, R.drawable.ic_status, R.drawable.ic_recharge_history,
            R.drawable.ic_wallet_history};

    private final Activity activity;

    public DashboardAdapter(Context context, Activity activity) {
        this.activity = activity;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. Parent is passed so
        // that the item layout's params apply.
        return new TileHolder(activity.getLayoutInflater().inflate(R.layout.dashboard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        holder.icon.setImageResource(ICONS[position]);
        holder.name.setText(NAMES[position]);
    }

    @Override
    public int getItemCount() {
        return NAMES.length;
    }

    /**
     * Looks up the icon and label once per inflated view, so rebinding a recycled tile skips
     * findViewById.
     */
    static class TileHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView name;

        TileHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.imageViewTile);
            name = (TextView) view.findViewById(R.id.txtTile);
        }
    }
}
