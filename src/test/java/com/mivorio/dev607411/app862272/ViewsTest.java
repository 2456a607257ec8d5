/*
 * Robolectric tests of three view-related pieces: AspectRatioImageView's measured height,
 * DetachingRecyclerView dropping its adapter when it leaves the window, and the Glide
 * configuration module registered in the manifest. The image view is built with attributes that
 * make its height follow its width, capped by a fraction of a named ancestor's width. It gets a
 * 200 by 100 bitmap, so every expected height is half the width the view ends up using.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * widthRatio is the fraction of the ratioParent ancestor's width that the view may use, and
     * adjust selects sizing the height from the width.
     */
    private static AspectRatioImageView imageView(Activity activity, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth")
                .addAttribute(R.attr.ratioParent, "@+id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        Resources res = activity.getResources();
        // A 2:1 drawable with FIT_XY makes the expected height exactly half of the width the view
        // uses.
        view.setImageDrawable(new BitmapDrawable(res, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        return view;
    }

    private static int measuredHeight(AspectRatioImageView view, int width) {
        FrameLayout ancestor = new FrameLayout(view.getContext());
        // The id matches the ratioParent attribute, so this frame is the ancestor whose width sets
        // the cap.
        ancestor.setId(R.id.audio_download_notification);
        // The frame is never measured or laid out, so the 400 px width behind the cap in the test
        // below can come only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        ancestor.addView(view);
        // EXACTLY fixes the width as requested, while AT_MOST 1000 leaves the height free up to
        // that bound, so the view's own rule decides it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesHeightFromWidthCappedByAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No cap with both ratios at 1.0: 300 px wide on a 2:1 drawable is 150 px high.
        assertEquals(150, measuredHeight(imageView(activity, "1.0"), 300));
        // Half of the 400 px ancestor caps the width at 200 px, so the height is 100 px.
        assertEquals(100, measuredHeight(imageView(activity, "0.5"), 300));
        // In a window with no such ancestor, the walk ends at the window's root: no cap.
        AspectRatioImageView alone = imageView(activity, "0.5");
        activity.setContentView(alone);
        alone.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, alone.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Adding the recycler to a view already set as the activity's content attaches it to the
        // window, which the detach below relies on.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view detaches it from the window, and the adapter is expected to be gone
        // after that.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so it is reached through reflection with access forced
        // on.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide 3.7.0 defaults to PREFER_RGB_565; the module makes it ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
