/*
 * Feeds a RecyclerView with a list of tour stops, one row per Stop, and styles every row from one
 * shared group of display settings. initWith replaces the stops and the settings together, then
 * calls notifyDataSetChanged so each visible row is rebound. getItemViewType picks one of three
 * view types from the thumbnail format. The holder factory turns that type into a holder, and
 * onBindViewHolder pushes the settings and the stop into it. Each holder reports a click as a
 * Stop, which is forwarded to the listener set by setOnItemClickListener.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /**
     * View type numbers that getItemViewType hands to the holder factory; every row shares one
     * type, because the type depends only on thumbnailFormat.
     */
    public static final int VIEW_TYPE_LEFT_ALIGN = 0;
    public static final int VIEW_TYPE_FULL_WIDTH = 1;
    public static final int VIEW_TYPE_FULL_WIDTH_FIXED_HEIGHT = 2;
    /**
     * Starts empty, so getItemCount returns 0 until initWith supplies a list; the list is kept by
     * reference, so getStops hands back the very list the caller passed in.
     */
    private List<Stop> stops = new ArrayList<>();
    private boolean itemDisplayKeycode;
    private boolean centerText;
    /**
     * Pixel height applied to rows only when the format is FullWidthFixedHeight; it starts from a
     * dimension resource and updateItemSize replaces it.
     */
    private int itemSize;
    private int itemBGColor;
    private int itemTextColor;
    /**
     * Null until initWith is called; while null, getItemViewType falls through to
     * VIEW_TYPE_FULL_WIDTH and no fixed height is set.
     */
    private ListThumbnailFormat thumbnailFormat;
    private IDataPersistence dataPersistence;
    private BaseItemViewHolder.OnItemClickListener clickListener;
    private BaseItemHolderFactory itemHolderFactory;

    public ListAdapter(Context context, IDataPersistence dataPersistence) {
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.stop_list_full_width_fixed_height);
        this.dataPersistence = dataPersistence;
        itemHolderFactory = new ListItemHolderFactory();
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Display settings are applied on every bind, so a change made by initWith reaches
        // existing and recycled holders when notifyDataSetChanged rebinds them.
        BaseItemViewHolder baseItemViewHolder = itemHolderFactory.makeItem(viewGroup, viewType);
        // Holders report clicks through onClicked rather than to the listener itself, so the
        // listener can be replaced later without touching existing holders.
        baseItemViewHolder.setOnClickListener(this::onClicked);
        return baseItemViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder viewHolder, int position) {
        Stop stop = stops.get(position);
        // Settings go in before updateUi so the stop is drawn with the current colours, alignment
        // and thumbnail format.
        viewHolder.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat);
        viewHolder.updateUi(stop, dataPersistence);

        //If we want a fixed height item, we must update the item height
        if (thumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight) {
            ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
            // The height is written back through setLayoutParams so the row is laid out again at
            // the new size.
            layoutParams.height = itemSize;
            viewHolder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemViewType(int position) {
        //Force left align to one type
        if (thumbnailFormat == ListThumbnailFormat.LeftAlign) return VIEW_TYPE_LEFT_ALIGN;
        // Fixed-height rows keep holders of their own, so the height set on them never reaches
        // the other full-width rows
        if (thumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight) return VIEW_TYPE_FULL_WIDTH_FIXED_HEIGHT;
        // Reached for FullWidthAutoHeight and for a null format.
        return VIEW_TYPE_FULL_WIDTH;
    }

    public void initWith(List<Stop> stops, boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor, ListThumbnailFormat thumbnailFormat) {
        this.stops = stops;
        this.itemDisplayKeycode = itemDisplayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
        // A full rebind is needed because every row depends on the shared settings, not only on
        // its own stop.
        notifyDataSetChanged();
    }

    public List<Stop> getStops() {
        return stops;
    }

    public void setOnItemClickListener(BaseItemViewHolder.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void updateItemSize(int size) {
        this.itemSize = size;
        // Rebinding lets onBindViewHolder write the new height into each fixed-height row.
        notifyDataSetChanged();
    }

    public void setItemHolderFactory(BaseItemHolderFactory factory) {
        // Only holders created after the swap come from the new factory; holders that RecyclerView
        // already keeps stay as they were made.
        itemHolderFactory = factory;
    }

    /**
     * Clicks that arrive before a listener is registered are dropped.
     */
    private void onClicked(Stop stop) {
        if (clickListener != null) {
            clickListener.onItemClicked(stop);
        }
    }
}
