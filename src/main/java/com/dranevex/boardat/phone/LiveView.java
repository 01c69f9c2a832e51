/*
 * A full-screen page that mirrors a live meeting in two modes: slide images paged through a
 * ViewPager, and a board bitmap redrawn from remote pen and image packets. Board packets arrive
 * through dispatchMessage into handleBoardData and drawTouchUnit, which draw straight onto
 * boardBitmap; liveImage shows that bitmap. Slide packets go to handlePptData, which scans the
 * shared pages list under its lock and posts each list change to the UI thread for PageAdapter to
 * show. Meeting state replies arrive through sendResponse or broadcast and toggle the live flags.
 * showPage must run first: it sets the meeting number and enables board drawing, and slideOut
 * disables it again.
 */
package com.dranevex.boardat.phone;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.util.HexUtils;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.boardat.pot.UiPotRequest;
import com.dranevex.message.boardat.pot.UiPotResponse;
import com.dranevex.message.boardat.touchdata.TouchDataPackage;
import com.dranevex.message.boardat.touchdata.TouchDataPoint;
import com.dranevex.message.boardat.touchdata.TouchDataUnit;
import com.dranevex.message.json.JsonUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Children are stacked on top of each other and each one fills the whole view, so visibility alone
 * decides whether the board image or the slide pager is seen.
 */
public class LiveView extends ViewGroup implements PageView {

    private static final int MODE_PPT = 0;
    private static final int MODE_BOARD = 1;

    private String meetingNumber = "";
    private String meetingId = "";
    /**
     * Starts at -1, matching neither mode, so the first setMode call always runs the full switch
     * branch with its animation and visibility changes.
     */
    private int displayMode = -1;
    private boolean started = false;

    /**
     * Live flags come from the meeting state replies and notifications; applyLiveMode picks slide
     * mode only when pptLive is true.
     */
    private boolean pptLive = false;
    private boolean boardLive = false;

    private ImageView liveImage = null;
    private ImageButton snapshotButton = null;
    private ImageButton closeButton = null;
    private Button pptButton = null;
    private Button boardButton = null;
    private TextView pageNumber = null;
    private ImageView badgeBoard = null;
    private ImageView badgePpt = null;
    /**
     * Holds the current angle of the controls, 0 or 90; rotateControls compares against it so a
     * repeated request does not restart the animation.
     */
    private int rotation = 0;

    private ViewPager viewPager = null;
    /**
     * Shared between the message handlers, which scan it inside synchronized blocks, and the
     * posted UI runnables and adapter that change or read it; additions and clears happen only
     * inside posted runnables.
     */
    private List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
    /**
     * Page number of the most recent numbered slide. handlePptData compares it with the page under
     * the pager to decide whether the viewer was following the newest slide.
     */
    private int lastPageIndex = -1;
    /**
     * List position of the slide most recently added or updated; the PPT button jumps here, and
     * viewing this position hides the slide badge.
     */
    private int selectedPosition = -1;

    // for board data
    private Bitmap boardBitmap = null;
    /**
     * Canvas that draws into boardBitmap; every board packet, clear and background image goes
     * through it, and liveImage displays the result directly.
     */
    private Canvas boardCanvas = null;
    private Paint penPaint = null;
    private Paint strokePaint = null;
    private int penColor = Color.WHITE;
    /**
     * Points still being tracked, keyed by their id; each holds the last transformed coordinates
     * so the next packet for that id can draw a segment from there.
     */
    private SparseArray<TouchDataPoint> activePoints = new SparseArray<TouchDataPoint>();
    /**
     * Per id, whether the tracked point is drawn as an outlined oval rather than a line, so its
     * previous outline can be erased before the next one.
     */
    private SparseBooleanArray pointIsEllipse = new SparseBooleanArray();
    /**
     * One scratch point reused for every incoming unit so the transform steps never alter the
     * packet's own data; it is cloned before being stored in activePoints.
     */
    private TouchDataPoint currentPoint = new TouchDataPoint();

    private RectF ovalRect = new RectF();

    /**
     * Size of the source content, from the last board background image or the pen packet's device
     * size. The value 1 means nothing has arrived yet, which setMode uses to skip rotating the
     * controls.
     */
    private float contentWidth = 1f;
    private float contentHeight = 1f;

    private boolean sessionReset = false;

    private MainActivity activity;

    /**
     * Time of the last accepted snapshot, in milliseconds from System.nanoTime, used to ignore
     * taps within one second.
     */
    private long lastSnapshotTime = 0;

    /**
     * Timestamp of the newest pen unit drawn; older units are dropped, and showPage resets it to 0
     * so a new session's timestamps are accepted.
     */
    private long lastTouchTime = 0;

    /**
     * Builds the whole view tree at once, so the activity must already have a window manager and a
     * window, since initViews reads the display size from it.
     */
    public LiveView(Context context, MainActivity activity) {
        super(context);
        this.activity = activity;
        this.initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.liveImage.setImageBitmap(null);
        if (this.boardBitmap != null) {
            this.boardCanvas.setBitmap(null);
            this.boardCanvas = null;
            this.penPaint = null;
            this.strokePaint = null;
            this.boardBitmap.recycle();
            this.boardBitmap = null;
        }
        // Removing the adapter makes the pager destroy its current items, which runs destroyItem
        // and recycles each page's bitmaps.
        this.viewPager.setAdapter(null);
    }

