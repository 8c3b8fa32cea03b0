/*
 * Lists the bins of one box as cards, each with a coloured summary, a quantity field and plus and
 * minus buttons. onBindViewHolder reads the item at the position and hides the quantity controls
 * for a bin whose location is empty. It then wires key, editor and button handlers that check a
 * new quantity against the item's target before passing it on through the listener's
 * onUpdateClick. The adapter changes no quantity itself; updateItem replaces or appends an entry
 * and redraws every row. setOnItemClickListener must be called before the delete button or a
 * quantity edit is used.
 */
package za.co.melsania.binutility.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.util.List;
import java.util.Objects;

import za.co.melsania.binutility.R;
import za.co.melsania.binutility.model.STKGRVDBOX_BINS;

public class RecyclerBoxBinAdapter extends RecyclerView.Adapter<RecyclerBoxBinAdapter.CustomViewHolder> {

    private final List<STKGRVDBOX_BINS> feedItemList;
    private final Context mContext;
    /**
     * Stays null until setOnItemClickListener is called. The delete and update paths use it
     * without a null check.
     */
    private ItemClickListener editClickListener;

    public RecyclerBoxBinAdapter(Context context, List<STKGRVDBOX_BINS> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }


    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // Inflating with no parent drops the layout's own root parameters, so full-width,
        // wrap-content LinearLayout parameters are set here.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.box_item_bin, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {

        STKGRVDBOX_BINS tempValues;
        boolean isSaveable;
        String textColor;
        try {
            // Holders are recycled, so the +/- buttons and the quantity field are made visible
            // again before the empty-bin check can hide them.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);
            customViewHolder.btnQtyAdd.setVisibility(View.VISIBLE);
            customViewHolder.btnQtyMinus.setVisibility(View.VISIBLE);
            customViewHolder.txtQtyInput.setVisibility(View.VISIBLE);

            tempValues = feedItemList.get(position);
            // A bin with an empty location still shows its summary, but with its quantity controls
            // hidden.
            if (tempValues.BINLOC.isEmpty()) {
                customViewHolder.btnQtyAdd.setVisibility(View.GONE);
                customViewHolder.btnQtyMinus.setVisibility(View.GONE);
                customViewHolder.txtQtyInput.setVisibility(View.GONE);
            }

            // CAN_SAVE is compared ignoring case, so "y" also counts. If reading the item fails,
            // the method returns with only the visibility resets above applied to the holder.
            isSaveable = tempValues.CAN_SAVE.equalsIgnoreCase("Y");

        } catch (Exception ex) {
            ex.fillInStackTrace();
            return;
        }
        try {

            // Green marks a saveable bin and red any other bin; the chosen colour wraps the whole
            // summary in one font tag.
            if (isSaveable) {
                textColor = Utils.getColorHex(mContext, R.color.colorGreen);
            } else textColor = Utils.getColorHex(mContext, R.color.colorRed);
            customViewHolder.itemView.setVisibility(View.VISIBLE);

            // Example: BINLOC A1, CAN_SAVE Y and ONHAND 5 give three lines: Bin A1, Changed YES,
            // and Current ONHAND with 5 passed through formatWeight.
            String title = "";
            title += "<b>Bin</b> : " + tempValues.BINLOC + "<br/>";
            title += "<b>Changed </b> : " + ((tempValues.CAN_SAVE.equalsIgnoreCase("Y")) ? "YES" : "NO") + "<br/>";
            title += "<b>Current ONHAND</b> : " + Utils.formatWeight(tempValues.ONHAND);

            customViewHolder.edtDesc.setText(Utils.fromHtml("<font color='" + textColor + "'>" + title + "</font>"));
            customViewHolder.txtQtyInput.setText(Utils.fromHtml(Utils.formatWeight(tempValues.BINQTY)));

            // Each listener captures the position at bind time and reports that index, not the
            // list element.
            customViewHolder.btnDelete.setOnClickListener(v -> editClickListener.onDeleteClick(v, position));

            // Delete and edit are hidden for every item, though their listeners are still
            // attached.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            if (customViewHolder.btnEdit != null) {
                customViewHolder.btnEdit.setOnClickListener(v -> {
                    if (editClickListener != null) {
                        editClickListener.onItemClick(v, position);
                    }
                });
            }

            customViewHolder.edtDesc.setOnClickListener(v -> {
                if (editClickListener != null) {
                    editClickListener.onItemClick(v, position);
                }
            });

