/*
 * Lists the stock lines of a box as cards, each showing the code, the description and the
 * allocated quantity over the target. onBindViewHolder reads the item, then posts the view updates
 * to the main looper. Tapping a card reports its bound position to the registered listener. The
 * list given to the constructor is read directly, so changes to it show only after the adapter is
 * notified.
 */
package za.co.melsania.binutility.view.widget;

import android.annotation.SuppressLint;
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
import za.co.melsania.binutility.model.STKGRVDBOX_STOCK;

public class RecyclerBoxStockAdapter extends RecyclerView.Adapter<RecyclerBoxStockAdapter.CustomViewHolder> {

    private final List<STKGRVDBOX_STOCK> feedItemList;
    private final Context mContext;
    private ItemClickListener editClickListener;

    public RecyclerBoxStockAdapter(Context context, List<STKGRVDBOX_STOCK> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // Inflating with no parent drops the layout's root parameters, so full-width, wrap-content
        // parameters are set explicitly.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.box_item_stock, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        try {

            // Binding runs in a task posted to the main looper, after this method returns. The
            // list element is read now, so the task shows the item bound at this position.
            final STKGRVDBOX_STOCK tempValues = feedItemList.get(position);
            new Handler(Looper.getMainLooper()).post(() -> {

                // Example: BINQTY 4 and TARGETQTY 10 show Bin Allocation with 4/10 in bold, each
                // number passed through formatWeight.
                customViewHolder.edtQty.setText(Utils.fromHtml("Bin Allocation: <strong>" +
                        Utils.formatWeight(tempValues.BINQTY) +
                        "/" + Utils.formatWeight(tempValues.TARGETQTY) + "</strong>"));
                // The stock code is bold, and DESCRIPTION1 is trimmed so that surrounding spaces
                // are dropped.
                customViewHolder.edtDesc.setText(Utils.fromHtml("<b>" + tempValues.STOCKCODE + "</b> : " + tempValues.DESCRIPTION1.trim()));
                // The listener is called without a null check, so setOnItemClickListener must run
                // before a card is tapped.
                customViewHolder.itemView.setOnClickListener(v -> editClickListener.onItemClick(v, position));

                customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
            });

        } catch (Exception ex) {
            // A failure reading the item leaves the holder showing whatever it was last bound to.
            ex.fillInStackTrace();
            return;
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (feedItemList != null) ? feedItemList.size() : 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtDesc;
        TextView edtQty;

        CustomViewHolder(View view) {
            super(view);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);

        }
    }

    /**
     * Returns true only for stock type M or X, ignoring case. Every other type gives false
     * whatever ChangeSelling holds, and any exception also gives false.
     */
    boolean IsItemEditable(TrolleyItem stockItem) {
        boolean canEdit = false;
        try {

            if (stockItem.getStockType().equalsIgnoreCase("M") || (stockItem.getStockType().equalsIgnoreCase("X"))) {
                return true;
            } else if (!stockItem.getChangeSelling().isEmpty() && stockItem.getChangeSelling().equalsIgnoreCase("Y")) {
                return false;
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        return canEdit;
    }


    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.editClickListener = itemClickListener;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);

    }
}
