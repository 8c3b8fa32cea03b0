/*
 * Lists STKBinLoc entries as rows of the shared select_item layout, titled with the bin location
 * and described by its type and size when those are filled. onCreateViewHolder inflates and sizes
 * the row, and CustomViewHolder keeps the title and body TextViews. onBindViewHolder fills them
 * from one entry and sends taps to the ClickListener given through setOnClickListener.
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
import com.solrinix.genesis_core.model.STKBinLoc;

import java.util.List;

import za.co.melsania.binutility.R;

public class RecyclerSTKBinSelAdapter extends RecyclerView.Adapter<RecyclerSTKBinSelAdapter.CustomViewHolder>  {

    private final List<STKBinLoc> feedItemList;
    private ClickListener clickListener;

    public RecyclerSTKBinSelAdapter(List<STKBinLoc> feedItemList) {
        this.feedItemList = feedItemList;

    }

    @NonNull
    @Override
    public RecyclerSTKBinSelAdapter.CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A null parent means the XML layout params are dropped, so full width is set explicitly
        // below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new  RecyclerSTKBinSelAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerSTKBinSelAdapter.CustomViewHolder viewHolder, final int i) {
        try {
            final STKBinLoc feedItem = feedItemList.get(i);
            String binLoc=feedItem.BINLOC;

            StringBuilder desc=new StringBuilder();
            // When neither type nor size is filled, the body is set to empty text and only the
            // title carries content.
            if(!feedItem.BINTYPE.isEmpty()) {
                desc.append("Type. <b>" + feedItem.BINTYPE + "</b><br>");
            }
            if(!feedItem.BINSIZE.isEmpty()) {
                desc.append("Size <b>" + feedItem.BINSIZE + "</b><br>");
            }

            viewHolder.edtBody.setText(Utils.fromHtml( desc.toString()));
            viewHolder.edtTitle.setText(Utils.fromHtml("NO: <b>" + binLoc + "</b>"));
            // Passes the index from this bind; the listener field is read when the tap happens, so
            // it can be set after binding.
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

    /**
     * Reports which bin was tapped by its index in the list passed to the constructor, along with
     * the tapped row view.
     */
    public interface ClickListener {
        void onItemClick(View v, int position);
    }
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
}
