// Stand-in for loopj's SmartImageView: an ImageView whose setImageUrl hands loading to
// universal-image-loader.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SmartImageView extends ImageView {

    public SmartImageView(Context pContext) {
        super(pContext);
    }

    public SmartImageView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void setImageUrl(String pUrl) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            // Sets up the loader with its defaults on first use; loopj's view needs no such setup.
            loader.init(ImageLoaderConfiguration.createDefault(getContext()));
        }
        loader.displayImage(pUrl, this);
    }
}
