/*
 * Renders StocktakeRecord2 lines for selection and quantity entry, editing each record's actualNum
 * in place. For checked records onBindViewHolder clamps actualNum between 0 and goodsNum, shows it
 * in a read-only field, and wires plus and minus buttons that change it by one and then call
 * notifyDataSetChanged so the clamp runs again. Unchecked records get a grey frame and no quantity
 * or batch controls. Row, batch and anti-fake-code taps go to one OnItemClickListener with the
 * tags "", "batch" and "code", and callers read the edited quantities back through getGoods.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.model.StocktakeRecord2;

import java.util.ArrayList;
import java.util.List;

import app.broadcast.StorePrefs;
import app.util.AndroidUtil;

public class WaitGoodsAdapter extends RecyclerView.Adapter<WaitGoodsAdapter.WaitGoodsHolder> {

    private List<StocktakeRecord2> goods = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Only the value 1 changes behaviour: it relabels the pending count and is the one mode in
     * which the StorePrefs settings can lock the plus and minus buttons.
     */
    private int mode;
    /**
     * When true, rows of unchecked records get their content frame hidden on bind.
     */
    private boolean checkedOnly;
    private OnItemClickListener listener;

    public WaitGoodsAdapter(Context context, int mode) {
        this.mode = mode;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return goods == null ? 0 : goods.size();
    }

    @Override
    public WaitGoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_wait_goods_select, parent, false);
        final WaitGoodsHolder holder = new WaitGoodsHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a row is being removed or laid out, so such
                // taps are dropped.
                if (holder.getAdapterPosition() >= 0 && listener != null) {
                    listener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(WaitGoodsHolder holder, final int position) {
        // Tells RecyclerView not to put this holder back in its pool for reuse by other items.
        holder.setIsRecyclable(false);
        final StocktakeRecord2 record = goods.get(position);
        // Only bgLayout is hidden; the rest of this method still binds the row as usual.
        if (checkedOnly && !record.isChecked) {
            holder.bgLayout.setVisibility(View.GONE);
        } else {
            holder.bgLayout.setVisibility(View.VISIBLE);
        }
        holder.goodsNameView.setText(record.goodsName);
        holder.goodsNumberView.setText(record.goodsNumber);
        if (!TextUtils.isEmpty(record.specName)) {
            holder.specNameView.setText(record.specName);
            holder.specNameLayout.setVisibility(View.VISIBLE);
        } else {
            holder.specNameLayout.setVisibility(View.GONE);
        }
        if (record.isChecked) {
            holder.bgLayout.setBackgroundResource(R.drawable.solid_white_stroke_theme_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_x);
            holder.numActionLayout.setVisibility(View.VISIBLE);
            // The guard below ignores a tap only when mode is 1, OnlyScanOutCtrl is "1" and
            // ModifyOutNumCtrl is not "1"; in every other case the quantity changes.
            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In outbound mode the quantity may be locked by configuration
                    if (!(mode == 1
                            && StorePrefs.getInstance().getOnlyScanOutCtrl()
                            .equalsIgnoreCase("1")
                            && !StorePrefs.getInstance()
                            .getModifyOutNumCtrl().equalsIgnoreCase("1"))) {
                        // Example: actualNum "3" with goodsNum "5" gives 4; at "5" it would be 6
                        // and is capped back to 5. Empty strings count as 0, so an empty goodsNum
                        // caps at 0, and non-numeric text makes parseDouble throw
                        // NumberFormatException.
                        double newNum = (TextUtils.isEmpty(record
                                .actualNum) ? 0
                                : Double.parseDouble(record
                                        .actualNum)) + 1;
                        double maxNum = TextUtils
                                .isEmpty(record
                                        .goodsNum) ? 0
                                : Double.parseDouble(record
                                        .goodsNum);
                        if (newNum > maxNum) {
                            newNum = maxNum;
                        }
                        record.actualNum = AndroidUtil.formatDouble(newNum);
                        // Rebinding runs the clamp below and refreshes the text field from the new
                        // actualNum.
                        notifyDataSetChanged();
                    }
                }
            });
            holder.minusButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!(mode == 1
                                    && StorePrefs.getInstance()
                                    .getOnlyScanOutCtrl()
                                    .equalsIgnoreCase("1")
                                    && !StorePrefs.getInstance()
                                    .getModifyOutNumCtrl()
                                    .equalsIgnoreCase("1"))) {
                                double newNum = (TextUtils
                                        .isEmpty(record.actualNum) ? 0
                                        : Double.parseDouble(record
                                                .actualNum)) - 1;
                                // Floor of 1: "2" becomes 1 and "1" stays 1; there is no upper cap
                                // here, so the bind-time clamp to goodsNum is what limits it.
                                if (newNum < 1) {
                                    newNum = 1;
                                }
                                record.actualNum = AndroidUtil.formatDouble(newNum);
                                notifyDataSetChanged();
                            }
                        }
                    });
            // Clamped on every bind: with goodsNum "4", an actualNum of "7" becomes 4 and "-2"
            // becomes 0. The result is written back into the record, so binding itself edits the
            // model.
            double finalNum = TextUtils
                    .isEmpty(record.actualNum) ? 0
                    : Double.parseDouble(record.actualNum);
            double maxNum = TextUtils
                    .isEmpty(record.goodsNum) ? 0
                    : Double.parseDouble(record.goodsNum);
            if (finalNum > maxNum) {
                finalNum = maxNum;
            }
            if (finalNum <= 0) {
                finalNum = 0;
            }
            record.actualNum = AndroidUtil.formatDouble(finalNum);
            holder.actualNumEdit.setText(record.actualNum);
            // With focus disabled the quantity cannot be typed in and changes only through the
            // plus and minus buttons.
            holder.actualNumEdit.setFocusable(false);
            holder.actualNumEdit.setFocusableInTouchMode(false);

            // shelfLifeCtrl must not be null; when it is "1" (any case) the batch row shows batch,
            // production date, and the date addDaysToDate returns for that production date plus
            // shelfLifeDays.
            if (record.shelfLifeCtrl.equalsIgnoreCase("1")) {
                holder.batchLayout.setVisibility(View.VISIBLE);
                holder.batchLayout
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // position here is the index captured at bind time, unlike the
                                    // row tap, which reads getAdapterPosition when the tap
                                    // happens.
                                    listener.onItemClick(position, "batch");
                                }
                            }
                        });
                holder.batchView.setText(record.batch + ","
                        + record.productionDateText + ","
                        + AndroidUtil.addDaysToDate(record.productionDateText, record.shelfLifeDays));
            } else {
                holder.batchLayout.setVisibility(View.GONE);
            }
        } else {
            // Unchecked rows get the grey frame, the other icon, and no quantity or batch
            // controls.
            holder.bgLayout
                    .setBackgroundResource(R.drawable.solid_white_stroke_grayc0_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_y);
            holder.numActionLayout.setVisibility(View.GONE);
            holder.batchLayout.setVisibility(View.GONE);
        }
        holder.goodsNumView.setText(record.goodsNum);
        holder.baseUnitView.setText(record.goodsUnitName);
        holder.baseUnitView2.setText(record.goodsUnitName);
        // Only mode 1 sets this label; other modes keep whatever text the layout defines.
        if (mode == 1) {
            holder.numNameView.setText(StringResourceIds.daichuk);
        }
        // antiFakeCodes must not be null; the code link appears only when at least one code is
        // present.
        if (record.antiFakeCodes.size() > 0) {
            holder.codeView.setVisibility(View.VISIBLE);
            holder.codeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, "code");
                    }
                }
            });
        } else {
            holder.codeView.setVisibility(View.GONE);
        }
    }

    class WaitGoodsHolder extends RecyclerView.ViewHolder {

        private TextView goodsNameView;
        private TextView goodsNumberView;
        private TextView specNameView;
        private TextView numNameView;
        private LinearLayout specNameLayout;
        private EditText actualNumEdit;
        private TextView goodsNumView;
        private ImageView selectIcon;
        private RelativeLayout bgLayout;
        private TextView baseUnitView;
        private TextView baseUnitView2;
        private RelativeLayout numActionLayout;
        private RelativeLayout minusButton;
        private RelativeLayout plusButton;
        private RelativeLayout batchLayout;
        private TextView batchView;
        private TextView codeView;

        WaitGoodsHolder(View view) {
            super(view);
            codeView = (TextView) view.findViewById(IdResources.look_afk_code);
            numNameView = (TextView) view.findViewById(IdResources.num_name2);
            goodsNameView = (TextView) view.findViewById(IdResources.goods_name);
            goodsNumberView = (TextView) view.findViewById(IdResources.goods_number);
            specNameLayout = (LinearLayout) view.findViewById(IdResources.spec_name_ll);
            specNameView = (TextView) view.findViewById(IdResources.spec_name);
            selectIcon = (ImageView) view.findViewById(IdResources.select_iv);
            bgLayout = (RelativeLayout) view.findViewById(IdResources.bg_rl);
            goodsNumView = (TextView) view.findViewById(IdResources.goods_num);
            numActionLayout = (RelativeLayout) view.findViewById(IdResources.num_action_rl);
            baseUnitView = (TextView) view.findViewById(IdResources.base_unit_name);
            baseUnitView2 = (TextView) view.findViewById(IdResources.base_unit_name2);
            actualNumEdit = (EditText) view.findViewById(IdResources.actual_num);
            minusButton = (RelativeLayout) view.findViewById(IdResources.jian_bt);
            plusButton = (RelativeLayout) view.findViewById(IdResources.jia_bt);
            batchView = (TextView) view.findViewById(IdResources.batch);
            batchLayout = (RelativeLayout) view.findViewById(IdResources.batch_rl);
        }
    }

    public void setGoods(List<StocktakeRecord2> goods) {
        this.goods.clear();
        // Copies into the adapter's own list, so the caller's later changes are not shown; null
        // simply empties it.
        if (goods != null) this.goods.addAll(goods);
        notifyDataSetChanged();
    }

    public void setCheckedOnly(boolean checkedOnly) {
        this.checkedOnly = checkedOnly;
        // A full rebind is needed because the hide rule is applied only in onBindViewHolder.
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so it carries the actualNum edits; changes made to it by
     * the caller show only after a notify call.
     */
    public List<StocktakeRecord2> getGoods() {
        return goods;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
