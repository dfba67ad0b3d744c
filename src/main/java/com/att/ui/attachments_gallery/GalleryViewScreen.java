package com.att.ui.attachments_gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.att.android.mobile.attmessages.R;

import java.util.ArrayList;

/**
 * This activity leverages the ViewPager class to display an image gallery 
 * that is both scrollable and pinch-to-zoom enabled.
 */
public class GalleryViewScreen extends Activity {

    @SuppressWarnings("unused")
	private static final String TAG = "GalleryViewScreen";

    private FullScreenImageAdapter mPagerAdapter;

    private CustomViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        Intent intent = getIntent();
        // The first image is shown when no position is passed.
        int currentPosition = intent.getIntExtra("currentPosition", 0);

        @SuppressWarnings("unchecked")
		ArrayList<ImageParamsForGallery> imageParams = (ArrayList<ImageParamsForGallery>) intent
		.getSerializableExtra("image_Params_array");

        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        mPagerAdapter = new FullScreenImageAdapter(GalleryViewScreen.this,
                imageParams);
        mViewPager.setAdapter(mPagerAdapter);

        // displaying selected image first
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setCurrentItem(currentPosition);
    }

    /**
     * Capturing on back press event to clear memory.
     */
    @Override
    public void onBackPressed() {
    	
    	if (mPagerAdapter != null) {
    		// Images are released while the pager is still referenced, since destroyImagesList
    		// needs it.
    		mPagerAdapter.destroyImagesList(mViewPager);
    	}
    	//Let the garbage collector handle the cleanup.
    	mPagerAdapter = null;
    	mViewPager = null;
    	super.onBackPressed();
    }
    
}
