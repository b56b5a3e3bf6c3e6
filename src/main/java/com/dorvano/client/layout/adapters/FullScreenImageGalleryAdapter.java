/*
 * Supplies a ViewPager with one full-screen page per picture in the given list. instantiateItem
 * inflates a page, hands its image view and picture to the loader set through
 * setFullScreenImageLoader, and adds the page to the container. destroyItem removes that same
 * view, and isViewFromObject matches pages by identity because the inflated view itself is the key
 * object.
 */
package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvano.client.R;
import com.dorvano.data.RemoteCommandPicture;

import java.util.List;

public class FullScreenImageGalleryAdapter extends PagerAdapter {
    private final List<RemoteCommandPicture> images;

    /**
     * The list is kept by reference, so the pager sees later changes to it only after
     * notifyDataSetChanged.
     */
    public FullScreenImageGalleryAdapter(List<RemoteCommandPicture> images) {
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myImageLayout = inflater.inflate(R.layout.fullscreen_image, null);
        ImageView myImage = (ImageView) myImageLayout.findViewById(R.id.iv_full_screen);
        LinearLayout ll = (LinearLayout) myImageLayout.findViewById(R.id.ll);
        RemoteCommandPicture pic = images.get(position);

        // The loader does all image fetching, so setFullScreenImageLoader must be called before
        // the pager asks for its first page.
        fullScreenImageLoader.loadFullScreenImage(myImage, pic);

        container.addView(myImageLayout, 0);
        return myImageLayout;
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setFullScreenImageLoader(FullScreenImageLoader fullScreenImageLoader) {
        this.fullScreenImageLoader = fullScreenImageLoader;
    }

    private FullScreenImageLoader fullScreenImageLoader;

    public interface FullScreenImageLoader {
        void loadFullScreenImage(ImageView imageView, RemoteCommandPicture image);
    }

}