            // A hardware Enter key-down submits the typed quantity. fTotQTY sums BINQTY over every
            // other bin, matched by location ignoring case, and fQTY_BF takes this bin's stored
            // quantity. Example: target 10 with other bins at 4 and 3 gives 7, so 3 is accepted,
            // while 4 is refused and the field reverts to the stored value. The key is consumed
            // either way.
            customViewHolder.txtQtyInput.setOnKeyListener((v, keyCode, event) -> {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        float fQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());

                        float fTotQTY = 0;
                        float fQTY_BF = 0;
                        for (STKGRVDBOX_BINS tempItem : feedItemList) {
                            if (!tempItem.BINLOC.equalsIgnoreCase(tempValues.BINLOC)) {
                                fTotQTY += tempItem.BINQTY;
                            } else fQTY_BF = tempItem.BINQTY;
                        }
                        // A negative entry is refused in the same way as one over the target.
                        if ((fQTY >= 0) && (fTotQTY + fQTY <= tempValues.TARGETQTY)) {
                            editClickListener.onUpdateClick(v, position, fQTY);
                        } else {
                            Toast.makeText(mContext, "Max Quantity[" + Utils.formatWeight(tempValues.TARGETQTY) + "] Reached!", Toast.LENGTH_LONG).show();
                            customViewHolder.txtQtyInput.setText("0");
                            customViewHolder.txtQtyInput.setText(Utils.formatWeight(fQTY_BF));
                        }
                    } catch (Exception ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.fillInStackTrace();
                    }
                    return true;
                }

                return false;
            });


            // The soft keyboard's Done action runs the same check and the same reversion as the
            // Enter key.
            customViewHolder.txtQtyInput.setOnEditorActionListener((view, actionId, key_event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        float fQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());

                        float fTotQTY = 0;
                        float fQTY_BF = 0;
                        for (STKGRVDBOX_BINS tempItem : feedItemList) {
                            if (!tempItem.BINLOC.equalsIgnoreCase(tempValues.BINLOC)) {
                                fTotQTY += tempItem.BINQTY;
                            } else fQTY_BF = tempItem.BINQTY;
                        }
                        if ((fQTY >= 0) && (fTotQTY + fQTY <= tempValues.TARGETQTY)) {
                            editClickListener.onUpdateClick(view, position, fQTY);
                        } else {
                            Toast.makeText(mContext, "Max Quantity[" + Utils.formatWeight(tempValues.TARGETQTY) + "] Reached!", Toast.LENGTH_LONG).show();
                            customViewHolder.txtQtyInput.setText(Utils.formatWeight(fQTY_BF));
                        }
                    } catch (Exception ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.fillInStackTrace();
                    }
                    return true;
                }
                return false;
            });

            customViewHolder.btnQtyAdd.setOnClickListener(view -> {
                try {
                    // Plus adds one to the field's current text, not to the stored BINQTY, and
                    // checks only the target. Example: target 10 with the other bins totalling 7
                    // sends 3 when the field holds 2; with the field at 3 the result would be 4,
                    // which is refused.
                    float fQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());

                    fQTY += 1;


                    float fTotQTY = 0;
                    for (STKGRVDBOX_BINS tempItem : feedItemList) {
                        if (!tempItem.BINLOC.equalsIgnoreCase(tempValues.BINLOC)) {
                            fTotQTY += tempItem.BINQTY;
                        }
                    }
                    if (fTotQTY + fQTY <= tempValues.TARGETQTY) {
                        editClickListener.onUpdateClick(view, position, fQTY);
                    } else {
                        Toast.makeText(mContext, "Max Quantity[" + Utils.formatWeight(tempValues.TARGETQTY) + "] Reached!", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.fillInStackTrace();
                }
            });

            customViewHolder.btnQtyMinus.setOnClickListener(view -> {
                try {
                    float fQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.txtQtyInput.getText()).toString());
                    // Minus has no target check. A result below zero is dropped without a message;
                    // for example, a field at 0 gives -1 and nothing is sent.
                    fQTY -= 1;
                    if (fQTY >= 0) {
                        editClickListener.onUpdateClick(view, position, fQTY);
                    }
                } catch (Exception ex) {
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.fillInStackTrace();
                    return;
                }
            });

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (feedItemList != null) ? feedItemList.size() : 0;
    }

    /**
     * Finds the entry with the list's indexOf, so matching relies on the element class's equals. A
     * match is replaced at the same index, otherwise the entry is appended, and
     * notifyDataSetChanged then rebinds every row.
     */
    public void updateItem(STKGRVDBOX_BINS stkgrvdboxBins) {
        int pos = feedItemList.indexOf(stkgrvdboxBins);
        if (pos>=0){
            feedItemList.remove(pos);
            feedItemList.add(pos, stkgrvdboxBins);
        } else feedItemList.add(stkgrvdboxBins);
        notifyDataSetChanged();
    }

    /**
     * Looks up the child views once per inflated row; findViewById gives null for any id not found
     * in box_item_bin.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtDesc;
        Button btnDelete;
        Button btnEdit;
        TextInputEditText txtQtyInput;
        final Button btnQtyAdd;
        final Button btnQtyMinus;
        final View vwInputs;

        CustomViewHolder(View view) {
            super(view);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnEdit = view.findViewById(R.id.btnEdit);
            this.txtQtyInput = view.findViewById(R.id.txtQtyInput);
            this.btnQtyAdd = view.findViewById(R.id.btnQtyAdd);
            this.btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
            this.vwInputs = view.findViewById(R.id.vwInputs);
        }
    }

    /**
     * Returns true only for stock type M or X, ignoring case. Every other type gives false whether
     * or not ChangeSelling is Y, and any exception, such as one from a null field, also gives
     * false.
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

    /**
     * onItemClick comes from the description text or the edit button, onDeleteClick from the
     * delete button, and onUpdateClick carries the new quantity once the row's own checks pass.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onDeleteClick(View view, int position);

        void onUpdateClick(View view, int position, float fQTY);

    }
}
