/*
 * Shows pictures as a grid of equal thumbnails in a RecyclerView. The constructor derives one cell
 * size from the screen width, the column count and two dimension resources. onCreateViewHolder
 * stamps that size onto every inflated cell, and onBindViewHolder passes the same width and height
 * to the thumbnail loader so images can be fetched at cell size. Taps are turned into adapter
 * positions and forwarded to the click listener.
 */
package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.data.RemoteCommandPicture;

import java.util.List;

public class ImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RemoteCommandPicture> mImages;
    private OnImageClickListener onImageClickListener;
    private int gridItemWidth;
    private int gridItemHeight;

    public ImageGalleryAdapter(Context context, List<RemoteCommandPicture> images, int imageColumns, DisplayMetrics displayMetrics) {
        mImages = images;
        // Column counts below one are treated as one, so the width division below never divides by
        // zero; for example, 0 columns yields a single full-width column.
        int gridNumColumns = Math.max(1, imageColumns);

        // calculate the width of the child elements in pixels
        int numGaps = gridNumColumns + 1;
        // getDimension returns pixels as a float, and the cast truncates any fraction, so 16.5
        // becomes 16.
        int gridHorizontalPadding = (int) context.getResources().getDimension(R.dimen.margin_gallery_padding);
        int gridHorizontalMargin = (int) context.getResources().getDimension(R.dimen.margin_gallery_thumbnail);
        int widthPx = displayMetrics.widthPixels;
        // Divides the remaining width by the column count. For
        // example, 1080 px width, 16 px padding, 8 px margin and 3 columns give (1080 - 32 - 24) /
        // 3 = 341.
        gridItemWidth = (int) ((widthPx - (gridHorizontalPadding * 2) - (numGaps - 1) * gridHorizontalMargin) / gridNumColumns);
        // Cells use a 4:3 aspect ratio, so a 341 px width gives a height of 255.
        gridItemHeight = gridItemWidth * 3 / 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_thumbnail, parent, false);
        // The inflated view already carries layout params from the parent because inflate was
        // given the parent, so they can be resized in place before the holder is built.
        view.setLayoutParams(getGridItemLayoutParams(view));
        ImageViewHolder imageViewHolder = new ImageViewHolder(view);
        return imageViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        final RemoteCommandPicture image = mImages.get(position);

        // Called without a null check, so setImageThumbnailLoader has to be called before the
        // first bind.
        imageThumbnailLoader.loadImageThumbnail(imageViewHolder.frameLayout, imageViewHolder.imageView, image, gridItemWidth, gridItemHeight);

        imageViewHolder.frameLayout.setOnClickListener(v -> {
            // The position is read at tap time rather than captured during the bind, because items
            // can move after binding. NO_POSITION means the holder is no longer tied to an item,
            // and such taps are ignored.
            int clickedPosition = imageViewHolder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                if (onImageClickListener != null) {
                    onImageClickListener.onImageClick(clickedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null image list is shown as an empty grid.
        return mImages != null ? mImages.size() : 0;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final FrameLayout frameLayout;

        public ImageViewHolder(View view){
            super(view);
            imageView = view.findViewById(R.id.iv);
            frameLayout = view.findViewById(R.id.fl);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    public interface ImageThumbnailLoader {
        void loadImageThumbnail(FrameLayout fl, ImageView iv, RemoteCommandPicture image, int width, int height);
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    public void setImageThumbnailLoader(ImageThumbnailLoader imageThumbnailLoader) {
        this.imageThumbnailLoader = imageThumbnailLoader;
    }

    private ImageThumbnailLoader imageThumbnailLoader;

    /**
     * Returns a LayoutParams objects for the supplied view param.  This method sets the layout
     * params's width and height with gridItemWidth and gridItemHeight, respectively.
     */
    private ViewGroup.LayoutParams getGridItemLayoutParams(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = gridItemWidth;
        layoutParams.height = gridItemHeight;
        return layoutParams;
    }

}
