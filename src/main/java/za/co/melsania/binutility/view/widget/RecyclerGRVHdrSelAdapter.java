/*
 * Shows STKGRVHeader records as selectable rows, each with a bold number-and-status title and an
 * HTML body listing whichever header fields are filled. onCreateViewHolder inflates the shared
 * select_item row, and CustomViewHolder looks up its title and body TextViews once.
 * onBindViewHolder builds both strings for one list entry and wires the row's click and long click
 * to the ClickListener. The constructor keeps the caller's list reference, so later changes to
 * that list appear once the adapter is notified.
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
import com.solrinix.genesis_core.model.STKGRVHeader;

import java.util.List;

import za.co.melsania.binutility.R;

public class RecyclerGRVHdrSelAdapter extends RecyclerView.Adapter<RecyclerGRVHdrSelAdapter.CustomViewHolder> {
    private final List<STKGRVHeader> feedItemList;
    /**
     * Read when a row is tapped, not when it is bound, so a listener set after binding still
     * receives the clicks.
     */
    private ClickListener clickListener;

    public RecyclerGRVHdrSelAdapter(List<STKGRVHeader> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public RecyclerGRVHdrSelAdapter.CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with no parent drops the layout params from the XML, so the width is set
        // explicitly below to make the row span the list.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return new  RecyclerGRVHdrSelAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerGRVHdrSelAdapter.CustomViewHolder viewHolder, final int i) {
        try {
            // Each empty text field is skipped, so a header with only a date and a driver shows
            // just two body lines; every line that is shown ends in <br>.
            final STKGRVHeader feedItem = feedItemList.get(i);
            String grv=feedItem.GRVno;

            StringBuilder desc=new StringBuilder();
            if(!feedItem.GRVDATE.isEmpty()) {
                desc.append("Date. <b>" + feedItem.GRVDATE + "</b><br>");
            }
            if(!feedItem.DOCREFERENCE.isEmpty()) {
                desc.append("Doc Ref. <b>" + feedItem.DOCREFERENCE + "</b><br>");
            }
            if(!feedItem.DocNo.isEmpty()) {
                desc.append("Doc No. <b>" + feedItem.DocNo + "</b><br>");
            }
            if(!feedItem.DOCDate.isEmpty()) {
                desc.append("Doc Date. <b>" + feedItem.DOCDate + "</b><br>");
            }
            // ORDERNO is numeric, so zero hides the line; for example, 4512 renders as "Order No.
            // <b>4512</b>".
            if(feedItem.ORDERNO!=0) {
                desc.append("Order No. <b>" + feedItem.ORDERNO + "</b><br>");
            }
            if(!feedItem.DRIVER.isEmpty()) {
                desc.append("Driver <b>" + feedItem.DRIVER + "</b><br>");
            }
            if(!feedItem.TRUCKREGNO.isEmpty()) {
                desc.append("Truck Reg No. <b>" + feedItem.TRUCKREGNO + "</b><br>");
            }

            viewHolder.edtBody.setText(Utils.fromHtml(desc.toString()));
            StringBuilder descPart1=new StringBuilder();
            descPart1.append("NO: <b>" + grv + "</b>");

            // The one-letter status adds a bracketed bold label after the number. For example, "R"
            // on number 1001 gives "NO: <b>1001</b> [<b>READY.AUTH</b>]". Any code not listed adds
            // nothing, leaving just the number.
            switch (feedItem.GRVSTATUS) {
                case "S" : {
                    descPart1.append(" [<b>SCANNING</b>]");
                    break;
                }
                case "T" : {
                    descPart1.append(" [<b>SCAN DONE/OPEN</b>]");
                    break;
                }
                case "R" : {
                    descPart1.append(" [<b>READY.AUTH</b>]");
                    break;
                }
                case "C" : {
                    descPart1.append(" [<b>AUTHORISED</b>]");
                    break;
                }
                case "W" : {
                    descPart1.append(" [<b>WAITING PINS</b>]");
                    break;
                }
                case "O" : {
                    descPart1.append(" [<b>OPEN</b>]");
                    break;
                }
                case "P" : {
                    descPart1.append(" [<b>PIN IMPORTED</b>]");
                    break;
                }
                case "V" : {
                    descPart1.append(" [<b>PINS VERIFIED</b>]");
                    break;
                }
                case "X" : {
                    descPart1.append(" [<b>PARKED</b>]");
                    break;
                }
            }

            viewHolder.edtTitle.setText(Utils.fromHtml(descPart1.toString()));
            // The lambdas capture the position i from this bind, so the listener gets that index
            // into feedItemList rather than the holder's current adapter position.
            viewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
            // The boolean the listener returns is handed back to the view and decides whether the
            // long press is consumed.
            viewHolder.itemView.setOnLongClickListener(view -> clickListener.onItemLongClick(view, i));

        } catch (Exception e) {
           e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Holds the two TextViews found once per inflated row, so each rebind reuses them without
     * looking them up again.
     */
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
     * Both callbacks receive the tapped row view and its index in the list passed to the
     * constructor.
     */
    public interface ClickListener {
        void onItemClick(View v, int position);

        boolean onItemLongClick(View v, int position);
    }
    public void setOnClickListner(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
