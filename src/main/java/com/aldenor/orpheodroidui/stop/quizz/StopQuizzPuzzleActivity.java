/*
 * Runs a drag-and-drop puzzle in which shuffled picture pieces sit in a scrollable tray and the
 * player drops each one on the grid cell whose key equals the piece's position. initStopActivity
 * loads the pieces and an optional question image, builds tray views as bitmaps arrive, and builds
 * the drop grid with buildDropLayout. A long press hides a piece and shows a floating copy in
 * draggedView. The piece's touch listener then moves that copy, checks the cell under the finger
 * on release, records correct placements in answers and calls startAnswerActivity once every cell
 * is visible. The three SparseArrays share position keys, and a non-null tag on draggedView marks
 * a drag in progress.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.SizeUtils;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.Collections;
import java.util.List;

public class StopQuizzPuzzleActivity extends StopQuizzActivity {
    /**
     * Either the horizontal or the vertical scroll view, whichever the inflated layout holds; a
     * drag locks its scrolling.
     */
    private ILockableScrollView scrollView;
    private ImageView dropImage;
    private AssetPresenter assetPresenter;
    private LinearLayout dropLayout;
    private LinearLayout dragLayout;
    /**
     * Floating copy of the piece being dragged; its tag holds the source piece while a drag is
     * active and is null otherwise.
     */
    private ImageView draggedView = null;
    private List<Image> images;
    /**
     * Piece bitmaps, tray views and drop cells, each keyed by the position number taken from the
     * image description.
     */
    private SparseArray<Bitmap> bitmapsByPosition = new SparseArray<Bitmap>();
    private SparseArray<ImageView> dragViewsByPosition = new SparseArray<ImageView>();
    private SparseArray<ImageView> dropViewsByPosition = new SparseArray<ImageView>();
    /**
     * Grid column count; replaced by the stop's quizz_nb_columns property when it is set.
     */
    private int nbColumn = 2;
    /**
     * Set only when there is no question image, so that onBitmapDownloaded sizes the grid from the
     * piece bitmaps instead.
     */
    private boolean shouldAutosizeDropLayout = false;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);
        setContentView(R.layout.stop_quizz_puzzle);

        assetPresenter = new AssetPresenter();

        questionTextView = (TextView) findViewById(R.id.stop_quizz_puzzle_question);
        dropLayout = (LinearLayout) findViewById(R.id.stop_quizz_puzzle_drop_layout);
        dropImage = (ImageView) findViewById(R.id.stop_quizz_puzzle_drop_image);
        dragLayout = (LinearLayout) findViewById(R.id.stop_quizz_puzzle_drag_layout);
        draggedView = (ImageView) findViewById(R.id.stop_quizz_puzzle_dragged_image);

        questionTextView = (TextView) findViewById(R.id.stop_quizz_puzzle_question);
        questionTextView.setMovementMethod(new ScrollingMovementMethod());
        questionTextView.setText(question);

        // Layout variants hold one of two scroll views under different ids, so the vertical id is
        // tried when the horizontal one is absent.
        scrollView = (ILockableScrollView) findViewById(R.id.stop_quizz_puzzle_drag_scrollview_horizontal);
        if (scrollView == null) {
            scrollView = (ILockableScrollView) findViewById(R.id.stop_quizz_puzzle_drag_scrollview_vertical);
        }

        ((View)scrollView).setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", Color.TRANSPARENT));

        images = TourMLManager.getInstance().getImages(mTour, mStop);
        // Shuffling changes only the tray order; matching uses the position read from each
        // description, not the list index.
        Collections.shuffle(images);
        dragLayout.setWeightSum(images.size());

        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image");
        if(asset != null) {
            // With a question image, the grid loses its background and is resized to the rectangle
            // the bitmap fills inside dropImage, so the cells line up with the picture.
            dropLayout.setBackground(null);
            DownloadManager.getInstance().downloadAsset(this, asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    assetPresenter.getBitmapFromAsset(StopQuizzPuzzleActivity.this, downloadAsset.getAsset(), bitmap -> {
                        if(bitmap == null) return;
                        StopQuizzPuzzleActivity.this.runOnUiThread(() -> {
                            dropImage.setImageBitmap(bitmap);
                            // Posted so that the rectangle is measured after dropImage has been
                            // laid out with the new bitmap.
                            dropImage.post(() -> {
                                Rect imageSrc = ImageFactory.getBitmapRectInsideImageView(dropImage);
                                if(imageSrc != null) {
                                    setDropLayoutSize(imageSrc.width(), imageSrc.height());
                                }
                            });
                        });
                    });
                }
            });
        }
        else{
            shouldAutosizeDropLayout = true;
            dropLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", Color.TRANSPARENT));
        }

        // Each piece bitmap arrives through its own callback, which builds the tray view; the
        // autosize step runs once the tray holds as many positions as there are images.
        for(final Image image : images) {
            assetPresenter.getBitmapFromUri(this, image.uri, bitmap -> {
                int position = getPosition(image);
                bitmapsByPosition.put(position, bitmap);

                int padding = (int) ImageFactory.convertDpToPixel(StopQuizzPuzzleActivity.this, 10);
                int paddingTop = 0;
                int paddingLeft = 0;
                int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                int layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                // A vertical tray pads 10 dp above each piece and stretches it across the width; a
                // horizontal tray pads on the left and stretches it across the height.
                if(dragLayout.getOrientation() == LinearLayout.VERTICAL){
                    paddingTop = padding;
                    layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else{
                    paddingLeft = padding;
                    layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                ImageView imageView = new ImageView(StopQuizzPuzzleActivity.this);
                imageView.setPadding(paddingLeft, paddingTop, 0, 0);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                imageView.setTag(position);
                imageView.setOnTouchListener((v, event) -> StopQuizzPuzzleActivity.this.onTouchDragView(v, event));
                imageView.setOnLongClickListener(v -> StopQuizzPuzzleActivity.this.onLongClickDragView(v));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));

                // Pieces already answered correctly are left out of the tray.
                if(answers != null && answers.get(position+"") != null && answers.get(position+"")) {
                    imageView.setVisibility(View.GONE);
                }

                dragLayout.addView(imageView);

                dragViewsByPosition.put(position, imageView);

                if(dragViewsByPosition.size() == images.size()){
                    onBitmapDownloaded();
                }
            });
        }

        // Cells are built only for positions that already have a bitmap in bitmapsByPosition at
        // this point.
        buildDropLayout();
    }

    private boolean onLongClickDragView(View view){
        // With no drop cells there is nowhere to drop, so no drag starts.
        if(dropViewsByPosition.size() == 0) return false;
        ImageView imageView = (ImageView) view;
        imageView.setVisibility(View.INVISIBLE);

        draggedView.setImageDrawable(imageView.getDrawable());
        draggedView.setTag(view);
        // The dragged copy takes the size of the first drop cell, which assumes all cells are the
        // same size.
        draggedView.getLayoutParams().width = dropViewsByPosition.valueAt(0).getWidth();
        draggedView.getLayoutParams().height = dropViewsByPosition.valueAt(0).getHeight();
        draggedView.requestLayout();

        // Scrolling is locked so that finger moves drag the copy instead of scrolling the tray;
        // ACTION_UP unlocks it.
        scrollView.setScrollingEnabled(false);
        return false;
    }

    private boolean onTouchDragView(View view, MotionEvent e){
        ImageView imageView = (ImageView) view;

        switch (e.getAction())
        {
            case MotionEvent.ACTION_UP:
                if(draggedView.getTag() != null)
                {
                    // The piece's tag is its position and is compared with each cell key. A match
                    // under the release point shows that cell, removes the piece and stores true
                    // for that position; for example, piece 3 released over cell 3.
                    Integer position = (Integer) imageView.getTag();
                    imageView.setVisibility(View.VISIBLE);
                    boolean isVertical = dragLayout.getOrientation() == LinearLayout.VERTICAL;
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(isVertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, isVertical ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));

                    for(int i = 0; i < dropViewsByPosition.size(); ++i){
                        ImageView dropView = dropViewsByPosition.valueAt(i);
                        int dropViewKey = dropViewsByPosition.keyAt(i);
                        if(isPointInView(dropView, (int) e.getRawX(), (int) e.getRawY()))
                        {
                            if(position == dropViewKey)
                            {
                                dropView.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                                answers.put(position+"", true);
                            }
                            else if(isDefeatEnabled()){
                                startAnswerActivity(false);
                            }
                        }
                    }

                    // A cell's visibility is its placed flag: cells start INVISIBLE unless already
                    // answered, so when every cell is VISIBLE, every piece is placed.
                    boolean isAllPlaced = true;
                    for(int i = 0; i < dropViewsByPosition.size(); ++i){
                        if(dropViewsByPosition.valueAt(i).getVisibility() != View.VISIBLE)
                        {
                            isAllPlaced = false;
                        }
                    }

                    if(isAllPlaced){
                        startAnswerActivity(true);
                    }

                    draggedView.setImageDrawable(null);
                    draggedView.setVisibility(View.GONE);
                    draggedView.setTag(null);

                    scrollView.setScrollingEnabled(true);
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (draggedView.getTag() != null) {
                    // Move it
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();
                    // Centres the copy on the finger. Raw coordinates are screen-based, so the
                    // action bar height is taken off the top margin to offset for the bar above
                    // the content.
                    layoutParams.leftMargin = (int) e.getRawX() - (draggedView.getWidth() / 2);
                    layoutParams.topMargin = (int) e.getRawY() - (draggedView.getHeight() / 2) - actionBar.getActionBar().getHeight();
                    draggedView.setVisibility(View.VISIBLE);
                    draggedView.requestLayout();
                }
                break;
        }

        // Returning false lets the view's own touch handling run, and that handling detects the
        // long press that starts a drag.
        return false;
    }

    private void buildDropLayout(){
        String nbColumnStr = TourMLManager.getInstance().getProperty(mStop, "quizz_nb_columns");
        // A non-numeric property value makes parseInt throw NumberFormatException.
        if(nbColumnStr != null) nbColumn = Integer.parseInt(nbColumnStr);

        dropLayout.setWeightSum(nbColumn);

        int nbChildren = 0;
        if(images != null){
            // Rounded up: for example 5 images in 2 columns gives 3 rows, so every piece gets a
            // drop cell.
            nbChildren = (images.size() + nbColumn - 1) / nbColumn;
        }

        // Cells fill column by column with consecutive keys. With 2 columns and 5 images, column 0
        // gets keys 0 to 2 and column 1 gets keys 3 to 5; key 5 has no bitmap and is skipped.
        int indice = 0;
        for(int i = 0; i < nbColumn; ++i) {
            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            layout.setLayoutParams(params);
            layout.setWeightSum(nbChildren);
            layout.setOrientation(LinearLayout.VERTICAL);
            
            for (int j = 0; j < nbChildren; ++j) {
                // A missing bitmap leaves its cell out but still advances indice, so later cells
                // keep their keys.
                if(bitmapsByPosition.get(indice) == null)
                {
                    indice++;
                    continue;
                }

                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setAdjustViewBounds(false);
                imageView.setImageBitmap(bitmapsByPosition.get(indice));
                imageView.setBackgroundColor(Color.GREEN);
                
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                params2.weight = 1.0f;
                imageView.setLayoutParams(params2);

                layout.addView(imageView);

                // Unanswered cells stay INVISIBLE but keep their space in the weighted column, so
                // the grid keeps its shape until pieces are placed.
                if(answers == null || answers.get(indice+"") == null || !answers.get(indice+"")) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                dropViewsByPosition.put(indice, imageView);
                indice++;
            }

            dropLayout.addView(layout);
        }
    }

    private int getPosition(Image image){
        // The position is the number StringFormat extracts from the description; every SparseArray
        // key and answers key derives from it.
        return StringFormat.getNumberFromString(image.description);
    }

    private boolean isPointInView(View view, int x, int y){
        int[] loc = new int[2];
        // Builds the view's rectangle in screen coordinates so it can be compared with the raw
        // touch point.
        view.getLocationOnScreen(loc);

        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight()).contains(x, y);
    }

    private void setDropLayoutSize(int width, int height){
        // The cast requires dropLayout's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dropLayout.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        dropLayout.setLayoutParams(layoutParams);
        dropLayout.requestLayout();
    }

    private void onBitmapDownloaded(){
        // Runs at most once, and only when there is no question image.
        if(!shouldAutosizeDropLayout) return;
        shouldAutosizeDropLayout = false;

        if(bitmapsByPosition == null || bitmapsByPosition.size() == 0) return;

        final View dropContainer = findViewById(R.id.stop_quizz_puzzle_drop_container);
        dropContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the size is computed once, after the container has
                // its laid-out size.
                dropContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int layoutWidth = dropContainer.getWidth();
                int layoutHeight = dropContainer.getHeight();
                // Example: 4 bitmaps in 2 columns of 100x80 pieces give 2 rows and a 200x160 grid,
                // which fitSizeInContainer fits to the container's size. The size of the bitmap at
                // key 0 stands for every piece.
                int nbChildren = bitmapsByPosition.size() / nbColumn;

                int widthChild = nbColumn * bitmapsByPosition.get(0).getWidth();
                int heightChild = nbChildren * bitmapsByPosition.get(0).getHeight();

                Point dropLayoutSize = SizeUtils.fitSizeInContainer(new Point(widthChild, heightChild), new Point(layoutWidth, layoutHeight));

                setDropLayoutSize(dropLayoutSize.x, dropLayoutSize.y);
            }
        });
    }
}
