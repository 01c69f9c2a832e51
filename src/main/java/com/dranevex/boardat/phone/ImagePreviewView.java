/*
 * Shows a full-screen, swipeable viewer for a list of board snapshots. showPage installs the
 * envelope's list and starts a background search for the index of the requested id. The search
 * posts that index to uiHandler, which jumps the ViewPager there only if the list has not been
 * replaced in the meantime. The pager adapter reads the shared `snapshots` field live and decodes
 * each page's image file, downscaled to the display, into a pinch-zoom view. slideIn and slideOut
 * animate the page in and out and switch the status bar colour; slideOut and a tap on an image
 * each enqueue a navigation request. The accelerometer listener is active from construction, is
 * registered again on onResume, and is removed on onPause and destroy.
 */
package com.dranevex.boardat.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.boycy815.pinchimageview.PinchImageView;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ImagePreviewView extends ViewGroup implements PageView
{
    /**
     * Static, so it is shared by every instance and can be read without a reference to this view.
     * It becomes true when the slide-in animation starts and false when an image is tapped.
     */
    public static boolean imageShown = false;
    private PinchImageView imageView = null;
    private Bitmap bitmap = null;
    private ArrayList<BoardSnapshot> snapshots = new ArrayList<BoardSnapshot>();

    /**
     * A Handler built with no Looper binds to the thread that creates this view. Here it receives
     * the index messages posted by showPage's worker thread and runs them on that creating thread.
     */
    Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    // switch the pager to the given snapshot, if its list is still the one shown
                    if (msg.obj != snapshots) {
                        break;
                    }
                    // The adapter is refreshed before the jump so that the pager's count already
                    // matches the current list. Passing false to setCurrentItem jumps straight to
                    // the page without a smooth scroll.
                    viewPager.getAdapter().notifyDataSetChanged();
                    viewPager.setCurrentItem(msg.arg1, false);
                    break;
                default:
                    break;
            }
        }
    };

    private ViewPager viewPager;
    private MotionListener sensorListener;
    private MainActivity activity;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Handler orientationHandler;
    private String imageId;

    /**
     * The constructor inflates the layout and registers the accelerometer listener at once, so the
     * sensor is live even while the page is still invisible.
     */
    public ImagePreviewView(Context context, MainActivity activity) {
        super(context);
        this.activity = activity;
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for(int i=0;i<count;i++) {
            View view = getChildAt(i);
            view.layout(0,0,r-l,b-t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for(int i=0;i<count;i++) {
            View view = getChildAt(i);
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /* (非 Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every touch that reaches this page keeps it from being passed on to the parent.
        return true;
    }


    /* (非 Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The image view is cleared before the bitmap is recycled, so it never holds or draws a
        // recycled bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The layout must be inflated before findViewById can find the pager. The page stays invisible
     * until slideIn.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.image_show, this, true);

        setVisibility(View.INVISIBLE);

        // Look up the ViewPager.
        viewPager = ((ViewPager) findViewById(R.id.id_previewViewPager));
        // The adapter reads the outer `snapshots` field directly. Any change to that field must
        // therefore be followed by notifyDataSetChanged.
        viewPager.setAdapter(new ImagePagerAdapter());

        // The accelerometer listener is registered at construction and again on each resume, at
        // UI rate; pause and destroy unregister it.
        orientationHandler = new OrientationHandler(activity);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListener = new MotionListener(orientationHandler);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void showPage(final MessageEnvelope env) {
        // The field now refers to the envelope's own list object. The cast is unchecked, so the
        // value stored under "imageResource_list" must be an ArrayList of BoardSnapshot.
        snapshots = (ArrayList<BoardSnapshot>) env.args.get("imageResource_list");
        imageId = (String)env.args.get("imageCurrentID");

        // The index search runs off the UI thread on this call's list and id, and only posts
        // messages. Each matching id posts one message, so with duplicate ids the last match wins.
        // With no match the pager keeps its current item.
        final ArrayList<BoardSnapshot> list = snapshots;
        // These locals also serve as the token that uiHandler compares against the current
        // `snapshots`.
        final String id = imageId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<list.size();i++){
                    // `id` must be non-null, because equals is called on it and not on each
                    // snapshot's id.
                    if(id.equals(list.get(i).id)){
                        Message msg = uiHandler.obtainMessage();
                        msg.arg1 = i;
                        msg.obj = list;
                        msg.what = 0;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }).start();

        // The pager is refreshed with the new list right away; the jump to the matched index only
        // arrives later through uiHandler.
        viewPager.getAdapter().notifyDataSetChanged();
    }
    @Override
    public void sendResponse(MessageEnvelope env) {

    }

    @Override
    public void broadcast(MessageEnvelope env) {

    }

    @Override
    public boolean isLoaded() {
        // Always reports the page as loaded.
        return true;
    }

    @Override
    public void onResume() {
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void destroy() {
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void slideIn(Animation animation) {
        //AnimationSet是一个动画集合，可以容纳多个动画，例如AlphaAnimation，TranslateAnimation等。  
        AnimationSet set = new AnimationSet(true);

        //AlphaAnimation ：透明度动画；   
        //ScaleAnimation  ：缩放动画；   
        //AnimationSet:动画集合；   
        //TranslateAnimation:位移动画；

        ScaleAnimation sea = new ScaleAnimation(0.6f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(0.0f,1.0f);
        set.addAnimation(sea);
        set.addAnimation(aa);
        set.setDuration(300);
        startAnimation(set);
        // The listener is attached after startAnimation. A view animation only begins on the next
        // drawing pass, so onAnimationStart still reaches this listener.
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageShown = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        setVisibility(View.VISIBLE);
        // The page is made visible and moved to the front so that it draws above its sibling
        // pages.
        getParent().bringChildToFront(this);
        // setStatusBarColor exists only from API level 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {//设置状态栏为黑色
            activity.getWindow().setStatusBarColor(Color.rgb(0,0,0));
        }
    }

    @Override
    public void slideOut(Animation animation) {
        // The detail page is told which snapshot to scroll to. For example, if the pager shows
        // item 2, the id of snapshots[2] goes out as "scrollto_id". `snapshots` must be non-empty
        // here, or get(cursor) throws.
        UiMessageRequest req = new UiMessageRequest("1.0", "BOARD/PAGE/DETAIL");
        int cursor = viewPager.getCurrentItem();
        String id = snapshots.get(cursor).id;
        req.args.put("scrollto_id", id);
        MessageQueue.getInstance().enqueue(new MessageEnvelope(req, "PAGE_IMAGESHOW", null));

        //AnimationSet是一个动画集合，可以容纳多个动画，例如AlphaAnimation，TranslateAnimation等。
        //AlphaAnimation ：透明度动画；
        //ScaleAnimation  ：缩放动画；
        //AnimationSet:动画集合；
        //TranslateAnimation:位移动画；

        ScaleAnimation sea = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(1.0f,0.0f);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(sea);
        set.addAnimation(aa);
        set.setDuration(300);
        startAnimation(set);
        setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API level 21 and above, the status bar switches from black to a fixed RGB colour.
            activity.getWindow().setStatusBarColor(Color.rgb(0, 183, 134));
        }
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds set, reads only the image size;
     * the second decodes pixels with a sample factor taken from the longer side compared against
     * the display. For example, a 4000x3000 image on a 1080-wide display gives 4000/1080 = 3.
     * BitmapFactory rounds this down to a power of two, so it decodes at half size. A square image
     * takes the height branch, and an image no larger than the display keeps factor 1.
     */
    private Bitmap decodeSampled(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,opts);

        int bitmapW =opts.outWidth;
        int bitmapH = opts.outHeight;
        Display dis = activity.getWindowManager().getDefaultDisplay();
        // These are the display's current-orientation dimensions, so the factor depends on
        // rotation.
        int displayW = dis.getWidth();
        int displayH = dis.getHeight();
        opts.inSampleSize = 1;
        if(bitmapW >bitmapH){
            if(bitmapW >displayW){
                opts.inSampleSize = bitmapW /displayW;
            }
        }else{
            if(bitmapH >displayH){
                opts.inSampleSize = bitmapH /displayH;
            }
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path,opts);
    }

    /**
     * A pager adapter with one page per entry in the outer `snapshots` list, each page being a
     * PinchImageView.
     */
    public class ImagePagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return snapshots.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // `object` may be null when instantiateItem had no page to build; every step below
            // checks for that. The drawable is cast to BitmapDrawable because instantiateItem
            // always sets a Bitmap on the view.
            PinchImageView view = (PinchImageView)object;
            BitmapDrawable bd = view != null ? (BitmapDrawable)view.getDrawable() : null;
            Bitmap bitmap = bd != null ? bd.getBitmap() : null;
            SoftReference<Bitmap> bitSof = new SoftReference<Bitmap>(bitmap);
            // A bitmap is recycled only if present and not yet recycled. System.gc() then asks the
            // VM to collect memory.
            if (bitSof != null && bitSof.get() != null && !bitSof.get().isRecycled()) {
                bitSof.get().recycle();
                System.gc();
            }
            if (view != null) {
                container.removeView(view);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged discard and rebuild all live pages.
            // This keeps each page in step with the current list and display size, at the cost of
            // decoding the images again.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PinchImageView view = null;
            // For a position past the end of the list or a null entry, nothing is added and null
            // is returned. destroyItem accepts that null later.
            if (position >= snapshots.size()) {
                return view;
            }
            if (snapshots.get(position) == null) {
                return view;
            }

            // The file is decoded synchronously, on the thread that calls instantiateItem.
            Bitmap bitmap = decodeSampled(snapshots.get(position).path);

            view = new PinchImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(bitmap);
            container.addView(view);
            // A tap on an image clears imageShown and enqueues a BOARD/PAGE/BACK request, tagged
            // "PAGE_IMAGESHOW".
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageShown = false;
                    UiMessageRequest req = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                    MessageQueue.getInstance().enqueue(new MessageEnvelope(req, "PAGE_IMAGESHOW", null));
                }
            });

            return view;
        }

    }
}
