/*
 * Lists stock balances per bin location as rows of the shared select_item layout. The title shows
 * the bin location, and the body is an HTML block that always starts with the on-hand quantity,
 * followed by whichever warehouse, inbound document, type and size fields are filled.
 * onCreateViewHolder inflates the row, and CustomViewHolder keeps its two TextViews.
 * onBindViewHolder fills them for one STKBalBins entry and routes taps to the ClickListener set
 * through setOnClickListener; only single clicks are handled.
 */
package za.co.melsania.binutility.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.STKBalBins;

import java.util.List;

import za.co.melsania.binutility.R;

public class RecyclerSTKBinBalAdapter extends RecyclerView.Adapter<RecyclerSTKBinBalAdapter.CustomViewHolder>  {

    private final List<STKBalBins> feedItemList;
    private ClickListener clickListener;

    public RecyclerSTKBinBalAdapter(List<STKBalBins> feedItemList) {
        this.feedItemList = feedItemList;

    }

    @NonNull
    @Override
    public RecyclerSTKBinBalAdapter.CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the XML layout params are lost and the full-width params
        // are set here.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new  RecyclerSTKBinBalAdapter.CustomViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerSTKBinBalAdapter.CustomViewHolder viewHolder, final int i) {
        try {
            final STKBalBins feedItem = feedItemList.get(i);
            String binLoc=feedItem.BINLOC;

            StringBuilder desc=new StringBuilder();
            // The on-hand line has no emptiness check, so it appears for every row, even when the
            // balance is zero.
            desc.append("OnHand <b>" + Utils.formatWeight(feedItem.ONHAND) + "</b><br>");
            if(!feedItem.WH.isEmpty()) {
                desc.append("WH. <b>" + feedItem.WH + "</b><br>");
            }
            // The document line joins INTXTP and INDOCNO with a slash, so "GR" and "5521" give "In
            // DocNo. <b>GR/5521</b>". Whether the line appears depends only on INDOCNO.
            if(!feedItem.INDOCNO.isEmpty()) {
                desc.append("In DocNo. <b>" + feedItem.INTXTP + "/" + feedItem.INDOCNO + "</b><br>");
            }
            // This line is shown whenever INTXTP is non-empty, whatever INDATE and INTIME hold,
            // and it joins the date and time with a single space.
            if(!feedItem.INTXTP.isEmpty()) {
                desc.append("In Time. <b>" + feedItem.INDATE + " " +feedItem.INTIME +"</b><br>");
            }
            if(!feedItem.BINTYPE.isEmpty()) {
                desc.append("Type. <b>" + feedItem.BINTYPE + "</b><br>");
            }
            if(!feedItem.BINSIZE.isEmpty()) {
                desc.append("Size <b>" + feedItem.BINSIZE + "</b><br>");
            }

            viewHolder.edtBody.setText(Utils.fromHtml( desc.toString()));
            viewHolder.edtTitle.setText(Utils.fromHtml("NO: <b>" + binLoc + "</b>"));
            // The click passes the position captured at this bind; the listener field itself is
            // read at tap time.
            viewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));

        } catch (Exception e) {
           e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {return (null != feedItemList ? feedItemList.size() : 0);}

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    public interface ClickListener {
        void onItemClick(View v, int position);

    }
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
