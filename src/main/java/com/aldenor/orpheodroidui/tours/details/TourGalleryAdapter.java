/*
 * Supplies the pages of a ViewPager gallery, one per Image in the list it holds. Each page is
 * inflated from a layout, and Picasso loads its picture from the Image's uri, read as a local
 * file. The page is then added to the container and returned as its own key, which
 * isViewFromObject matches by identity. A destroyed page is removed from the container and its
 * view tree unbound recursively, and setImages swaps the list and makes the pager re-read the
 * count.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class TourGalleryAdapter extends PagerAdapter {

    /***********
     * MEMBERS *
     ***********/

    private List<Image> images;

    /**********************
     * CTOR & LIFE CYCLES *
     **********************/

    public TourGalleryAdapter(List<Image> images) {
        this.images = images;
    }

    /*************
     * OVERRIDES *
     *************/

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_tour_gallery_item,
                container, false);

        // A null entry returns the freshly inflated page before any image is loaded.
        Image item = images.get(position);
        if (item == null) {
            return view;
        }

        ImageView img = view.findViewById(R.id.tour_gallery_item_img);

        Picasso.get().load(new File(item.uri))
                .into(img);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Release drawable callbacks and child views of the removed page
        unbindDrawables(view);
    }

    /**
     * Walks the view tree depth first and detaches each background drawable's callback so it no
     * longer points back at its view. Children are visited before removeAllViews empties the
     * group, since afterwards the loop would find none.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }

    public void setImages(List<Image> images) {
        this.images = images;
        notifyDataSetChanged();
    }
}
