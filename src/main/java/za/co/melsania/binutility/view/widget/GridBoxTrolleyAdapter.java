/*
 * Feeds a grid with one card per box, each card showing the warehouse and box number, a quantity
 * badge and a box picture. getView reuses the recycled card when one is given and otherwise
 * inflates page_card. It then looks up the three child views and posts a main-looper task that
 * fills them from the item at that position. getCount and getItem read directly from the list
 * given to the constructor, so that list stays the caller's and its changes show on the next
 * redraw.
 */
package za.co.melsania.binutility.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.control.Utils;

import java.util.List;

import za.co.melsania.binutility.R;
import za.co.melsania.binutility.model.STKGRVDBOX;

public class GridBoxTrolleyAdapter extends BaseAdapter {

    private final List<STKGRVDBOX> feedItemList;
    private final Context mContext;

    public GridBoxTrolleyAdapter(Context context, List<STKGRVDBOX> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public STKGRVDBOX getItem(int position) {
        return feedItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View grid = null;
        try {
            final TextView displayName;
            final TextView displayBadge;
            final ImageView imageView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                grid = inflater.inflate(R.layout.page_card, null);
            } else {
                grid = view;
            }
            displayName = grid.findViewById(R.id.title);
            displayBadge = grid.findViewById(R.id.badge);
            imageView = grid.findViewById(R.id.thumbnail);

            final STKGRVDBOX Item = getItem(position);

            // The views are filled after getView has returned. A BINQTY above zero gives a green
            // badge and a full box, while zero or below gives red and empty; for example, 0 shows
            // the red badge and the empty picture.
            new Handler(Looper.getMainLooper()).post(() -> {
                displayBadge.setText(Utils.fromHtml(Utils.formatWeight(Item.BINQTY)));
                if (Item.BINQTY > 0) {
                    displayBadge.setBackground(mContext.getDrawable(R.drawable.item_count_green));
                } else
                    displayBadge.setBackground(mContext.getDrawable(R.drawable.item_count_red));


                if (Item.BINQTY > 0) {
                    imageView.setImageDrawable(mContext.getDrawable(R.drawable.full_box));
                } else imageView.setImageDrawable(mContext.getDrawable(R.drawable.empty_box));

                // Only the box number sits inside bold tags, so fromHtml renders the warehouse, a
                // dash, then the box number in bold.
                displayName.setText(Utils.fromHtml(Item.WH + " - <b>" + Item.BOXNO + "</b>"));
            });

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        // If an exception is raised before grid is assigned, null is returned.
        return grid;
    }
}
