/*
 * Builds the stop card screen. It moves the inherited image pager, indicator and arrows into a
 * media area at the top, puts a video thumbnail at gallery position 0 when the stop has a video,
 * fills the cartel text views and the description and transcription web views, and appends one
 * list of linked stops for each "list" asset. initStopActivity assigns rootView and
 * stopAudioLayout, which onResume, onConfigurationChanged, updateViewPager and updateGalleryHeight
 * all read. Gallery height is recomputed from layout listeners once the root view has real
 * dimensions. Taps open the video, the fullscreen image viewer or a linked stop, and finished
 * media may jump to another stop.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StopCardActivity extends StopAudioActivity {

    /**
     * Fraction of the root view height given to the media area when it is not sized from a single
     * image; for example, a 1000 px tall root gives a 600 px media area.
     */
    protected double slideshowHeightRatio = 0.6;

    /**
     * Video asset of the stop; when non-null, taps on gallery position 0 open the video screen
     * instead of the image viewer.
     */
    private Asset assetVideo;

    /**
     * Kept so updateViewPager can put the thumbnail back at index 0 each time it rebuilds the
     * bitmap list.
     */
    private Bitmap videoThumbnail;

    private AssetPresenter assetPresenter = new AssetPresenter();

    /**
     * Read once per setup and parsed with Integer.parseInt, so it must hold a decimal integer
     * color; used for the separators and as the last fallback for list backgrounds.
     */
    protected String tourColor = null;

    /**
     * Its measured height and width drive updateGalleryHeight; assigned at the end of
     * initStopActivity.
     */
    protected View rootView;

    /**
     * Holds the moved pager views and is the view whose height updateGalleryHeight sets; while it
     * is null, updateViewPager defers to the parent implementation.
     */
    protected RelativeLayout stopAudioLayout;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        // Parent setup runs first; the rest of this method reads fields it doesn't assign, such as
        // mTour, mStop, images, mViewPager and mediaController.
        super.initStopActivity(savedInstanceState);

        // Every view looked up below comes from the stop_card layout set here.
        setContentView(R.layout.stop_card);

        tourColor = TourMLManager.getInstance().getProperty(mTour, "tour_color");

        /**
         * Scrollview XML reference
         */
        ScrollView scrollView = (ScrollView)findViewById(R.id.stop_card_scrollview);
        // Keeps the scrollbar visible instead of fading it out.
        scrollView.setScrollbarFadingEnabled(false);

        /**
         * Layout inside scrollview
         */
        LinearLayout scrollLayout = (LinearLayout)findViewById(R.id.stop_card_scroll_layout);

        /**
         * Media gallery
         */
        if (imagePagerAdapter == null) {
            // An empty adapter lets the options below be set before any bitmap is available.
            imagePagerAdapter = new ImagePagerAdapter(new ArrayList<>());
        }

        // fullscreen image
        String imageFullScreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");

        imagePagerAdapter.setImageFullScreen(true);
        // Only the text "true", in any letter case, enables fullscreen images; null or any other
        // value turns it off.
        if (imageFullScreen != null && imageFullScreen.toLowerCase().equals("true")){
            imagePagerAdapter.setImageFullScreen(true);
        }
        else{
            imagePagerAdapter.setImageFullScreen(false);
        }

        // scaling option
        String imageScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        // Without the property the adapter keeps its own scaling type; updateGalleryHeight later
        // treats "crop" as a reason not to size from the image.
        if (imageScalingType != null)
            imagePagerAdapter.setImageScalingType(imageScalingType);

        imagePagerAdapter.setOnSingleFlingListener(null);

        stopAudioLayout = (RelativeLayout)findViewById(R.id.stop_card_stop_audio_layout);

        /**
         * Move slideshow as media is audio or video
         */
        mLayout.removeView(mViewPager);
        // Each view is detached from mLayout before it is added to stopAudioLayout, because
        // Android rejects adding a view that still has a parent; adding the pager first puts the
        // indicator and arrows above it in drawing order.
        mLayout.removeView(mIndicator);
        mLayout.removeView(arrowLeft);
        mLayout.removeView(arrowRight);

        stopAudioLayout.addView(mViewPager);
        stopAudioLayout.addView(mIndicator);
        stopAudioLayout.addView(arrowLeft);
        stopAudioLayout.addView(arrowRight);

        switchImageRunning = true;

        /**
         * Video
         */
        assetVideo = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");

        if (assetVideo != null) {
            // The thumbnail is only looked up when the stop has a video.
            Asset assetThumbnail = TourMLManager.getInstance().getAsset(mTour, mStop, "video_thumbnail");

            if (assetThumbnail != null) {
                // Runs when the thumbnail bitmap is ready, possibly after other images are already
                // in the adapter.
                assetPresenter.getBitmapFromAsset(this, assetThumbnail, bitmap -> {
                    videoThumbnail = bitmap;
                    List<Bitmap> bitmaps = imagePagerAdapter.getBitmaps();
                    // Inserting at index 0 gives the video the first page, which the click
                    // listener below relies on; images already present shift right by one.
                    bitmaps.add(0, bitmap);

                    imagePagerAdapter.setBitmaps(bitmaps);
                    imagePagerAdapter.notifyDataSetChanged();

                    // Setting the adapter again and rebinding the indicator makes both pick up the
                    // new page count.
                    mViewPager.setAdapter(imagePagerAdapter);
                    mIndicator.setViewPager(mViewPager);
                });
            }
        }

        /**
         * Video controls
         */
        RelativeLayout mediaControllerLayout = (RelativeLayout)findViewById(R.id.stop_card_mediacontroller);
        // With a controller, it is anchored to the card's controller layout and kept displayed;
        // without one, that layout is collapsed so it takes no space.
        if(mediaController != null) {
            mediaController.setAnchorView(mediaControllerLayout);
            mediaController.forceKeepDisplaying();
        }
        else {
            mediaControllerLayout.setVisibility(View.GONE);
        }

        /**
         * Hide media layout if no media
         */
        int numImages = images.size();
        // The video counts as one media item, so a stop with no images but a video keeps the media
        // area visible, while zero images and no video hides it.
        if (assetVideo != null) {
            numImages++;
        }

        stopAudioLayout.setVisibility(numImages > 0 ? View.VISIBLE : View.GONE);

        // click on image/video
        imagePagerAdapter.setOnClickListener(v -> {
            // Page index at the moment of the tap; with a video, 0 is the thumbnail.
            int position = mViewPager.getCurrentItem();

            if (assetVideo != null && position == 0) {
                Intent stopVideoIntent = new Intent(this, StopVideoActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing video activity and removes any
                // activities above it in the task.
                stopVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                stopVideoIntent.putExtra("stop", mStop.getId());
                startActivity(stopVideoIntent);
            }
            else {
                // The viewer receives tour and stop ids, the pager position and a single-image
                // flag, and false for EXTRA_STOP_PAUSE_AUDIO.
                Intent slideShowIntent = new Intent(this, StopImageFullScreenActivity.class);
                slideShowIntent.putExtra("tour", mTour.getId());
                slideShowIntent.putExtra("stop", mStop.getId());
                slideShowIntent.putExtra("images_type", "image");
                slideShowIntent.putExtra("position", position);
                slideShowIntent.putExtra("display_only_one_image", true);
                slideShowIntent.putExtra("EXTRA_FORCE_IMAGE_TO_FIT", true);
                slideShowIntent.putExtra("stack", true);
                slideShowIntent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false);
                startActivity(slideShowIntent);
            }
        });

        /**
         * Remove background color to pager indicator
         */
        if (mIndicator != null)
            mIndicator.setBackgroundColor(Color.TRANSPARENT);

        /**
         * Cartel
         */
        LinearLayout cartelLayout = (LinearLayout)findViewById(R.id.stop_card_cartel);

        /**
         * Cartel text views
         */
        TextView cartelTitle = (TextView)findViewById(R.id.stop_card_cartel_title);
        TextView cartelAuthor = (TextView)findViewById(R.id.stop_card_cartel_author);
        TextView cartelAuthorInfos = (TextView)findViewById(R.id.stop_card_cartel_author_infos);
        TextView cartelDate = (TextView)findViewById(R.id.stop_card_cartel_date);
        TextView cartelTechniques = (TextView)findViewById(R.id.stop_card_cartel_techniques);
        TextView cartelDimensions = (TextView)findViewById(R.id.stop_card_cartel_dimensions);
        TextView cartelCopyright = (TextView)findViewById(R.id.stop_card_cartel_copyright);

        /**
         * Separators
         */
        RelativeLayout separatorCartel = (RelativeLayout)findViewById(R.id.stop_card_cartel_separator);
        RelativeLayout separatorDescription = (RelativeLayout)findViewById(R.id.stop_card_description_separator);
        RelativeLayout separatorTranscription = (RelativeLayout)findViewById(R.id.stop_card_audio_transcription_separator);

        if (tourColor != null) {
            // The same decimal color string is parsed for each of the three separators.
            separatorCartel.setBackgroundColor(Integer.parseInt(tourColor));
            separatorDescription.setBackgroundColor(Integer.parseInt(tourColor));
            separatorTranscription.setBackgroundColor(Integer.parseInt(tourColor));
        }

        /**
         * Display cartel
         */
        updateTextViewProperty(cartelTitle, "cartel_title");
        // Each call renders the stop property as HTML and shows the view, or hides the view when
        // the property is missing.
        updateTextViewProperty(cartelAuthor, "cartel_author");
        updateTextViewProperty(cartelAuthorInfos, "cartel_author_infos");
        updateTextViewProperty(cartelDate, "cartel_date");
        updateTextViewProperty(cartelTechniques, "cartel_techniques");
        updateTextViewProperty(cartelDimensions, "cartel_dimensions");
        updateTextViewProperty(cartelCopyright, "cartel_copyright");

        /**
         * Background color of the whole poi
         */
        String colorPoi = TourMLManager.getInstance().getProperty(mStop, "poi_bg_color");
        // A decimal integer color applied behind the whole scrolling content; without the property
        // the layout's own background stays.
        if (colorPoi != null) {
            int color = Integer.parseInt(colorPoi);
            scrollView.setBackgroundColor(color);
        }

        /**
         * Webview - Description
         */
        WebView wvDescription = (WebView)findViewById(R.id.stop_card_description);
        // A missing html property hides the description view entirely.
        String textHtml = TourMLManager.getInstance().getProperty(mStop, "html");

        if (textHtml == null)
            wvDescription.setVisibility(View.GONE);
        else {
            // Passes the body text size and web view padding dimension ids to
            // StringFormat.embbedHTMLString before the HTML is loaded.
            textHtml = StringFormat.embbedHTMLString(textHtml, this, R.dimen.textBody1, R.dimen.webviewPadding);

            WebSettings settings = wvDescription.getSettings();
            settings.setBuiltInZoomControls(false);
            // A transparent web view lets the poi_bg_color set on the scroll view show through.
            wvDescription.setBackgroundColor(Color.TRANSPARENT);
            wvDescription.loadData(textHtml, "text/html", "utf-8");
        }

        /**
         * Display audio transcription
         */
        WebView wvTranscription = (WebView)findViewById(R.id.stop_card_audio_transcription);

        // if property theme_card_display_audiotranscription_button_in_mediacontroller is set, the audio transcription will be displayed in a popup
        if (ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller") || mDescription == null)
            wvTranscription.setVisibility(View.GONE);
        else {
            // The transcription appears inline only when the theme property is unset and
            // mDescription is non-null; this matches hasDescription, which then returns false. The
            // field itself is overwritten with the wrapped HTML.
            mDescription = StringFormat.embbedHTMLString(mDescription, this, R.dimen.textBody1, R.dimen.webviewPadding);

            WebSettings settings = wvTranscription.getSettings();
            settings.setBuiltInZoomControls(false);
            wvTranscription.setBackgroundColor(Color.TRANSPARENT);
            wvTranscription.loadData(mDescription, "text/html", "utf-8");
        }

        /**
         * List
         */
        List<Asset> assets = TourMLManager.getInstance().getAssets(mTour, mStop, "list");

        /**
         * Lists
         */
        for (int i = 0; i < assets.size(); i++) {
            // The 0-based index is passed on; createList turns it into the 1-based number used in
            // property names.
            Asset assetList = assets.get(i);
            LinearLayout list = createList(assetList, i);
            scrollLayout.addView(list);
        }

        /**
         * True if cartel is displayed
         */
        String cartelContent = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("cartel_title", "cartel_author", "cartel_author_infos", "cartel_date", "cartel_techniques", "cartel_dimensions", "cartel_copyright"));
        // A null result from the seven-name cartel lookup hides the cartel block. The description
        // separator is always hidden. The cartel separator stays only when cartel and description
        // are both present, and the transcription separator only when the transcription is shown
        // and the cartel or description is too. For example, no cartel with a description and a
        // transcription hides the cartel separator but keeps the transcription separator.
        if (cartelContent == null)
            cartelLayout.setVisibility(View.GONE);


        /**
         * Hide description separator
         */
        separatorDescription.setVisibility(View.GONE);

        /**
         * Hide cartel and description separator
         */
        if (cartelContent == null || wvDescription.getVisibility() == View.GONE)
            separatorCartel.setVisibility(View.GONE);

        /**
         * Hide audio transcription separator
         */
        if (wvTranscription.getVisibility() == View.GONE || (cartelContent == null && wvDescription.getVisibility() == View.GONE))
            separatorTranscription.setVisibility(View.GONE);

        /**
         * Display menuPlus if it is available
         */
        actionBar.initMenuPlus(TourMLManager.getInstance().getCurrentApplication(), mTour, mStop);

        // Must be assigned before onResume or onConfigurationChanged run, since both dereference
        // it.
        rootView = findViewById(R.id.stop_card_root_layout);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // fix height at startup
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // A global layout callback runs after a layout pass, when rootView has real
            // dimensions; removing it on the first call sizes the gallery once per resume.
            @Override
            public void onGlobalLayout() {

                // Ensure you call it only once :
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateGalleryHeight();
            }

        });

        /**
         * Register analytics
         */
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The same string resource is passed as both screen name and screen class override.
        mFirebaseAnalytics.setCurrentScreen(this,
                getResources().getString(R.string.analytics_screen_poi_card),
                getResources().getString(R.string.analytics_screen_poi_card));

    }

    @Override
    public boolean hasDescription() {
        // Returns false unless the theme shows the transcription button in the media controller;
        // otherwise the parent's answer is used. This is the inverse of the inline transcription
        // condition in initStopActivity.
        if (!ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller"))
            return false;
        else
            return super.hasDescription();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // fix height immediately after rotation
        final int oldHeight = rootView.getHeight();
        // Dimensions before the configuration change; the listener below compares against them to
        // detect the new layout.
        final int oldWitdh = rootView.getWidth();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed once either dimension has changed; until then every
                // layout pass recomputes the gallery height.
                if (rootView.getHeight() != oldHeight || rootView.getWidth() != oldWitdh) {
                    // Ensure you call it only once :
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                updateGalleryHeight();
            }

        });
    }

    /**
     * Images that load once the card is built go into the card's own gallery adapter, which keeps
     * its click listener and the video thumbnail at position 0.
     */
    @Override
    protected void updateViewPager() {
        // Before initStopActivity has built the media area there is nowhere to put the card
        // gallery, so the parent's behavior applies.
        if (stopAudioLayout == null) {
            super.updateViewPager();
            return;
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        // Putting the thumbnail first keeps the video at position 0, as the click listener
        // expects.
        if (videoThumbnail != null)
            bitmaps.add(videoThumbnail);
        for (Image image : images)
            bitmaps.add(image.bitmap);
        imagePagerAdapter.setBitmaps(bitmaps);
        imagePagerAdapter.notifyDataSetChanged();
        // The adapter is attached only when the pager has none, so an already attached adapter is
        // only notified.
        if (mViewPager.getAdapter() == null)
            mViewPager.setAdapter(imagePagerAdapter);
        updateArrowsAndBubblesVisibility();
    }

    @Override
    public void onMediaCompletion() {
        // Either property can name the id of a stop to open when playback ends.
        List<String> listMediaCompletionProperty = Arrays.asList("video_open_poi_when_media_finished",
                "audio_open_poi_when_media_finished");

        String strGotoPoiWhenMediaFinished = TourMLManager.getInstance().getProperty(mStop, listMediaCompletionProperty);

        Stop gotoPoiWhenMediaFinished = null;
        // An id that matches no stop in the tour yields null, and no stop is opened.
        if (strGotoPoiWhenMediaFinished != null)
            gotoPoiWhenMediaFinished = TourMLManager.getInstance().getStopById(mTour, strGotoPoiWhenMediaFinished);

        if (gotoPoiWhenMediaFinished != null) {
            // Verify that the stop activity intent can be created
            Intent intent = StopIntentFactory.createStopActivityIntent(this, gotoPoiWhenMediaFinished);

            // A null intent means the factory has no activity for that stop, and the card stays
            // open.
            if (intent != null)
                StopCardActivity.this.startActivity(intent);
        }

        // rewind video for later
        seekTo(0);
    }

    private void updateTextViewProperty(TextView textView, String property) {
        // The property value is rendered as HTML, so markup in cartel fields is kept.
        String content = TourMLManager.getInstance().getProperty(mStop, property);
        if (content != null) {
            textView.setText(Html.fromHtml(content));
            textView.setVisibility(View.VISIBLE);
        }
        else
            textView.setVisibility(View.GONE);
    }

    private LinearLayout createList(Asset listAsset, int listNb) {
        // Converts the 0-based index to a 1-based list number, so the first list reads
        // card_list1_* properties and the second card_list2_*.
        listNb += 1;

        /**
         * Retrieve poi_ref from list asset
         */
        List<Property> propertyList = listAsset.getPropertySet().getList();
        List<Stop> stops = new ArrayList<>();
        String listTitle = null;

        // Properties are read in order: a later list_title replaces an earlier one, and each
        // poi_ref that resolves to a stop is appended, so list order follows property order and
        // unknown ids are skipped.
        for (Property property : propertyList) {
            if (property.getName().equalsIgnoreCase("list_title"))
                listTitle = property.getProperty();
            else if (property.getName().equalsIgnoreCase("poi_ref")) {
                Stop stop = TourMLManager.getInstance().getStopById(mTour, property.getProperty());
                if (stop != null)
                    stops.add(stop);
            }
        }

        Integer textColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + listNb + "_text_color");
        // Precedence: per-list stop property, then the theme property, then its older spelling, then
        // white.
        int color = Color.WHITE;
        if(textColor != null)
            color = textColor;
        else if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null)
            color = ThemeManager.getInstance().getProperty("theme_list_item_text_color");
        else if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) // for retrocompatibility
            color = ThemeManager.getInstance().getProperty("theme_listitem_text_color");


        Integer background = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + listNb + "_bg_color");
        // Same precedence as the text color, falling back to the tour color, then to transparent.
        int bg = Color.TRANSPARENT;
        if (background != null)
            bg = background;
        else if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null)
            bg = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
        else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) // for retrocompatibility
            bg = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
        else if (tourColor != null)
            bg = Integer.parseInt(tourColor);

        ListThumbnailFormat thumbnailFormat = null;

        // The theme format is the default and the per-list property overrides it; both values must
        // match a ListThumbnailFormat constant name exactly, as Enum.valueOf requires.
        if (ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type") != null)
            thumbnailFormat = ListThumbnailFormat.valueOf(ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type"));

        // When neither source is set, the format stays null and getListItemView uses only the
        // per-list scaling type.
        String propThumbnailFormat = TourMLManager.getInstance().getProperty(mStop, "card_list" + listNb + "_thumbnail_type");
        if (propThumbnailFormat != null) {
            thumbnailFormat = ListThumbnailFormat.valueOf(propThumbnailFormat);
        }

        // get scaling option
        String scalingType = TourMLManager.getInstance().getProperty(mStop, "card_list" + listNb + "_image_scaling_type");

        /**
         * Inflate view
         */
        LinearLayout listLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.stop_card_list, null, false);

        /**
         * Get inflated layout
         */
        LinearLayout layout = (LinearLayout)listLayout.findViewById(R.id.stop_card_list_layout);

        /**
         * List title
         */
        TextView textViewListTitle = (TextView)listLayout.findViewById(R.id.stop_card_list_title);
        // A null or empty title hides the title view.
        if (listTitle != null && !listTitle.isEmpty()) {
            textViewListTitle.setText(listTitle);
            textViewListTitle.setBackgroundColor(Color.TRANSPARENT);
        }
        else
            textViewListTitle.setVisibility(View.GONE);

        /**
         * Hide layout if there is no child
         */
        if (stops.size() <= 0)
            listLayout.setVisibility(View.GONE);
        else {
            // With no resolved stops the whole list is hidden and no item views are built.
            for (int i = 0; i < stops.size(); i++) {
                // Set list item template
                Stop stopPoi = stops.get(i);
                View viewListItem = getListItemView(stopPoi, layout, thumbnailFormat, scalingType, bg, color);

                if (viewListItem != null) {
                    // margin between items
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Bottom margins go only between items: with three stops, the first two get
                    // the divider height and the last gets none.
                    if(i < stops.size()-1)
                        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.list_item_divider_height));

                    // getListItemView never returns null here, so the check above only guards
                    // against overrides.
                    layout.addView(viewListItem, params);
                }

            }
        }

        return listLayout;
    }

    /**
     * Update gallery height: follows the image ratio when there is a single
     * non-cropped item, otherwise a ratio of the root view height
     */
    protected void updateGalleryHeight() {

        // The single-image sizing is enabled per build through a boolean resource.
        boolean adjustCardGalleryHeightOneItem = getResources().getBoolean(R.bool.card_adjust_gallery_height_if_one_item);
        boolean hasSingleAsset = imagePagerAdapter.getCount() == 1;

        String imageScalingType = imagePagerAdapter.getImageScalingType();
        if(imageScalingType == null)
            imageScalingType = "";

        // Sizes from the image only when the adapter has one page, the resource flag is on and the
        // scaling type is not "crop"; otherwise the root height ratio is used.
        if(hasSingleAsset && adjustCardGalleryHeightOneItem && !imageScalingType.equalsIgnoreCase("crop")) {
            // Height-to-width ratio of the only bitmap; for example, 800 wide and 600 high gives
            // 0.75, so a 1000 px wide media area becomes 750 px tall.
            float ratio = (float)imagePagerAdapter.getBitmaps().get(0).getHeight()/imagePagerAdapter.getBitmaps().get(0).getWidth();
            ViewGroup.LayoutParams params = stopAudioLayout.getLayoutParams();
            params.height = (int)(ratio * stopAudioLayout.getWidth());
            stopAudioLayout.setLayoutParams(params);
        }
        else {
            ViewGroup.LayoutParams params = stopAudioLayout.getLayoutParams();
            // For example, a 1200 px root with the default 0.6 ratio gives a 720 px media area.
            params.height = (int) (rootView.getHeight() * slideshowHeightRatio);
            stopAudioLayout.setLayoutParams(params);
        }

        /**
         * Reset scroll
         */
        ScrollView scrollView = (ScrollView)findViewById(R.id.stop_card_scrollview);
        // Resizing can leave the scroll view offset, so it returns to the top.
        scrollView.scrollTo(0, 0);

    }

    /**
     * Set list item template (left align or full width)
     * @param stop
     */
    protected View getListItemView(Stop stop, LinearLayout list, ListThumbnailFormat thumbnailFormat, String scalingType, int bgColor, int textColor) {

        /**
         * Create view from template (left align or fullwidth)
         */
        View listItemView;

        // The stop's poi_thumbnail asset both chooses the template and supplies the vignette
        // image.
        Asset assetThumbnail = TourMLManager.getInstance().getAsset(mTour, stop, "poi_thumbnail");

        // The left-aligned template is used when there is no thumbnail or the format is LeftAlign;
        // any other case, including a null format with a thumbnail, uses the full-width template.
        if (assetThumbnail == null || thumbnailFormat == ListThumbnailFormat.LeftAlign){
            listItemView = getLayoutInflater().inflate(R.layout.stop_list_item_left_align, list, false);

            // remove useless webview
            listItemView.findViewById(R.id.list_item_webview).setVisibility(View.GONE);

            // bg color (main card color if not set)
            listItemView.findViewById(R.id.list_item_layout).setBackgroundColor(bgColor);
        }
        else {
            listItemView = getLayoutInflater().inflate(R.layout.stop_list_item_full_width, list, false);

            // bg color (main card color if not set)
            listItemView.findViewById(R.id.list_item_text).setBackgroundColor(bgColor);

            View viewHideLabel = listItemView.findViewById(R.id.list_item_view_gradient);
            // The gradient view is shown only when the background alpha is 0; any color with some
            // opacity hides it.
            if(Color.alpha(bgColor) <= 0)
                viewHideLabel.setVisibility(View.VISIBLE);
            else
                viewHideLabel.setVisibility(View.GONE);
        }

        // The progress bar in the template is always hidden on the card.
        listItemView.findViewById(R.id.list_item_progressbar).setVisibility(View.GONE);

        /**
         * Image scaling type
         */
        if (thumbnailFormat == ListThumbnailFormat.LeftAlign || thumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight)
            scalingType = "center crop";
        else if (thumbnailFormat == ListThumbnailFormat.FullWidthAutoHeight)
            scalingType = "auto height";

        /**
         * Vignette
         */
        ImageView vignette = (ImageView)listItemView.findViewById(R.id.list_item_vignette);
        // LeftAlign and FullWidthFixedHeight force center crop and FullWidthAutoHeight forces auto
        // height; with a null format the per-list scaling type stays, and an unknown string leaves
        // the template's scale type.
        vignette.setVisibility(View.VISIBLE);
        if (scalingType != null) {
            if (scalingType.equalsIgnoreCase("fit xy"))
                vignette.setScaleType(ImageView.ScaleType.FIT_XY);
            else if (scalingType.equalsIgnoreCase("fit center"))
                vignette.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else if (scalingType.equalsIgnoreCase("center crop"))
                vignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else if (scalingType.equalsIgnoreCase("auto height")){
                // Auto height stretches the image to the full width and lets the view height wrap
                // the content.
                vignette.setScaleType(ImageView.ScaleType.FIT_XY);
                vignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        /**
         * Vignette image
         */
        if (assetThumbnail != null) {
            // The bitmap arrives through a callback, so the item is added to the list before its
            // image is set.
            assetPresenter.getBitmapFromAsset(this, assetThumbnail,
                    bitmap -> {

                        vignette.setImageBitmap(bitmap);

                    });
        }
        else {
            // Without a thumbnail the vignette is hidden, even though it was made visible above.
            vignette.setVisibility(View.GONE);
        }

        /**
         * Title
         */
        TextView labelView = (TextView)listItemView.findViewById(R.id.list_item_text);

        //KEYCODE
        String text = getListItemTitle(stop);
        // The title may carry the keycode prefix built by getListItemTitle.
        labelView.setText(text);

        // The list text color from createList's precedence chain is applied to each label.
        labelView.setTextColor(textColor);

        // if label is empty, hide textview but don't remove it (layout)
        if(labelView.getText().length() == 0)
            labelView.setVisibility(View.INVISIBLE);

        /**
         * Add click listener
         */
        listItemView.setOnClickListener(v -> onListItemClicked(stop));

        // The item view is returned unattached; createList adds it with its margin params.
        return listItemView;
    }

    protected void onListItemClicked(Stop stopPoi) {
        Intent intent = StopIntentFactory.createStopActivityIntent(this, stopPoi);
        // Without an intent nothing happens and audio keeps its current state.
        if (intent == null)
            return;
        startActivity(intent);

        // pause current audio
        if (mediaPlayerController != null){
            // Playback is paused after the new stop is started, and the controller's display is
            // refreshed when there is one.
            mediaPlayerController.pause();
            if(mediaController != null){
                mediaController.updateStates();
            }
        }
    }

    private String getListItemTitle(Stop stopPoi){
        /**
         * KEYCODE
         */
        String text = stopPoi.getTitle();
        // A null title becomes an empty string, which getListItemView then hides with INVISIBLE.
        if(text == null)
            text = "";

        String keycode = TourMLManager.getInstance().getProperty(stopPoi, "keycode");

        // A keycode of "-1" counts as no keycode.
        if (keycode != null && !keycode.equals("-1")) {
            boolean keycodeFullCard = TourMLManager.getInstance().isProperty(stopPoi, "poi_display_keycode");
            boolean keycodeList = TourMLManager.getInstance().isProperty(mStop, "list_display_keycode");

            // The keycode is shown when either the linked stop sets poi_display_keycode or this
            // card sets list_display_keycode; for example, keycode 12 and title "Hall" give "12 -
            // Hall", and an empty title gives just "12".
            if (keycodeList || keycodeFullCard) {
                if (stopPoi.getTitle() != null && !stopPoi.getTitle().isEmpty())
                    text =  keycode + " - " + stopPoi.getTitle();
                else
                    text =  keycode;
            }
        }

        return text;
    }

}
