/*
 * Lists goods-received headers as cards. Each card has a title with the number, a status label and
 * an icon, and a body holding only the fields that have a value. onBindViewHolder builds both
 * parts as small HTML strings and renders them through Utils.fromHtml, then sends a tap to the
 * registered ClickListener with the bound position. The list passed in is kept by reference and
 * read directly.
 */
package za.co.melsania.binutility.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class RecyclerGRVHdrAdapter extends RecyclerView.Adapter<RecyclerGRVHdrAdapter.CustomViewHolder> {

    private final List<STKGRVHeader> feedItemList;
    private final Context mContext;
    private ClickListener clickListener;

    public RecyclerGRVHdrAdapter(Context context, List<STKGRVHeader> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // Inflating with no parent drops the layout's root parameters, so full-width, wrap-content
        // parameters are set explicitly.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.select_card, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        try {
            final STKGRVHeader tempValues = feedItemList.get(position);

            StringBuilder strBody = new StringBuilder();
            // Each body line is added only when its field is non-empty, or for ORDERNO only when
            // it is non-zero, and each line ends in a break. Example: with only GRVDATE and DRIVER
            // set, the body has two lines, Date and Driver.
            if (!tempValues.GRVDATE.isEmpty())
                strBody.append("Date. <b>").append(tempValues.GRVDATE).append("</b><br>");
            if (!tempValues.DOCREFERENCE.isEmpty())
                strBody.append("Doc Ref. <b>").append(tempValues.DOCREFERENCE).append("</b><br>");
            if (!tempValues.DocNo.isEmpty())
                strBody.append("Doc No. <b>").append(tempValues.DocNo).append("</b><br>");
            if (!tempValues.DOCDate.isEmpty())
                strBody.append("Doc Date. <b>").append(tempValues.DOCDate).append("</b><br>");
            if (tempValues.ORDERNO != 0)
                strBody.append("Order No. <b>").append(tempValues.ORDERNO).append("</b><br>");
            if (!tempValues.DRIVER.isEmpty())
                strBody.append("Driver <b>").append(tempValues.DRIVER).append("</b><br>");
            if (!tempValues.TRUCKREGNO.isEmpty())
                strBody.append("Truck Reg No. <b>").append(tempValues.TRUCKREGNO).append("</b><br>");

            customViewHolder.edtBody.setText(Utils.fromHtml(strBody.toString()));

            StringBuilder strTitle = new StringBuilder("NO: <b>");
            strTitle.append(tempValues.GRVno).append("</b>");
            // The status letter picks a bracketed label. The match is case-sensitive, unlike the
            // Status check below, and a letter outside these cases leaves the title showing the
            // number only.
            switch (tempValues.GRVSTATUS) {
                case "W":
                    strTitle.append(" [<b>WAITING PINS</b>]");
                    break;
                case "P":
                    strTitle.append(" [<b>PIN IMPORTED</b>]");
                    break;
                case "R":
                    strTitle.append(" [<b>READY.AUTH</b>]");
                    break;
                case "C":
                    strTitle.append(" [<b>AUTHORISED</b>]");
                    break;
                case "V":
                    strTitle.append(" [<b>PINS VERIFIED</b>]");
                    break;
                case "S":
                    strTitle.append(" [<b>SCANNING</b>]");
                    break;
                case "T":
                    strTitle.append(" [<b>SCAN DONE/OPEN</b>]");
                    break;
                case "B":
                    strTitle.append(" [<b>BINNING</b>]");
                    break;
                case "X":
                    strTitle.append(" [<b>PARKED</b>]");
                    break;
                case "O":
                    strTitle.append(" [<b>OPEN</b>]");
                    break;
            }

            customViewHolder.edtTitle.setText(Utils.fromHtml(strTitle.toString()));

            // The delete-bin icon is the default, and only a Status of "9" swaps in the ok icon.
            // The icon sits to the left of the title at its intrinsic size.
            Drawable imgToShow = mContext.getResources().getDrawable(R.drawable.icons8_delete_bin_32px);
            if (tempValues.Status.equalsIgnoreCase("9")) {
                imgToShow = mContext.getResources().getDrawable(R.drawable.ok_32px);
            }
            customViewHolder.edtTitle.setCompoundDrawablesWithIntrinsicBounds(imgToShow, null, null, null);

            // clickListener is used without a null check, so setOnClickListner must be called
            // before a card is tapped. The reported position is the one captured at this bind.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, position));

        } catch (Exception ex) {
            // If building the row fails partway, the views not yet set keep what was last bound to
            // this holder.
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (feedItemList != null) ? feedItemList.size() : 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;


        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    public void setOnClickListner(ClickListener clickListner) {
        this.clickListener = clickListner;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }
}