    /**
     * Inflates the layout, subscribes the page to meeting state topics, wires the buttons, and
     * creates a board bitmap sized to the whole physical display.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.live_view, this, true);
        // Stays hidden until slideIn makes it visible; onResume and slideOut use this visibility
        // to decide whether the live stream is active.
        this.setVisibility(View.INVISIBLE);

        // Subscribing under the page id makes the activity route replies for these topics back to
        // this page's sendResponse.
        this.activity.subscribe("BOARD/POT/MEETNO/GET", "PAGE_LIVEVIEW");
        this.activity.subscribe("BOARD/POT/CLOSE/NOTIFY", "PAGE_LIVEVIEW");

        this.closeButton = (ImageButton) this.findViewById(R.id.liveBtnClose);
        // Close asks the message queue to navigate back instead of hiding the view itself;
        // slideOut then does the teardown.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiMessageRequest request = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                MessageEnvelope envelope = new MessageEnvelope(request, "PAGE_LIVEVIEW", null);
                MessageQueue.getInstance().enqueue(envelope);
            }
        });

        this.snapshotButton = (ImageButton) this.findViewById(R.id.liveBtnSnapshot);
        this.snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap;
                float orientation;
                // Divides monotonic nanoseconds down to milliseconds and accepts a tap only when
                // more than 1000 ms have passed, for example taps at 0 and 600 ms save once and a
                // third at 1200 ms saves again.
                long now = System.nanoTime() / 1000000;
                if (now - lastSnapshotTime > 1000) {
                    lastSnapshotTime = now;
                    if (displayMode == MODE_PPT) {
                        // Holds the list lock while reading the current slide so a concurrent scan
                        // sees a consistent list; the index check guards against a pager position
                        // past the list end.
                        synchronized (pages) {
                            if (pages.size() > 0) {
                                int index = viewPager.getCurrentItem();
                                if (index < pages.size()) {
                                    Page page = pages.get(index);
                                    bitmap = BitmapFactory.decodeByteArray(page.imageData, 0, page.imageData.length);
                                    // Slides are saved as decoded, with no rotation, together with
                                    // their caption text.
                                    orientation = 0;
                                    activity.rotateAndSaveImage(bitmap, meetingNumber, meetingId, orientation, page.text, "PAGE_LIVEVIEW");
                                }
                            }
                        }
                    } else if (displayMode == MODE_BOARD) {
                        // Saves a mutable ARGB copy so the stored image does not change as later
                        // packets draw into the live bitmap.
                        bitmap = boardBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        // No rotation when bitmap and content share orientation, otherwise -90.
                        // For a 1080x1920 bitmap and 1920x1080 content the result is -90; a square
                        // on either side also gives -90, since neither strict comparison holds.
                        if ((bitmap.getWidth() < bitmap.getHeight() && contentWidth < contentHeight) || (bitmap.getWidth() > bitmap.getHeight() && contentWidth > contentHeight)) {
                            orientation = 0;
                        } else {
                            orientation = -90;
                        }
                        activity.rotateAndSaveImage(bitmap, meetingNumber, meetingId, orientation, "", "PAGE_LIVEVIEW");
                    }
                }
            }
        });
        
        this.pptButton = (Button) this.findViewById(R.id.buttonPPT);
        this.pptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both mode buttons go through setMode, which animates only on a real change;
                // pressing PPT while already in slide mode jumps to the latest slide.
                LiveView.this.setMode(MODE_PPT);
            }
        });

        this.boardButton = (Button) this.findViewById(R.id.buttonBoard);
        this.boardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveView.this.setMode(MODE_BOARD);
            }
        });

        this.pageNumber = (TextView) this.findViewById(R.id.pageNumber);
        this.badgeBoard = (ImageView) this.findViewById(R.id.badgeBtnBoard);
        this.badgePpt = (ImageView) this.findViewById(R.id.badgeBtnPPT);

        // Starts from the display metrics and then, where the API allows, replaces them with the
        // full panel size including system bars, because the page runs in immersive mode.
        final Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // On API 14 to 16 the raw size is read by reflection; on 17 and later getRealSize is used.
        // If reflection fails, the metrics values are kept.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                Method methodWidth = Display.class.getMethod("getRawWidth");
                width = (Integer) methodWidth.invoke(display);
                Method methodHeight = Display.class.getMethod("getRawHeight");
                height = (Integer) methodHeight.invoke(display);
            } catch (Exception e) {}
        } else if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point size = new Point();
                Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
                getRealSize.invoke(display, size);
                width = size.x;
                height = size.y;
            } catch (Exception e) {}
        }

        // The bitmap takes the panel size in the orientation current at construction, and every
        // later orientation comparison uses the canvas's width and height.
        this.boardBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.boardCanvas = new Canvas(boardBitmap);
        this.boardCanvas.drawColor(Color.WHITE);

        // Pen strokes use a round cap so a zero-length line draws a dot, and fill-and-stroke so
        // the ovals drawn with this paint are solid.
        this.penPaint = new Paint();
        this.penPaint.setColor(Color.BLACK);
        this.penPaint.setStrokeWidth(3f);
        this.penPaint.setAntiAlias(true);
        this.penPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.penPaint.setStrokeCap(Paint.Cap.ROUND);
        this.penPaint.setStrokeJoin(Paint.Join.ROUND);

        // A thin outline paint used only for the oval outlines drawn around oval-type points.
        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.GRAY);
        this.strokePaint.setStrokeWidth(1f);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);

        this.liveImage = (ImageView) this.findViewById(R.id.liveImage);
        // The ImageView holds the live bitmap itself, so drawing to boardCanvas followed by an
        // invalidate is all that is needed to update the screen.
        this.liveImage.setImageBitmap(this.boardBitmap);

        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(new PageAdapter());
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter in the form position/total, one-based; for example the third
                // of five slides reads 3/5.
                LiveView.this.pageNumber.setText((position + 1) + "/" + pages.size());
                if (displayMode == MODE_PPT) {
                    // Reaching the most recently received slide while in slide mode clears its
                    // badge.
                    if (position == selectedPosition) {
                        LiveView.this.badgePpt.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * The immersive sticky flag needs API 19, which is why the method is marked for KITKAT; it
     * hides both the status and navigation bars.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUi() {
        this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUi() {
        // A zero flag set brings the system bars back, used when the page slides out.
        this.activity.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * Chooses the slide view only when slides are live; both remaining cases, board live or
     * nothing live, fall back to the board view.
     */
    private void applyLiveMode() {
        if (this.pptLive) {
            this.setMode(MODE_PPT);
        } else if (this.boardLive) {
            this.setMode(MODE_BOARD);
        } else {
            this.setMode(MODE_BOARD);
        }
    }

