/*
 * Renders each favorite as a row with a title, optional artist and date lines and an image. Row
 * views are reused, and their child views are looked up once and kept in a holder stored as the
 * row's tag.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;

public class FavoritesAdapter extends ArrayAdapter<FavoritesItem> {


    FavoritesAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout; the list starts empty
        // and FavoritesActivity fills it.
        super(context, 0, new ArrayList<FavoritesItem>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            // Layout
            result = LayoutInflater.from(getContext()).inflate(R.layout.favorites_item, parent, false);
        }

        // StopHolder
        StopHolder holder = (StopHolder) result.getTag();
        // A recycled row already carries its holder, so the child lookups happen only once per
        // inflated view.
        if (holder == null) {
            holder = new StopHolder();
            holder.title = result.findViewById(R.id.favorites_title);
            holder.artiste = result.findViewById(R.id.favorites_artiste);
            holder.date = result.findViewById(R.id.favorites_date);
            holder.image = result.findViewById(R.id.favorites_image);

            result.setTag(holder);
        }

        FavoritesItem item = getItem(position);
        holder.title.setText(item.title);
        // A null image clears any bitmap left over from the row's previous use.
        holder.image.setImageBitmap(item.image);
        boolean hasSubtitle = false;

        if (item.date != null) {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(item.date);
            hasSubtitle = true;
        } else {
            // GONE also removes the line's space, so rows without a date stay compact.
            holder.date.setVisibility(View.GONE);
        }

        if (item.artiste != null) {
            holder.artiste.setVisibility(View.VISIBLE);
            holder.artiste.setTypeface(null, Typeface.BOLD);
            holder.artiste.setText(item.artiste);
            hasSubtitle = true;
        } else {
            // Hidden the same way as the date when no artist is known.
            holder.artiste.setVisibility(View.GONE);
        }

        // Title italic if a date or an artist is available, normal if only the title is available.
        if (hasSubtitle) {
            holder.title.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }

        return result;
    }

    /**
     * Caches the four child views of one row.
     */
    private class StopHolder {
        TextView title;
        TextView artiste;
        TextView date;
        ImageView image;
    }
}
