/*
 * Binds a list of TourRef entries to TourItemView cards in a RecyclerView that scrolls either
 * vertically or horizontally. Along the scroll axis each card is sized to itemSize, and the last
 * card also gets lastItemOffset; both values come from updateItemSize, which rebinds every card.
 * Every card except the last gets divider-sized padding on its trailing edge.
 */
package com.aldenor.orpheodroidui.tours;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.R;

import java.util.List;

public class TourAdapter extends RecyclerView.Adapter<TourAdapter.TourViewHolder> {

    protected List<TourRef> tours;

    /**
     * Compared only against LinearLayoutManager.VERTICAL, so any other value is treated as
     * horizontal.
     */
    protected int orientation;
    protected int itemSize;
    protected int lastItemOffset;

    protected static class TourViewHolder extends RecyclerView.ViewHolder {

        public TourViewHolder(TourItemView view) {
            super(view);
        }

    }

    public TourAdapter(List<TourRef> tours, int orientation) {
        this.tours = tours;
        this.orientation = orientation;
    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        TourItemView itemView = new TourItemView(parent.getContext());
        // These MATCH_PARENT params are resized at bind time, where they are cast to
        // RecyclerView.LayoutParams, so they must stay of that type.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return new TourViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TourViewHolder holder, int position) {

        TourItemView itemView = (TourItemView) holder.itemView;
        itemView.updateView(tours.get(position));

        int offset = 0;
        // Example: with 3 tours, positions 0 and 1 get the divider padding and position 2 gets the
        // offset instead.
        if (getItemCount() != position + 1) {
            int divider = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_divider_height);

            if (orientation == LinearLayoutManager.VERTICAL) {
                itemView.setPadding(0, 0, 0, divider);
            } else {
                itemView.setPadding(0, 0, divider, 0);
            }
        } else {
            offset = lastItemOffset;
        }

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Example: vertical with itemSize 300 and lastItemOffset 50 gives the last card height 350
        // and the others 300, each matching the parent's width; horizontal swaps width and height.
        // Until updateItemSize runs, itemSize is 0.
        layoutParams.height = orientation == LinearLayoutManager.VERTICAL ? itemSize + offset : ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = orientation != LinearLayoutManager.VERTICAL ? itemSize + offset : ViewGroup.LayoutParams.MATCH_PARENT;
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemCount() {
        return tours.size();
    }

    /**
     * notifyDataSetChanged rebinds every card so the new sizes take effect at once.
     */
    void updateItemSize(int itemSize, int lastItemOffset) {
        this.itemSize = itemSize;
        this.lastItemOffset = lastItemOffset;
        notifyDataSetChanged();
    }
}