    /**
     * Switching to the other mode fades the two buttons' background and text colours over 300 ms
     * and swaps which of liveImage and the pager is visible. Reselecting slide mode only moves the
     * pager to selectedPosition.
     */
    private void setMode(int mode) {
        switch (mode) {
            case MODE_PPT:
                if (this.displayMode != mode) {
                    this.displayMode = MODE_PPT;
                    // The slide badge is hidden on entry only when the pager already shows the
                    // most recently received slide.
                    if (this.pages.size() > 0 && this.viewPager.getCurrentItem() == selectedPosition) {
                        LiveView.this.badgePpt.setVisibility(View.INVISIBLE);
                    }
                    GradientDrawable bg1 = (GradientDrawable)this.pptButton.getBackground();
                    GradientDrawable bg2 = (GradientDrawable)this.boardButton.getBackground();
                    // The four animators swap background and text colours between the two buttons;
                    // ArgbEvaluator interpolates each colour channel rather than the packed
                    // integer.
                    ObjectAnimator colorFade1 = ObjectAnimator.ofInt(bg1, "color", Color.parseColor("#32DCAE"), Color.parseColor("#FFFFFF"));
                    colorFade1.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade2 = ObjectAnimator.ofInt(bg2, "color", Color.parseColor("#FFFFFF"), Color.parseColor("#32DCAE"));
                    colorFade2.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade3 = ObjectAnimator.ofInt(this.pptButton, "textColor", Color.parseColor("#FFFFFF"), Color.parseColor("#32DCAE"));
                    colorFade3.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade4 = ObjectAnimator.ofInt(this.boardButton, "textColor", Color.parseColor("#32DCAE"), Color.parseColor("#FFFFFF"));
                    colorFade4.setEvaluator(new ArgbEvaluator());
                    AnimatorSet colorFadeSet = new AnimatorSet();
                    colorFadeSet.setDuration(300);
                    colorFadeSet.playTogether(colorFade1, colorFade2, colorFade3, colorFade4);
                    colorFadeSet.start();
                    // Slide mode always turns the controls to 90 degrees.
                    rotateControls(90);
                    this.liveImage.setVisibility(View.INVISIBLE);
                    this.viewPager.setVisibility(View.VISIBLE);
                    this.pageNumber.setVisibility(View.VISIBLE);
                } else {
                    // The range check keeps the jump safe after clearPages has set
                    // selectedPosition to -1.
                    if (selectedPosition >= 0 && selectedPosition < pages.size()) {
                        this.viewPager.setCurrentItem(selectedPosition, true);
                    }
                }
                break;
            default:
                // The default branch handles board mode and any other value, setting the mode to
                // board.
                if (this.displayMode != mode) {
                    this.displayMode = MODE_BOARD;
                    this.badgeBoard.setVisibility(View.INVISIBLE);
                    GradientDrawable bg1 = (GradientDrawable)this.pptButton.getBackground();
                    GradientDrawable bg2 = (GradientDrawable)this.boardButton.getBackground();
                    ObjectAnimator colorFade1 = ObjectAnimator.ofInt(bg1, "color", Color.parseColor("#FFFFFF"), Color.parseColor("#32DCAE"));
                    colorFade1.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade2 = ObjectAnimator.ofInt(bg2, "color", Color.parseColor("#32DCAE"), Color.parseColor("#FFFFFF"));
                    colorFade2.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade3 = ObjectAnimator.ofInt(this.pptButton, "textColor", Color.parseColor("#32DCAE"), Color.parseColor("#FFFFFF"));
                    colorFade3.setEvaluator(new ArgbEvaluator());
                    ObjectAnimator colorFade4 = ObjectAnimator.ofInt(this.boardButton, "textColor", Color.parseColor("#FFFFFF"), Color.parseColor("#32DCAE"));
                    colorFade4.setEvaluator(new ArgbEvaluator());
                    AnimatorSet colorFadeSet = new AnimatorSet();
                    colorFadeSet.setDuration(300);
                    colorFadeSet.playTogether(colorFade1, colorFade2, colorFade3, colorFade4);
                    colorFadeSet.start();
                    // Controls are turned only once content size is known. Both sides portrait or
                    // both landscape gives 0, otherwise 90; for example 1920x1080 content on a
                    // 1080x1920 canvas gives 90.
                    if (this.contentWidth > 1f && this.contentHeight > 1f) {
                        int rotationValue = ((this.contentWidth < this.contentHeight && this.boardCanvas.getWidth() < this.boardCanvas.getHeight()) || (this.contentWidth > this.contentHeight && this.boardCanvas.getWidth() > this.boardCanvas.getHeight())) ? 0 : 90;
                        this.rotateControls(rotationValue);
                    }
                    this.liveImage.setVisibility(View.VISIBLE);
                    this.viewPager.setVisibility(View.INVISIBLE);
                    this.pageNumber.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Only 0 and 90 have animations; the work is posted so it runs on the UI thread even when
     * called from a message handler. The from and to values are fixed before posting and captured
     * by the runnable.
     */
    private void rotateControls(final int newRotation) {
        if (this.rotation != newRotation) {
            this.rotation = newRotation;
            float to;
            float from;
            switch (this.rotation) {
                case 90:
                    from = 0;
                    to = 90;
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            // The page counter is turned directly and its gravity moved to the
                            // opposite corner so it lines up with the rotated buttons.
                            pageNumber.setRotation(90);
                            pageNumber.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                            ObjectAnimator morph1 = ObjectAnimator.ofFloat(closeButton, "rotation", from, to);
                            ObjectAnimator morph2 = ObjectAnimator.ofFloat(snapshotButton, "rotation", from, to);
                            ObjectAnimator morph3 = ObjectAnimator.ofFloat(pptButton, "rotation", from, to);
                            ObjectAnimator morph4 = ObjectAnimator.ofFloat(boardButton, "rotation", from, to);
                            AnimatorSet morphSet = new AnimatorSet();
                            morphSet.setDuration(300);
                            morphSet.playTogether(morph1, morph2, morph3, morph4);
                            morphSet.start();
                        }
                    });
                    break;
                case 0:
                    from = 90;
                    to = 0;
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            pageNumber.setRotation(0);
                            pageNumber.setGravity(Gravity.TOP | Gravity.LEFT);
                            ObjectAnimator morph1 = ObjectAnimator.ofFloat(closeButton, "rotation", from, to);
                            ObjectAnimator morph2 = ObjectAnimator.ofFloat(snapshotButton, "rotation", from, to);
                            ObjectAnimator morph3 = ObjectAnimator.ofFloat(pptButton, "rotation", from, to);
                            ObjectAnimator morph4 = ObjectAnimator.ofFloat(boardButton, "rotation", from, to);
                            AnimatorSet morphSet = new AnimatorSet();
                            morphSet.setDuration(300);
                            morphSet.playTogether(morph1, morph2, morph3, morph4);
                            morphSet.start();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void sendResponse(MessageEnvelope env) {
        if (env != null) {
            switch (env.mname) {
                case "BOARD/POT/MEETNO/GET":
                    if (env.err == 0) {
                        String state = MapUtils.getString(env.args, "state", "");
                        if (state.equalsIgnoreCase("0")) {
                            boolean newPptLive = MapUtils.getBoolean(env.args, "pptlive", false);
                            boolean newBoardLive = MapUtils.getBoolean(env.args, "boardlive", false);
                            this.boardLive = newBoardLive;
                            // Slides are cleared only when slide live turns on from off: false to
                            // true clears, while true to true keeps the existing pages.
                            if (newPptLive && newPptLive != this.pptLive) {
                                LiveView.this.clearPages();
                            }
                            // When the board is not live, tracking is dropped and the canvas is
                            // wiped to white; postInvalidate may be called from any thread.
                            if (!newBoardLive) {
                                this.activePoints.clear();
                                this.boardCanvas.drawColor(Color.WHITE);
                                this.liveImage.postInvalidate(0, 0, this.boardCanvas.getWidth(), this.boardCanvas.getHeight());
                            }
                            this.pptLive = newPptLive;
                            this.boardLive = newBoardLive;
                        } else {
                            UiMessageRequest request = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                            MessageEnvelope envelope = new MessageEnvelope(request, "PAGE_LIVEVIEW", null);
                            MessageQueue.getInstance().enqueue(envelope);
                        }
                    }

                    break;
                case "BOARD/POT/CLOSE/NOTIFY":
                    UiMessageRequest request = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                    MessageEnvelope envelope = new MessageEnvelope(request, "PAGE_LIVEVIEW", null);
                    MessageQueue.getInstance().enqueue(envelope);
                    break;
            }
        }
    }

    /**
     * Applies the same live-flag rules as the state reply, then forwards every argument of the
     * notification as a LIVEROOM/NOTIFY response on the shared queue.
     */
    private void handleNotify(MessageEnvelope env) {
        if (env != null) {
            boolean newPptLive = MapUtils.getBoolean(env.args, "pptlive", false);
            boolean newBoardLive = MapUtils.getBoolean(env.args, "boardlive", false);
            if (newPptLive && newPptLive != this.pptLive) {
                LiveView.this.clearPages();
            }
            if (!newBoardLive) {
                this.activePoints.clear();
                this.boardCanvas.drawColor(Color.WHITE);
                this.liveImage.postInvalidate(0, 0, this.boardCanvas.getWidth(), this.boardCanvas.getHeight());
            }
            this.pptLive = newPptLive;
            this.boardLive = newBoardLive;
            UiPotResponse response = new UiPotResponse("1.0", "BOARD/POT/LIVEROOM/NOTIFY");
            // Copies entry by entry into the response's own argument map; nothing is copied if
            // either map is null.
            if (response.args != null && env.args != null) {
                for (Map.Entry<String, Object> entry : env.args.entrySet()) {
                    response.args.put(entry.getKey(), entry.getValue());
                }
            }
            MessageQueue.getSharedInstance().enqueue(response, null, null);
        }
    }

    /**
     * env must not be null. Board data is drawn only between showPage and slideOut, while
     * slide data is filtered by meeting number instead.
     */
    public void dispatchMessage(MessageEnvelope env) {
        switch (env.mname) {
            case "BOARD/POT/LIVEROOM/NOTIFY":
                this.handleNotify(env);
                break;
            case "BOARD/POT/LIVEROOM/BOARDDATA":
                if (this.started) {
                    this.handleBoardData(env);
                }
                break;
            case "BOARD/POT/LIVEROOM/PPTDATA":
                this.handlePptData(env);
                break;
        }
    }

    /**
     * Sets the board badge when the board is not shown, then dispatches on datatype: 0 is a
     * background image, 1 a pen package, 2 a clear. Any exception is printed and dropped, leaving
     * whatever was already drawn.
     */
    private void handleBoardData(final MessageEnvelope env) {
        if (env != null) {
            try {
                if (LiveView.this.displayMode != MODE_BOARD) {
                    // The visibility is read here but set inside a posted runnable, so it changes
                    // on the UI thread.
                    if (LiveView.this.badgeBoard.getVisibility() == View.INVISIBLE) {
                        LiveView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                LiveView.this.badgeBoard.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                String datatype = MapUtils.getString(env.args, "datatype", null);
                // 静止画データパッケージ
                if ("0".equalsIgnoreCase(datatype)) {
                    String encodedData = MapUtils.getString(env.args, "data", null);
                    if (encodedData != null) {
                        byte[] imageData = Base64.decode(encodedData, Base64.NO_WRAP);
                        if (imageData != null) {
                            Bitmap bmpPic = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            // Records the image size as the content size that setMode and the
                            // snapshot button compare against the canvas.
                            LiveView.this.contentWidth = bmpPic.getWidth();
                            LiveView.this.contentHeight = bmpPic.getHeight();
                            int rotationValue = ((bmpPic.getWidth() < bmpPic.getHeight() && LiveView.this.boardCanvas.getWidth() < LiveView.this.boardCanvas.getHeight()) || (bmpPic.getWidth() > bmpPic.getHeight() && LiveView.this.boardCanvas.getWidth() > LiveView.this.boardCanvas.getHeight())) ? 0 : 90;
                            // fitBitmap scales the image to fit the canvas and turns it when
                            // orientations differ; the centering offsets use integer division
                            // before conversion, so for a canvas 1080 wide and a frame 1079 wide
                            // the left offset is 0.
                            Bitmap imageFrame = LiveView.this.fitBitmap(bmpPic, LiveView.this.boardCanvas.getWidth(), LiveView.this.boardCanvas.getHeight());
                            float paddingLeft = (LiveView.this.boardCanvas.getWidth() - imageFrame.getWidth()) / 2;
                            float paddingTop = (LiveView.this.boardCanvas.getHeight() - imageFrame.getHeight()) / 2;
                            // A new background discards every tracked point, so the next packet
                            // for any id starts a fresh stroke instead of joining a line across
                            // the image.
                            LiveView.this.activePoints.clear();
                            LiveView.this.boardCanvas.drawColor(Color.WHITE);
                            LiveView.this.boardCanvas.drawBitmap(imageFrame, paddingLeft, paddingTop, LiveView.this.penPaint);
                            imageFrame.recycle();
                            bmpPic.recycle();
                            // Rotation and redraw happen only while the board is on screen;
                            // otherwise the image is still drawn and appears when the user
                            // switches to the board.
                            if (displayMode == MODE_BOARD) {
                                LiveView.this.rotateControls(rotationValue);
                                LiveView.this.liveImage.postInvalidate(0, 0, LiveView.this.boardCanvas.getWidth(), LiveView.this.boardCanvas.getHeight());
                            }
                        }
                    }
                // 筆跡データパッケージ
                } else if ("1".equalsIgnoreCase(datatype)) {
                    Log.i("!!!!!!!!!!!!!!!!!", "requestWrapper.args.get(data): ==  " + env.args.get("data"));
                    // The data value is serialised back to JSON and parsed into a touch package.
                    TouchDataPackage tdp = TouchDataPackage.fromJson(JsonUtils.toJson(env.args.get("data")));
                    if (tdp != null) {
                        // The rotation decision uses the sending device's size, and every unit in
                        // every frame is drawn in order before one redraw of the whole canvas.
                        int rotationValue = ((tdp.dev_width < tdp.dev_height && LiveView.this.boardCanvas.getWidth() < LiveView.this.boardCanvas.getHeight()) || (tdp.dev_width > tdp.dev_height && LiveView.this.boardCanvas.getWidth() > LiveView.this.boardCanvas.getHeight())) ? 0 : 90;
                        for (int i = 0; i < tdp.frames.size(); i++) {
                            List<TouchDataUnit> frame = tdp.frames.get(i);
                            for (int j = 0; j < frame.size(); j++) {
                                TouchDataUnit tdu = frame.get(j);
                                this.drawTouchUnit(tdu, tdp.dev_width, tdp.dev_height);
                            }
                        }
                        // A package with no frames changes nothing on the canvas, so the controls
                        // and screen are left alone.
                        if (tdp.frames.size() > 0) {
                            if (displayMode == MODE_BOARD) {
                                LiveView.this.rotateControls(rotationValue);
                                LiveView.this.liveImage.postInvalidate(0, 0, LiveView.this.boardCanvas.getWidth(), LiveView.this.boardCanvas.getHeight());
                            }
                        }
                    }
                // クリアデータパッケージ
                } else if ("2".equalsIgnoreCase(datatype)) {
                    // Clearing also drops tracked points so no segment is drawn from a point on
                    // the wiped board.
                    LiveView.this.activePoints.clear();
                    LiveView.this.boardCanvas.drawColor(Color.WHITE);
                    if (displayMode == MODE_BOARD) {
                        LiveView.this.liveImage.postInvalidate(0, 0, LiveView.this.boardCanvas.getWidth(), LiveView.this.boardCanvas.getHeight());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reset is posted so it runs on the UI thread after any list changes already posted.
     * notifyDataSetChanged makes the pager ask getItemPosition for each item, which no longer
     * finds them and destroys their views.
     */
    private void clearPages() {
        this.post(new Runnable() {
            @Override
            public void run() {
                LiveView.this.pages.clear();
                LiveView.this.lastPageIndex = -1;
                LiveView.this.selectedPosition = -1;
                LiveView.this.viewPager.getAdapter().notifyDataSetChanged();
                LiveView.this.pageNumber.setText("0/0");
            }
        });
    }

    /**
     * An update posted before this one may have added the same page since the scan: that page
     * then takes this one's data, and true is returned.
     */
    private boolean updateAdded(Page page) {
        // Uses the adapter's lookup, which matches numbered pages by pageIndex and unnumbered
        // pages by hash.
        int added = viewPager.getAdapter().getItemPosition(page);
        if (added == PagerAdapter.POSITION_NONE) {
            return false;
        }
        pages.get(added).imageData = page.imageData;
        pages.get(added).text = page.text;
        return true;
    }

    /**
     * Keeps slides for the current meeting only and keys them in one of two ways: by page number
     * when imgpage is 0 or above, otherwise by the MD5 of the image bytes. List scans run under
     * the list lock, while additions are posted to the UI thread.
     */
    private void handlePptData(final MessageEnvelope env) {
        if (env != null) {
            try {
                if (this.displayMode != MODE_PPT) {
                    if (this.badgePpt.getVisibility() == View.INVISIBLE) {
                        this.post(new Runnable() {
                            @Override
                            public void run() {
                                LiveView.this.badgePpt.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                String encodedData = null;
                String meetno = MapUtils.getString(env.args, "meetno", null);
                // Both a missing meeting number and one that differs, ignoring case, drop the
                // packet before anything is decoded.
                if (meetno != null && meetno.equalsIgnoreCase(this.meetingNumber)) {
                    encodedData = MapUtils.getString(env.args, "imgdata", null);
                } else {
                    return;
                }
                if (encodedData != null) {
                    String imgText = MapUtils.getString(env.args, "imgtext", "");
                    byte[] imageData = Base64.decode(encodedData, Base64.NO_WRAP);
                    if (imageData != null) {
                        // A missing imgpage defaults to -1, which sends the image down the hash
                        // branch.
                        int pageNumber = MapUtils.getInt(env.args, "imgpage", -1);
                        // ページ指定のイメージデータ
                        if (pageNumber >= 0) {
                            int index = -1;
                            int insertPos = -1;
                            Page matchedPage = null;
                            boolean atLatestPage = true;
                            synchronized (this.pages) {
                                // Finds an equal page number, or else the first page with a larger
                                // number, keeping the list sorted. With page numbers 1, 3, 5: an
                                // incoming 3 matches position 1, 4 gives insert position 2, and 7
                                // gives none, so it is appended.
                                for (int i = 0; i < this.pages.size(); i++) {
                                    Page page = this.pages.get(i);
                                    if (page.pageIndex == pageNumber) {
                                        matchedPage = this.pages.get(i);
                                        index = i;
                                        break;
                                    } else if (insertPos == -1 && pageNumber < page.pageIndex) {
                                        insertPos = i;
                                    }
                                }
                                // The viewer counts as following the slides when the pager shows
                                // the page numbered lastPageIndex from before this packet; an
                                // empty list counts as following.
                                if (this.pages.size() > 0) {
                                    int currentItem = this.viewPager.getCurrentItem();
                                    atLatestPage = this.pages.get(currentItem).pageIndex == lastPageIndex;
                                }
                                // Updated after the follow check so the check sees the previous
                                // latest page.
                                this.lastPageIndex = pageNumber;
                                // 保存済みのイメージデータ
                                if (matchedPage != null) {
                                    // A known page is updated in place. Its view is not rebuilt
                                    // while it exists, because instantiateItem decodes only when
                                    // the page has no view.
                                    matchedPage.imageData = imageData;
                                    matchedPage.text = imgText;
                                    this.selectedPosition = index;
                                    // When following, the pager moves to this page; with only one
                                    // page it cannot move, so just the counter is set.
                                    if (atLatestPage) {
                                        final int targetIndex = index;
                                        this.post(new Runnable() {
                                            public void run() {
                                                if (pages.size() > 1) {
                                                    viewPager.setCurrentItem(targetIndex, true);
                                                } else {
                                                    LiveView.this.pageNumber.setText("1/1");
                                                }
                                            }
                                        });
                                    } else {
                                        // When not following, the badge marks new content and the
                                        // counter is refreshed without moving the pager.
                                        this.post(new Runnable() {
                                            public void run() {
                                                badgePpt.setVisibility(View.VISIBLE);
                                                LiveView.this.pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + pages.size());
                                            }
                                        });
                                    }
                                // 新規のイメージデータ
                                } else {
                                    // Auto-save applies only to slides seen for the first time,
                                    // saving at receipt with no rotation.
                                    if (AppSettingUtil.getBoolSetting("ppt_auto_save")) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                        this.activity.rotateAndSaveImage(bitmap, meetingNumber, this.meetingId, 0, imgText, "PAGE_LIVEVIEW");
                                    }
                                    final Page page = new Page();
                                    page.imageData = imageData;
                                    page.text = imgText;
                                    page.pageIndex = pageNumber;
                                    // Values are copied into final locals so the posted runnable
                                    // uses the scan result taken under the lock.
                                    final boolean newInsert = insertPos >= 0;
                                    final int insertIndex = insertPos;
                                    final boolean followLatest = atLatestPage;
                                    this.post(new Runnable() {
                                        public void run() {
                                            // A packet posted earlier may have added the same page
                                            // after this scan; in that case only its data is
                                            // replaced.
                                            if (updateAdded(page)) {
                                                return;
                                            }
                                            if (insertIndex >= 0) {
                                                pages.add(insertIndex, page);
                                                selectedPosition = insertIndex;
                                            } else {
                                                pages.add(page);
                                                selectedPosition = LiveView.this.pages.size() - 1;
                                            }
                                            LiveView.this.viewPager.getAdapter().notifyDataSetChanged();
                                            // For a mid-list insert the pager follows to the
                                            // insert position; for an append it follows to the
                                            // last page. Otherwise the badge is shown and the
                                            // counter refreshed.
                                            if (newInsert) {
                                                if (followLatest) {
                                                    int targetIndex = insertIndex >= 0 ? insertIndex : LiveView.this.pages.size() - 1;
                                                    if (pages.size() > 1) {
                                                        viewPager.setCurrentItem(targetIndex, true);
                                                    } else {
                                                        LiveView.this.pageNumber.setText("1/1");
                                                    }
                                                } else {
                                                    LiveView.this.badgePpt.setVisibility(View.VISIBLE);
                                                    LiveView.this.pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + pages.size());
                                                }
                                            } else {
                                                if (followLatest) {
                                                    if (pages.size() > 1) {
                                                        viewPager.setCurrentItem(pages.size() - 1, true);
                                                    } else {
                                                        LiveView.this.pageNumber.setText("1/1");
                                                    }
                                                } else {
                                                    LiveView.this.badgePpt.setVisibility(View.VISIBLE);
                                                    LiveView.this.pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + pages.size());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // The hex MD5 of the decoded bytes identifies unnumbered slides, so
                            // identical image data always maps to the same page.
                            final String md5Hash = HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(imageData));
                            int index = -1;
                            Page matchedPage = null;
                            synchronized (this.pages) {
                                for (int i = 0; i < this.pages.size(); i++) {
                                    Page page = this.pages.get(i);
                                    if (md5Hash.equals(page.md5Hash)) {
                                        matchedPage = this.pages.get(i);
                                        index = i;
                                        break;
                                    }
                                }
                                // 保存済みのイメージデータ
                                if (matchedPage != null) {
                                    matchedPage.imageData = imageData;
                                    matchedPage.text = imgText;
                                    this.selectedPosition = index;
                                    // An already known image shown somewhere other than the
                                    // current page only raises the badge; the pager is not moved.
                                    if (this.viewPager.getCurrentItem() != index) {
                                        this.post(new Runnable() {
                                            public void run() {
                                                badgePpt.setVisibility(View.VISIBLE);
                                                LiveView.this.pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + pages.size());
                                            }
                                        });
                                    }
                                // 新規のイメージデータ
                                } else {
                                    if (AppSettingUtil.getBoolSetting("ppt_auto_save")) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                        this.activity.rotateAndSaveImage(bitmap, meetingNumber, this.meetingId, 0, imgText, "PAGE_LIVEVIEW");
                                    }
                                    // Following means the list was empty or the pager was on the
                                    // last page at scan time.
                                    final boolean atLatestPage = this.pages.size() == 0 || this.viewPager.getCurrentItem() == this.pages.size() - 1;
                                    final Page page = new Page();
                                    page.imageData = imageData;
                                    page.text = imgText;
                                    page.md5Hash = md5Hash;
                                    this.post(new Runnable() {
                                        public void run() {
                                            if (updateAdded(page)) {
                                                return;
                                            }
                                            pages.add(page);
                                            selectedPosition = LiveView.this.pages.size() - 1;
                                            LiveView.this.viewPager.getAdapter().notifyDataSetChanged();

                                            if (atLatestPage) {
                                                if (pages.size() > 1) {
                                                    viewPager.setCurrentItem(pages.size() - 1, true);
                                                } else {
                                                    LiveView.this.pageNumber.setText("1/1");
                                                }
                                            } else {
                                                LiveView.this.badgePpt.setVisibility(View.VISIBLE);
                                                LiveView.this.pageNumber.setText((viewPager.getCurrentItem() + 1) + "/" + pages.size());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Makes a separate instance for activePoints, because currentPoint is reused and overwritten
     * by every unit.
     */
    private TouchDataPoint clonePoint(TouchDataPoint point) {
        return new TouchDataPoint(point.id, point.x, point.y, point.w, point.h, point.d, point.s, point.c);
    }

    /**
     * Copies the new position into the tracked point so the next segment for this id starts where
     * this one ended.
     */
    private void copyPointValues(TouchDataPoint source, TouchDataPoint target) {
        target.id = source.id;
        target.x = source.x;
        target.y = source.y;
        target.w = source.w;
        target.h = source.h;
        target.d = source.d;
        target.s = source.s;
        target.c = source.c;
    }

    /**
     * Records the sender's size as the content size, then handles unit types 0 and 1 as points, 3
     * as a background image and 4 as a clear. Point coordinates are turned if orientations differ,
     * scaled to the canvas height, shrunk further if still too wide, and centered.
     */
    private void drawTouchUnit(TouchDataUnit tdu, float device_width, float device_height) {
        if (tdu != null) {
            if (LiveView.this.contentWidth != device_width || LiveView.this.contentHeight != device_height) {
                LiveView.this.contentWidth = device_width;
                LiveView.this.contentHeight = device_height;
            }
            switch (tdu.getT()) {
                case 0:
                case 1:
                    // Units older than the last drawn one are skipped and equal timestamps pass;
                    // after a unit stamped 100, one stamped 90 is dropped.
                    if (tdu.ts >= this.lastTouchTime) {
                        this.lastTouchTime = tdu.ts;
                        TouchDataPoint tdp = tdu.getPt();
                        currentPoint.id = tdp.id;
                        currentPoint.x = tdp.x;
                        currentPoint.y = tdp.y;
                        currentPoint.w = tdp.w;
                        currentPoint.h = tdp.h;
                        currentPoint.d = tdp.d;
                        currentPoint.s = tdp.s;
                        currentPoint.c = tdp.c;

                        double width = device_width;
                        double height = device_height;
                        // 縦・横が逆の場合に座標を変換する
                        if (!(((device_width < device_height) && (boardCanvas.getWidth() < boardCanvas.getHeight())) || ((device_width > device_height) && (boardCanvas.getWidth() > boardCanvas.getHeight())))) {
                            width = device_height;
                            height = device_width;
                            float temp = currentPoint.w;
                            currentPoint.w = currentPoint.h;
                            currentPoint.h = temp;
                            temp = currentPoint.x;
                            currentPoint.x = device_height - currentPoint.y;
                            currentPoint.y = temp;
                        }

                        // Scale maps source height onto canvas height. For a 720x1280 device on a
                        // 1080x1920 canvas, scale is 1280/1920 = 0.667, so coordinates grow by 1.5
                        // and the scaled width is 1080.
                        double scale = height / boardCanvas.getHeight();
                        double scaledWidth = width / scale;
                        double scaledHeight = height / scale;
                        // スケールによって、各数値を調整する
                        currentPoint.x /= scale;
                        currentPoint.y /= scale;
                        currentPoint.w /= scale;
                        currentPoint.h /= scale;
                        currentPoint.d /= scale;

                        // 両端にあるかどうかをチェックする
                        if (scaledWidth > this.boardCanvas.getWidth()) {
                            double scale2 = scaledWidth / this.boardCanvas.getWidth();
                            scaledWidth /= scale2;
                            scaledHeight /= scale2;
                            // スケールによって、各数値を調整する
                            currentPoint.x /= scale2;
                            currentPoint.y /= scale2;
                            currentPoint.w /= scale2;
                            currentPoint.h /= scale2;
                            currentPoint.d /= scale2;
                        }

                        // 各座標値をフィニッシュ
                        currentPoint.x = (float) (currentPoint.x + (this.boardCanvas.getWidth() - scaledWidth) / 2);
                        currentPoint.y = (float) (currentPoint.y + (this.boardCanvas.getHeight() - scaledHeight) / 2);

                        // c values 0 to 3 pick black, red, green or blue; any other value keeps
                        // the previous pen colour, remembered in penColor for restoring after
                        // white fills.
                        switch (currentPoint.getC()) {
                            case 0:
                                this.penPaint.setColor(Color.BLACK);
                                this.penColor = Color.BLACK;
                                break;
                            case 1:
                                this.penPaint.setColor(Color.RED);
                                this.penColor = Color.RED;
                                break;
                            case 2:
                                this.penPaint.setColor(Color.GREEN);
                                this.penColor = Color.GREEN;
                                break;
                            case 3:
                                this.penPaint.setColor(Color.BLUE);
                                this.penColor = Color.BLUE;
                                break;
                        }
                        // 追跡中でないポイントの場合
                        if (activePoints.get(currentPoint.id) == null) {
                            switch (currentPoint.getS()) {
                                // タッチオリアタッチDOWNロケーション点がある
                                case 1:
                                case 2:
                                    TouchDataPoint trackedPoint = this.clonePoint(currentPoint);
                                    this.activePoints.put(currentPoint.id, trackedPoint);
                                    // Records whether this id is drawn as an oval, which is the
                                    // case for unit type 1.
                                    this.pointIsEllipse.put(currentPoint.id, tdu.getT() == 1);
                                    if (tdu.getT() == 0) {
                                        // Stroke width is (w + h) / 4 of the scaled values, so 8
                                        // and 8 give 4. The zero-length line with the round cap
                                        // leaves a dot.
                                        this.penPaint.setStrokeWidth((currentPoint.getW() + currentPoint.getH()) / 4);
                                        LiveView.this.boardCanvas.drawLine(trackedPoint.x, trackedPoint.y, trackedPoint.x, trackedPoint.y, this.penPaint);
                                    } else if (tdu.getT() == 1) {
                                        // The rectangle is rounded inward to whole pixels: filled
                                        // white with the pen paint, then outlined in 1 px gray,
                                        // after which the pen colour is restored.
                                        ovalRect.set((float) Math.ceil(currentPoint.x - currentPoint.w / 2), (float) Math.ceil(currentPoint.y - currentPoint.h / 2), (float) Math.floor(currentPoint.x + currentPoint.w / 2), (float) Math.floor(currentPoint.y + currentPoint.h / 2));
                                        this.penPaint.setColor(Color.WHITE);
                                        boardCanvas.drawOval(ovalRect, penPaint);
                                        this.penPaint.setColor(penColor);
                                        this.strokePaint.setStrokeWidth(1f);
                                        this.strokePaint.setColor(Color.GRAY);
                                        this.boardCanvas.drawOval(ovalRect, strokePaint);
                                    }
                                    break;
                                default: break;
                            }
                        // 追跡中のポイントの場合、前回の座標から描画する
                        } else {
                            TouchDataPoint pt = this.activePoints.get(currentPoint.id);
                            // The previous oval outline is first painted over with a 3 px white
                            // stroke, wide enough to cover the 1 px gray one, so a moving oval
                            // leaves no trail.
                            if (pointIsEllipse.get(pt.id)) {
                                ovalRect.set((float) Math.ceil(pt.x - pt.w / 2), (float) Math.ceil(pt.y - pt.h / 2), (float) Math.floor(pt.x + pt.w / 2), (float) Math.floor(pt.y + pt.h / 2));
                                strokePaint.setStrokeWidth(3f);
                                strokePaint.setColor(Color.WHITE);
                                boardCanvas.drawOval(ovalRect, strokePaint);
                            }

                            switch (currentPoint.getS()) {
                                // タッチUPロケーション点
                                case 0:
                                    // An s of 0 ends tracking for the id and draws nothing more.
                                    this.activePoints.delete(currentPoint.id);
                                    this.pointIsEllipse.delete(currentPoint.id);
                                    break;
                                // タッチオリアタッチMOVEロケーション点
                                case 1:
                                case 2:
                                    if (tdu.getT() == 0) {
                                        this.penPaint.setStrokeWidth((currentPoint.getW() + currentPoint.getH()) / 4);
                                        // Draws a segment from the last tracked position to the
                                        // current one, using the width from this unit.
                                        this.boardCanvas.drawLine(pt.x, pt.y, currentPoint.getX(), currentPoint.getY(), penPaint);
                                    } else if (tdu.getT() == 1) {
                                        this.ovalRect.set((float) Math.ceil(currentPoint.x - currentPoint.w / 2), (float) Math.ceil(currentPoint.y - currentPoint.h / 2), (float) Math.floor(currentPoint.x + currentPoint.w / 2), (float) Math.floor(currentPoint.y + currentPoint.h / 2));
                                        this.penPaint.setColor(Color.WHITE);
                                        boardCanvas.drawOval(ovalRect, penPaint);
                                        this.penPaint.setColor(penColor);
                                        this.strokePaint.setStrokeWidth(1f);
                                        this.strokePaint.setColor(Color.GRAY);
                                        this.boardCanvas.drawOval(ovalRect, strokePaint);
                                    }
                                    this.copyPointValues(currentPoint, pt);
                                    // The oval flag is refreshed because a tracked id may switch
                                    // between line and oval units.
                                    this.pointIsEllipse.put(currentPoint.id, tdu.getT() == 1);
                                    break;
                                default: break;
                            }
                        }

                    }
                    break;
                // 静止画
                case 3:
                    // Draws a background image the same way as datatype 0 but leaves the content
                    // size and the redraw to the caller, which invalidates once after all frames.
                    byte[] imageData = Base64.decode(tdu.img, Base64.NO_WRAP);
                    if (imageData != null) {
                        Bitmap bmpPic = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        Bitmap imageFrame = LiveView.this.fitBitmap(bmpPic, LiveView.this.boardCanvas.getWidth(), LiveView.this.boardCanvas.getHeight());
                        float paddingLeft = (LiveView.this.boardCanvas.getWidth() - imageFrame.getWidth()) / 2;
                        float paddingTop = (LiveView.this.boardCanvas.getHeight() - imageFrame.getHeight()) / 2;
                        LiveView.this.activePoints.clear();
                        LiveView.this.boardCanvas.drawColor(Color.WHITE);
                        LiveView.this.boardCanvas.drawBitmap(imageFrame, paddingLeft, paddingTop, LiveView.this.penPaint);
                        imageFrame.recycle();
                        bmpPic.recycle();
                    }
                    break;
                // インタフェースクリアロケーション
                case 4:
                    // Clears the canvas and tracking without a redraw; the caller invalidates
                    // after the package.
                    this.activePoints.clear();
                    this.boardCanvas.drawColor(Color.WHITE);
                    break;
            }
        }
    }

    /**
     * When bitmap and frame share orientation, it scales uniformly by the smaller of the two fit
     * ratios; otherwise it fits against the swapped frame and turns 90 degrees. An 800x600 image
     * in a 1080x1920 frame takes min(1920/800, 1080/600) = 1.8, so 1440x1080 becomes 1080x1440.
     */
    private Bitmap fitBitmap(Bitmap bitmap, int frameWidth, int frameHeight) {
        Matrix matrix = new Matrix();
        // A square bitmap fails both strict comparisons and always takes the turning branch.
        if ((bitmap.getWidth() < bitmap.getHeight() && frameWidth < frameHeight) || bitmap.getWidth() > bitmap.getHeight() && frameWidth > frameHeight)
        {
            float scale1 = (float) frameWidth / bitmap.getWidth();
            float scale2 = (float) frameHeight / bitmap.getHeight();
            if (scale1 < scale2) {
                matrix.postScale(scale1, scale1);
            } else {
                matrix.postScale(scale2, scale2);
            }
        } else {
            float scale1 = (float) frameHeight / bitmap.getWidth();
            float scale2 = (float) frameWidth / bitmap.getHeight();
            if (scale1 < scale2) {
                matrix.postScale(scale1, scale1);
            } else {
                matrix.postScale(scale2, scale2);
            }
            matrix.postRotate(90);
        }
        // Always returns a new filtered bitmap; the callers recycle both it and the source after
        // drawing.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void showPage(MessageEnvelope message) {
        String newNumber = MapUtils.getString(message.args, "meeting_number", "");
        String newId = MapUtils.getString(message.args, "meetingid", "");

        String setting = AppSettingUtil.getStrSetting("language");
        switch (setting) {
            case "en":
                this.pptButton.setText("PPT");
                this.boardButton.setText("Board");
                break;
            case "zh-Hans":
                this.pptButton.setText("PPT");
                this.boardButton.setText("白板");
                break;
            case "zh-Hant":
                this.pptButton.setText("PPT");
                this.boardButton.setText("白板");
                break;
            case "ja":
                this.pptButton.setText("PPT");
                this.boardButton.setText("Board");
                break;
            default:
                this.pptButton.setText("PPT");
                this.boardButton.setText("Board");
                break;
        }

        if (newNumber != null && !newNumber.isEmpty()) {
            // A different meeting, compared ignoring case, wipes the board and clears the slide
            // list before the new number is stored.
            if (!newNumber.equalsIgnoreCase(this.meetingNumber)) {
                this.sessionReset = false;
                this.activePoints.clear();
                this.boardCanvas.drawColor(Color.WHITE);
                this.clearPages();
            }
            this.meetingNumber = newNumber;
            this.meetingId = newId;
            // Tracking and the timestamp floor are reset even for the same meeting, so a restarted
            // sender's earlier timestamps are still drawn.
            this.activePoints.clear();
            this.lastTouchTime = 0;

            // The mode follows the last known live flags, and only then is board drawing enabled
            // through started.
            this.applyLiveMode();
            this.started = true;
        }
    }

    @Override
    public void broadcast(MessageEnvelope message) {
        if (message != null) {
            switch (message.mname) {
                case "BOARD/POT/MEETNO/GET":
                    if (message.err == 0) {
                        String state = MapUtils.getString(message.args, "state", "");
                        if (state.equalsIgnoreCase("0")) {
                            boolean newPptLive = MapUtils.getBoolean(message.args, "pptlive", false);
                            boolean newBoardLive = MapUtils.getBoolean(message.args, "boardlive", false);
                            this.boardLive = newBoardLive;
                            if (newPptLive && newPptLive != this.pptLive) {
                                LiveView.this.clearPages();
                            }
                            if (!newBoardLive) {
                                this.activePoints.clear();
                                this.boardCanvas.drawColor(Color.WHITE);
                                this.liveImage.postInvalidate(0, 0, this.boardCanvas.getWidth(), this.boardCanvas.getHeight());
                            }
                            this.pptLive = newPptLive;
                            this.boardLive = newBoardLive;
                        } else {
                            UiMessageRequest request = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                            MessageEnvelope envelope = new MessageEnvelope(request, "PAGE_LIVEVIEW", null);
                            MessageQueue.getInstance().enqueue(envelope);
                        }
                    }

                    break;
                case "BOARD/POT/CLOSE/NOTIFY":
                    UiMessageRequest request = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
                    MessageEnvelope envelope = new MessageEnvelope(request, "PAGE_LIVEVIEW", null);
                    MessageQueue.getInstance().enqueue(envelope);
                    break;
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void onResume() {
        if (this.getVisibility() != View.INVISIBLE) {
            this.hideSystemUi();
            UiPotRequest request = new UiPotRequest("1.0", "BOARD/POT/LIVEROOM/START");
            request.args.put("meetno", this.meetingNumber);
            MessageQueue.getDefaultInstance().enqueue(request, null, null);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void slideIn(Animation animation) {
        this.setVisibility(View.VISIBLE);
        this.getParent().bringChildToFront(this);

        final Animation rightIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.right_slide_in);
        rightIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                LiveView.this.hideSystemUi();
                UiPotRequest request = new UiPotRequest("1.0", "BOARD/POT/LIVEROOM/START");
                request.args.put("meetno", LiveView.this.meetingNumber);
                MessageQueue.getDefaultInstance().enqueue(request, null, null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        this.setAnimation(rightIn);
    }

    @Override
    public void slideOut(Animation animation) {
        this.started = false;
        if (this.getVisibility() != View.INVISIBLE) {
            this.showSystemUi();
            Animation rightOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.right_slide_out);
            this.setAnimation(rightOut);
            this.setVisibility(View.INVISIBLE);
            UiPotRequest request = new UiPotRequest("1.0", "BOARD/POT/LIVEROOM/END");
            request.args.put("meetno", this.meetingNumber);
            MessageQueue.getDefaultInstance().enqueue(request, null, null);
        }
    }

    /**
     * One slide: pageIndex stays -1 for hash-keyed slides, and the view and decoded bitmap are
     * created by the adapter on demand and released in destroyItem.
     */
    private class Page {
        public int pageIndex = -1;
        public byte[] imageData = null;
        public String md5Hash = null;
        public String text = "";
        public ImageView imageView = null;
        public Bitmap bitmap = null;
    }

    /**
     * Uses Page objects themselves as the pager's item keys, so each page's view is found by
     * identity.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((Page)object).imageView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions past the list end, or a null entry, produce no item.
            if (position >= pages.size()) {
                return null;
            }
            Page page = pages.get(position);
            if (page == null) {
                return null;
            } else {
                // Builds the view only when missing: the decoded bitmap is kept in the page, and a
                // copy fitted to the pager's current size is what is shown.
                if (page.imageView == null) {
                    page.bitmap = BitmapFactory.decodeByteArray(page.imageData, 0, page.imageData.length);
                    page.imageView = new ImageView(getContext());
                    page.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    page.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    Bitmap frame = LiveView.this.fitBitmap(page.bitmap, LiveView.this.viewPager.getWidth(), LiveView.this.viewPager.getHeight());
                    page.imageView.setImageBitmap(frame);
                }
                container.addView(page.imageView);
                return page;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles both the shown fitted bitmap and the decoded one and nulls them, so a later
            // instantiateItem decodes the page again from its bytes.
            Page page = (Page)object;
            if (page != null) {
                ImageView view = page.imageView;
                if (page.imageView != null) {
                    Bitmap bitmap = ((BitmapDrawable)page.imageView.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    page.imageView.setImageBitmap(null);
                    page.imageView = null;
                }
                if (page.bitmap != null) {
                    page.bitmap.recycle();
                    page.bitmap = null;
                }
                container.removeView(view);
            }
        }

        /**
         * Matches by pageIndex when it is 0 or above, otherwise by hash. Anything not found, such as
         * every page after clearPages, returns POSITION_NONE so the pager destroys that view.
         */
        @Override
        public int getItemPosition(Object object) {
            Page target = (Page) object;
            synchronized (pages) {
                for (int i = 0; i < pages.size(); i++) {
                    Page page = pages.get(i);
                    if (target.pageIndex >= 0) {
                        if (page.pageIndex == target.pageIndex) {
                            return i;
                        }
                    } else if (target.md5Hash != null) {
                        if (target.md5Hash.equals(page.md5Hash)) {
                            return i;
                        }
                    }
                }
                return POSITION_NONE;
            }
        }
    }
}
