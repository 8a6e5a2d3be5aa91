/*
 * A list row with a title and a square thumbnail for an asset. initWith clears the title; if the
 * asset or the persistence is missing, it shows the placeholder text when one is given and stops.
 * Otherwise it looks up the asset's first source URI through the persistence layer and, in the
 * asynchronous callback, loads the stored file into the thumbnail with Picasso.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ui.SquareImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MapListItemView extends RelativeLayout {

    private TextView txtTitle;

    private SquareImageView imgThumbnail;

    public MapListItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_map_list_item, this, true);
        this.txtTitle = (TextView) findViewById(R.id.map_list_item_txt_title);
        this.imgThumbnail = (SquareImageView) findViewById(R.id.map_list_item_img_thumbnail);
    }

    public void initWith(Asset asset, String placeholderText, IDataPersistence dataPersistence) {
        // Cleared first, so a reused row never keeps an earlier title.
        this.txtTitle.setText("");
        if (asset == null || dataPersistence == null) {
            if (placeholderText != null) {
                this.txtTitle.setText(placeholderText);
            }
            return;
        }

        // Only the first source is used; an empty source list makes get(0) throw
        // IndexOutOfBoundsException.
        String uri = asset.getSourceList().get(0).getUri();
        dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                // When no stored source is found, the thumbnail is left unchanged.
                if (sourceDB == null) {
                    return;
                }
                File file = new File(sourceDB.getFilePath());
                Picasso.get().load(file).into(imgThumbnail);
            }
        });
    }
}
