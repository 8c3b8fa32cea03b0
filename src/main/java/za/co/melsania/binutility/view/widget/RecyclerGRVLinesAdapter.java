/*
 * Shows STKGRVDBOX_ITEMS entries, one row each, with the box number on top and an HTML block of
 * stock code, description, quantity, warehouse and bin fields below. onCreateViewHolder inflates
 * box_item_stock, and CustomViewHolder finds its two TextViews. onBindViewHolder posts the filling
 * of those views to the main looper instead of doing it inside the bind call. Taps go to the
 * ItemClickListener given through setOnItemClickListener. IsItemEditable works on a TrolleyItem
 * and is not called by the other methods here.
 */
package za.co.melsania.binutility.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.util.List;

import za.co.melsania.binutility.R;
import za.co.melsania.binutility.model.STKGRVDBOX_ITEMS;

public class RecyclerGRVLinesAdapter extends RecyclerView.Adapter<RecyclerGRVLinesAdapter.CustomViewHolder> {
    private final List<STKGRVDBOX_ITEMS> feedItemList;

    private final Context mContext;
    /**
     * Read inside the click lambda at tap time, so it only has to be set before the first tap.
     */
    private RecyclerGRVLinesAdapter.ItemClickListener editClickListener;

    public RecyclerGRVLinesAdapter(Context mContext,List<STKGRVDBOX_ITEMS> feedItemList) {

        this.feedItemList = feedItemList;
        this.mContext = mContext;

    }

    @NonNull
    @Override
    public RecyclerGRVLinesAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With no parent, the XML layout params are not applied, hence the explicit full-width
        // params below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.box_item_stock, null);

        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new RecyclerGRVLinesAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerGRVLinesAdapter.CustomViewHolder viewHolder, final int i) {
        try {
            // The posted runnable runs on a later pass of the main thread's message queue, so the
            // holder's text, listener and colours change after onBindViewHolder has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            // The item is read at bind time, so the runnable shows the item bound at this position.
            final STKGRVDBOX_ITEMS feedItem = feedItemList.get(i);
            handler.post(() -> {

                    viewHolder.edtQty.setText(Utils.fromHtml("Box: <strong>" +  feedItem.BOXNO + "</strong>"));

                    // DESCRIPTION1 is trimmed, while STOCKCODE and WH are used as they are. The
                    // quantity goes through Utils.formatWeight, giving three lines before any bin
                    // lines.
                    String s = "<b>" + feedItem.STOCKCODE + "</b> : " + feedItem.DESCRIPTION1.trim();
                    s = s + "<br/>" + "Qty. - " + Utils.formatWeight(feedItem.QUANTITY);
                    s = s + "<br/>" + "WH -" + feedItem.WH;
                    // A bin line appears only when the trimmed value is non-empty, so a value of
                    // only spaces hides the line just as an empty string does.
                    if (!feedItem.BINLOC.trim().isEmpty()) {
                        s = s + "<br/>" + "BIN - " + feedItem.BINLOC.trim();
                    }
                    if (!feedItem.GRVBINLOCATION.trim().isEmpty()) {
                        s = s + "<br/>" + "GRV BIN - " + feedItem.GRVBINLOCATION.trim();
                    }
                    viewHolder.edtDesc.setText(Utils.fromHtml(s));

                    // Passes the index i from this bind, not the holder's current position.
                    viewHolder.itemView.setOnClickListener(view -> editClickListener.onItemClick(view, i));

                // Both texts are set to colorBlack on every bind, so a reused row view always ends
                // up black whatever colour it had before.
                viewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                viewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));

            });

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }


   /**
    * Returns true only when the item's stock type is "M" or "X", ignoring case; every other type,
    * and any exception from the getters, gives false.
    */
   boolean IsItemEditable(TrolleyItem crntItem) {
       try {
           if (crntItem.getStockType().equalsIgnoreCase("M") || crntItem.getStockType().equalsIgnoreCase("X")) {
               return true;
           } else {
               if (!crntItem.getChangeSelling().isEmpty()) {
                   crntItem.getChangeSelling();
               }
           }
       } catch (Exception e) {
           e.fillInStackTrace();
       }
       return false;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtQty, edtDesc;

        CustomViewHolder(View view) {
            super(view);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);

        }
    }

    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    public void setOnItemClickListener(RecyclerGRVLinesAdapter.ItemClickListener clickListener) {
        this.editClickListener = clickListener;
    }

}
