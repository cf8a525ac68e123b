/*
 * Binds OptionItem labels into rows, shows a mark icon on the row at selectedPosition, and passes
 * row taps with their adapter position to an optional listener. The selection belongs to the
 * caller: setSelectedPosition only stores the value, so callers must call notifyDataSetChanged
 * before the mark moves.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position, String label);
    }

    private LayoutInflater inflater;
    /**
     * setItems copies into this list, so later changes to the caller's list stay unseen until
     * setItems is called again.
     */
    private List<OptionItem> items = new ArrayList<>();
    /**
     * -1 marks no row. Any value that matches no bound position simply shows no icon.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public OptionAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }


    public void setOnItemClickListener (OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, final int position) {
        OptionItem item = items.get(position);
        holder.nameText.setText(item.getLabel());
        holder.selectIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
    }

    public void setItems(List<OptionItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.popup_select_item2, parent, false);
        final OptionViewHolder holder = new OptionViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are forwarded only when a listener is set and holder.getAdapterPosition() is not negative.
                // The label argument is always empty.
                if (!(holder.getAdapterPosition() < 0 || listener == null)) {
                    listener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });

        return holder;
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView selectIcon;
        private OptionViewHolder (View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name_tv);
            selectIcon = (ImageView) view.findViewById(R.id.select_iv);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
