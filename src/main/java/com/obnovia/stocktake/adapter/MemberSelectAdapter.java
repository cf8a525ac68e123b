/*
 * Lists members for picking, showing a nickname combined with the name, the phone number, and a
 * tick on selected rows. Selection is by position. When selectedKeys holds entries, a row is
 * ticked if its position as text is among them; otherwise only the row equal to selectedPosition
 * is ticked. setItems copies data in and redraws, while setSelectedPosition only stores the value,
 * so the caller must notify for the tick to move. Row taps report the position to the listener.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.Member;

import java.util.ArrayList;
import java.util.List;

public class MemberSelectAdapter extends RecyclerView.Adapter<MemberSelectAdapter.MemberViewHolder> {
    private List<Member> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    /**
     * -1 matches no row, because positions start at 0, so nothing is ticked at first.
     */
    private int selectedPosition = -1;
    /**
     * Holds positions as decimal strings, for example "3" for the fourth row, and is compared with
     * "" + position when binding.
     */
    private List<String> selectedKeys = new ArrayList<>();
    private LayoutInflater inflater;

    public MemberSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        Member dataItem = items.get(position);
        // Nickname "Bob" with name "Robert" gives "Bob(Robert)". A nickname with no name gives
        // just "Bob", and with no nickname the name alone is shown.
        if (!TextUtils.isEmpty(dataItem.memberNickname)) {
            StringBuilder name = new StringBuilder(dataItem.memberNickname);
            if (!TextUtils.isEmpty(dataItem.memberName)) {
                name.append("(");
                name.append(dataItem.memberName);
                name.append(")");
            }
            holder.nameText.setText(name.toString());
        } else {
            holder.nameText.setText(dataItem.memberName);
        }
        // An empty phone sets "" so a reused row doesn't keep the previous member's number.
        if (!TextUtils.isEmpty(dataItem.memberTel)) {
            holder.telText.setText(dataItem.memberTel);
        } else {
            holder.telText.setText("");
        }
        // A non-empty key list takes priority, and selectedPosition is then ignored.
        if (selectedKeys.size() > 0) {
            if (!selectedKeys.contains("" + position))
                holder.selectIcon.setVisibility(View.GONE);
            else
                holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            if (selectedPosition != position)
                holder.selectIcon.setVisibility(View.GONE);
            else
                holder.selectIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setItems(List<Member> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.popup_select_member_item, parent, false);
        MemberViewHolder holder = new MemberViewHolder(view);
        //按钮事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click only when holder.getAdapterPosition() is non-negative and a listener is set.
                // shotType is always "".
                if (holder.getAdapterPosition() >= 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });

        return holder;
    }

    /**
     * Doesn't redraw, so call a notify method afterwards.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView telText;
        private ImageView selectIcon;

        private MemberViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(IdResources.name_tv);
            selectIcon = (ImageView) view.findViewById(IdResources.select_iv);
            telText = (TextView) view.findViewById(IdResources.tel_tv);
        }
    }
}
