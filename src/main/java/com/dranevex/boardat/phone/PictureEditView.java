/*
 * Runs an image-markup page: a picture is loaded from a file path into a PaintView, and the user
 * draws on it with three pens, a white brush, undo/redo and clear, using pinch-zoom and two-finger
 * pan. showPage reads the image id and path from the envelope, decodes the file into the PaintView
 * and resets the pen and history. Done calls save on the PaintView when strokes exist; the onSaved
 * listener stores the snapshot and queues a detail-page request, and with no strokes a back
 * request is queued instead. Gesture state lives in fields shared between POINTER_DOWN and MOVE,
 * and labels follow the language setting and LAPP/LANGUAGE/CHANGE broadcasts.
 */
package com.dranevex.boardat.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drawing.canvas.PaintListener;
import com.drawing.canvas.PaintView;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupQuery;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.user.UserInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Acts as the PaintView callback through refreshButtons and as a page through showPage, broadcast,
 * the lifecycle methods and the slide animations.
 */
public class PictureEditView extends ViewGroup implements PaintView.Callback, PageView {

	/**
	 * Static, so it is shared by every instance: slideIn sets it true and slideOut sets it false.
	 */
	public static boolean isShowing = false;
	/**
	 * Static fields reassigned by each constructed page in initView, so they hold the icons of the
	 * most recently built instance.
	 */
	public static ImageView revokeView, unrevokeView;
	/**
	 * Set true when a second pointer goes down, and false whenever an event carries a single
	 * pointer.
	 */
	public static boolean multiTouch = true;
	public LinearLayout bottomBar;
	public RelativeLayout titleBar;
	/**
	 * Stroke width for the white brush only; the three pens always use 8.
	 */
	public int penSize = 50;
	long lastEventTime = 0L, prevEventTime = 0L;

	private Bitmap cachedBitmap = null;
	private PaintView drawView;
	private ImageView blackPenIcon, redPenIcon,
			bluePenIcon, brushIcon, deleteIcon;
	private Boolean penChanging = false;
	private TextView doneButton;
	private OnClickListener selectionListener;
	private int pointerCount;
	/**
	 * Zoom factor read back from the PaintView on every touch and clamped to between minScale and
	 * maxScale during pinch.
	 */
	private float scale = 1f, lastScale;
	private final float maxScale = 3.5f, minScale = 1f;
	private float lastX, lastY, deltaX, deltaY, downX, downY, moveX, moveY;
	/**
	 * Screen midpoint of the two fingers, plus the image coordinates of that point, recorded so
	 * the next zoom step can be anchored there.
	 */
	private float lastDistance, currentDistance, pivotX, pivotY, pivotImageX,
			pivotImageY;
	private boolean dirty = false;
	/**
	 * Half the system touch slop; a two-finger distance change smaller than this pans instead of
	 * zooming.
	 */
	private int touchSlop;
	/**
	 * currentImageId comes from showPage; snapshotId and groupId are set in onSaved and sent with
	 * the detail-page request.
	 */
	private String currentImageId, snapshotId, groupId;
	private String currentImagePath;
	private LocaleStrings stringTable;
	private TextView titleText;
	/**
	 * Still null when the PaintView is constructed, so the picture reaches the PaintView only
	 * through setBitmap in showPage.
	 */
	private Bitmap bitmap;
	private MainActivity activity;
	private FrameLayout drawLayout;

	/**
	 * Flipped by every ACTION_DOWN, so a tap alternately hides and shows the title and bottom
	 * bars.
	 */
	private boolean chromeVisible=true;
	private Handler handler;

	private MotionListener motionListener;
	private OrientationHandler orientationHandler;
	private SensorManager sensorManager;
	private Sensor sensor;

	public PictureEditView(Context context, MainActivity activity) {
		super(context);
		this.activity = activity;
		initView(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets this view's size at its own top left, so the inflated layout fills the page.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * Each child is measured with this view's own specs, which matches onLayout giving every child
	 * the full size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childrenCount = getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Consumes every touch that reaches the page, so touches no child handles stop here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
			System.gc();
		}
	}

	/**
	 * Both orientations run the same work: rebuild the canvas, then replay the recorded paths over
	 * the source bitmap. It is posted instead of run inline, so it happens on a later pass of the
	 * message loop.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.post(new Runnable() {
				@Override
				public void run() {
					drawView.initCanvas();
					drawView.redraw(drawView.sourceBitmap,
							drawView.paths);
					drawView.postInvalidate();
				}
			});
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.post(new Runnable() {
				@Override
				public void run() {
					drawView.initCanvas();
					drawView.redraw(drawView.sourceBitmap,
							drawView.paths);
					drawView.postInvalidate();
				}
			});
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView(Context context) {
		// Attaches the inflated layout as this view's child; the page stays invisible until
		// slideIn.
		LayoutInflater.from(context).inflate(R.layout.pictureedit, this, true);
		setVisibility(View.INVISIBLE);
		// Subscribes to language changes, which are then delivered to broadcast.
		activity.subscribe("LAPP/LANGUAGE/CHANGE", "PAGE_IMAGEEDIT");

		revokeView = (ImageView) this.findViewById(R.id.iv_revoke);
		unrevokeView = (ImageView) this.findViewById(R.id.iv_unrevoke);
		blackPenIcon = (ImageView) this.findViewById(R.id.iv_blackpen);
		redPenIcon = (ImageView) this.findViewById(R.id.iv_redpen);
		bluePenIcon = (ImageView) this.findViewById(R.id.iv_bluepen);
		brushIcon = (ImageView) this.findViewById(R.id.iv_brush);
		deleteIcon = (ImageView) this.findViewById(R.id.iv_del);
		doneButton = (TextView) this.findViewById(R.id.iv_picdone);
		drawLayout = (FrameLayout) this.findViewById(R.id.drawlayout);
		bottomBar = (LinearLayout)this.findViewById(R.id.bottomIcon);
		titleBar = (RelativeLayout)this.findViewById(R.id.id_biaoti);
		titleText = (TextView)this.findViewById(R.id.mT_text1);

		// Each ACTION_MOVE hides both bars and posts this 500 ms later, in place of the one posted
		// before, so the bars reappear once movement stops.
		Runnable showChrome = new Runnable() {
			@Override
			public void run() {
				titleBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}
		};
		// Bound to the constructing thread's looper; it is used only to delay showChrome.
		handler = new Handler();
		// The table must exist before setLanguage, and titleText and doneButton must already be
		// found, because setLanguage writes both labels.
		initTranslations();
		setLanguage(AppSettingUtil.getStrSetting("language"));
		bindButtons();
		drawView = new PaintView(getContext(), bitmap, new PaintListener() {
			@Override
			public void onSaved(Bitmap palette) {
				String sdcardPath = activity.getExternalFilesDir(null).getAbsolutePath();
				BoardSnapshotHandler snapshotHandler = new BoardSnapshotHandler(sdcardPath+"/snapshot");
				SnapshotGroupDao groupDao = new SnapshotGroupDao();
				SnapshotGroupQuery groupQuery = new SnapshotGroupQuery();
				// Looks up the groups that contain the image being edited, by its id.
				groupQuery.snapshotid = currentImageId;
				ArrayList<SnapshotGroup> groups = groupDao.querySnapshotGroups(groupQuery);
				UserInfo user = new UserInfo();
				user.userid = UserSession.getCurrentUser().userid;
				// The snapshot is saved into the current image's first group, or into none when it
				// has no group. When saving fails, the detail page is requested with the edited image.
				groupId = (groups != null && groups.size() > 0) ? groups.get(0).id : "";
				BoardSnapshot newSnapshot = snapshotHandler.saveSnapshot(palette, groupId, user);
				snapshotId = newSnapshot != null ? newSnapshot.id : currentImageId;

				// The detail page is asked to show the saved snapshot's id (or the original id) in
				// its group.
				UiMessageRequest uiRequest = new UiMessageRequest("1.0", "BOARD/PAGE/DETAIL");
				uiRequest.args.put("id", snapshotId);
				uiRequest.args.put("groupid", groupId);
				MessageQueue.getInstance().enqueue(new MessageEnvelope(uiRequest, "PAGE_IMAGEEDIT", null));
				SoftReference<Bitmap> r = new SoftReference<Bitmap>(palette);
				if (r != null) {
					if (r.get() != null && !r.get().isRecycled()) {
						r.get().recycle();
						System.gc();
					}
				}
			}

			@Override
			public void onReady() {
			}
		});
		drawView.host = this;
		// Width 8 matches the black pen that showPage selects by default.
		drawView.setPaintSize(8);
		drawView.setIsDrawableOutside(false);
		drawLayout.addView(drawView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		selectionListener = new SelectionListener();
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2;
		// Both arrows start disabled; refreshButtons enables each one from canUndo and canRedo.
		unrevokeView.setEnabled(false);
		revokeView.setEnabled(false);
		drawView.setCallback(this);
		drawView.setOnTouchListener(new OnTouchListener() {
			// Set when a second finger lands. After a finger lifts, pointerCount drops below 2, so
			// the first single-pointer MOVE only resets lastX/lastY and returns, without a jump
			// from the old baseline.
			boolean skipNextMove = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				scale = drawView.getScale();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_UP:
						// Tracks fingers on the page; this is what decides between the one-finger
						// and the two-finger branch of MOVE.
						pointerCount--;
						break;

					case MotionEvent.ACTION_DOWN:
						if(chromeVisible) {
							titleBar.setVisibility(View.INVISIBLE);
							bottomBar.setVisibility(View.INVISIBLE);
							chromeVisible = false;
						} else {
							titleBar.setVisibility(View.VISIBLE);
							bottomBar.setVisibility(View.VISIBLE);
							chromeVisible = true;
						}
						pointerCount = 1;
						lastX = event.getX();
						lastY = event.getY();
						if(event.getPointerCount()==1){
						}
						// Origin for the moved flag, kept apart from lastX/lastY, which the pan
						// baseline overwrites.
						downX = event.getX();
						downY = event.getY();
					    break;

					case MotionEvent.ACTION_POINTER_DOWN:
						if (event.getPointerCount()==2)
							multiTouch=true;
						pointerCount++;
						lastScale = drawView.getScale();
						// Baselines for the first pinch step: finger distance and zoom at the
						// moment the second finger lands.
						lastDistance = distanceBetween(event);
						pivotX = (event.getX(0) + event.getX(1)) / 2;
						pivotY = (event.getY(0) + event.getY(1)) / 2;
						pivotImageX = drawView.toImageX(pivotX);
						pivotImageY = drawView.toImageY(pivotY);
						// Baseline for the two-finger pan: where the first finger is now.
						lastX = event.getX();
						lastY = event.getY();
						skipNextMove = true;
					    break;

					case MotionEvent.ACTION_MOVE:
						titleBar.setVisibility(View.INVISIBLE);
						bottomBar.setVisibility(View.INVISIBLE);
						handler.removeCallbacks(showChrome);
						handler.postDelayed(showChrome, 500);
						if(pointerCount < 2) {
							if(skipNextMove) {
								skipNextMove = false;
								lastX = event.getX();
								lastY = event.getY();
								return true;
							}

							moveX = event.getX();
							moveY = event.getY();
							deltaX = moveX - downX;
							deltaY = moveY - downY;
							// Straight-line distance from the down point. For example, down at
							// (100,100) and move to (103,104) gives 5, so moved becomes true; only
							// an exact return to the down point gives false.
							float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
							if (distance == 0)
								drawView.moved = false;
							else
								drawView.moved = true;
						} else {
							currentDistance = distanceBetween(event);
							// Example: lastDistance 200 and currentDistance 260 give zoom 1.3, so
							// lastScale 1.0 becomes 1.3, while lastScale 3.0 would become 3.9 and
							// be clamped to 3.5.
							if (Math.abs(currentDistance - lastDistance) >= touchSlop) {
								float zoom = currentDistance / lastDistance;
								scale = zoom * lastScale;
								if (scale > maxScale)
									scale = maxScale;
								if (scale < minScale)
									scale = minScale;
								drawView.setScale(scale);
								// The translation is computed from the screen midpoint and the
								// image coordinates recorded for it at the previous step.
								float transX = drawView.toTransX(pivotX,pivotImageX);
								float transY = drawView.toTransY(pivotY,pivotImageY);
								drawView.setTrans(transX,transY);
							} else {
								// Small distance changes count as a pan: the view moves by the
								// first pointer's shift since the last event.
								float deltaX = event.getX() - lastX;
								float deltaY = event.getY() - lastY;
								drawView.setTrans(deltaX + drawView.getTransX(),
										deltaY + drawView.getTransY());
								lastX = event.getX();
								lastY = event.getY();
							}
							// Baselines are refreshed after every two-finger move, so zoom and pan
							// are applied step by step and not relative to where the gesture
							// began.
							lastScale = drawView.getScale();
							lastDistance = currentDistance;
							pivotX = (event.getX(0) + event.getX(1)) / 2;
							pivotY = (event.getY(0) + event.getY(1)) / 2;
							pivotImageX = drawView.toImageX(pivotX);
							pivotImageY = drawView.toImageY(pivotY);
							lastX = event.getX();
							lastY = event.getY();
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						// A cancelled gesture resets the count, and the next ACTION_DOWN sets it
						// back to 1.
						pointerCount=0;
						break;

					default:
						break;
				}

				if (event.getPointerCount() == 1)
					multiTouch = false;
				else
					event.setAction(MotionEvent.ACTION_UP);

				return result;
			}

		});

		// Accelerometer readings go through the motion listener into the orientation handler,
		// which is built on the activity.
		orientationHandler = new OrientationHandler(activity);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		motionListener = new MotionListener(orientationHandler);
		// The accelerometer is sampled at UI rate from construction onward while the activity is
		// resumed: pause and destroy unregister the listener, resume registers it again.
		sensorManager.registerListener(motionListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	private void bindButtons() {
		//******************** Revoke start
		revokeView.setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 // Undo and redo act on the PaintView's history; their enabled state is
						 // kept current through refreshButtons.
						 drawView.undo();
					 }
		   });
		//******************** Revoke

		//******************** redo start
		unrevokeView.setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 drawView.redo();
					 }
		   });
		//******************** Redo

		//******************** black pen start
		blackPenIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penChanging = true;
				if (penChanging) {
					blackPenIcon.setImageResource(R.drawable.blackclick);
					redPenIcon.setImageResource(R.drawable.redpenselector);
					bluePenIcon.setImageResource(R.drawable.bluepenselector);
					brushIcon.setImageResource(R.drawable.brushselector);
					penChanging = false;
				}

				drawView.setColor(Color.BLACK);
				drawView.setPaintSize(8);
			}
		});
		//******************** black pen End

		//******************** Red pen start
		redPenIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penChanging = true;
				if (penChanging) {
					blackPenIcon.setImageResource(R.drawable.blackpenselector);
					redPenIcon.setImageResource(R.drawable.redclick);
					bluePenIcon.setImageResource(R.drawable.bluepenselector);
					brushIcon.setImageResource(R.drawable.brushselector);
					penChanging = false;
				}
				drawView.setColor(Color.RED);
				drawView.setPaintSize(8);
			}
		});
		//******************** Red pen End

		//******************** Blue pen start
		bluePenIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penChanging = true;
				if (penChanging) {
					blackPenIcon.setImageResource(R.drawable.blackpenselector);
					redPenIcon.setImageResource(R.drawable.redpenselector);
					bluePenIcon.setImageResource(R.drawable.blueclick);
					brushIcon.setImageResource(R.drawable.brushselector);
					penChanging = false;
				}
				drawView.setColor(Color.BLUE);
				drawView.setPaintSize(8);
			}
		});
		//******************** Blue pen End

		//******************** white brush start
		brushIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penChanging = true;
				if (penChanging) {
					blackPenIcon.setImageResource(R.drawable.blackpenselector);
					redPenIcon.setImageResource(R.drawable.redpenselector);
					bluePenIcon.setImageResource(R.drawable.bluepenselector);
					brushIcon.setImageResource(R.drawable.brushclick);
					penChanging = false;
				}
				drawView.setColor(Color.WHITE);
				drawView.setPaintSize(penSize);
			}
		});
		//******************** white brush End

		//******************** clearall start
		deleteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawView.clear();
			}
		});
		//******************** clearall End

		//******************** Done start
		doneButton.setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 // With strokes, the PaintView saves; with none, the page just asks to go
						 // back.
						 if (drawView.strokes.size() > 0)
							 drawView.save();
						 else {
							 UiMessageRequest uiRequest = new UiMessageRequest("1.0", "BOARD/PAGE/BACK");
							 MessageQueue.getInstance().enqueue(new MessageEnvelope(uiRequest, "PAGE_IMAGEEDIT", null));
						 }
						 // The history is cleared after either branch, so the next image starts
						 // with empty path, stroke and redo lists.
						 drawView.paths.clear();
						 drawView.strokes.clear();
						 drawView.redoStrokes.clear();
					 }
		});
		//******************** Done end
	}

	@Override
	public void showPage(MessageEnvelope envelope) {
		// Both keys must be present: decodeFile returns null for a null or unreadable path, and
		// that null bitmap is then handed to the PaintView.
		currentImageId = (String) envelope.args.get("current_imageID");
		currentImagePath = (String) envelope.args
				.get("current_imagePath");
		bitmap = BitmapFactory.decodeFile(currentImagePath);
		drawView.setBitmap(bitmap);
		// Every showing starts from the black pen at width 8, with both arrows disabled and empty
		// history.
		blackPenIcon.setImageResource(R.drawable.blackclick);
		redPenIcon.setImageResource(R.drawable.redpenselector);
		bluePenIcon.setImageResource(R.drawable.bluepenselector);
		brushIcon.setImageResource(R.drawable.brushselector);
		unrevokeView.setEnabled(false);
		revokeView.setEnabled(false);
		drawView.setColor(Color.BLACK);
		drawView.setPaintSize(8);
		drawView.paths.clear();
		drawView.strokes.clear();
		drawView.redoStrokes.clear();
		SoftReference<Bitmap> r = new SoftReference<Bitmap>(bitmap);
		if (r != null) {
			if (r.get() != null && !r.get().isRecycled()) {
				r.get().recycle();
				System.gc();
			}
		}

	}

	@Override
	public void sendResponse(MessageEnvelope envelope) {
	}

	@Override
	public void broadcast(MessageEnvelope envelope) {
		// Only language changes that carry a lang argument are applied; every other broadcast is
		// ignored.
		if(envelope.mname.equals("LAPP/LANGUAGE/CHANGE") && envelope.args.get("lang") != null) {
			this.setLanguage((String)envelope.args.get("lang"));
		}
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void onResume() {
		// Pairs with onPause and destroy so sensor sampling stops while the page is not active.
		sensorManager.registerListener(motionListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(motionListener);
	}

	@Override
	public void destroy() {
		sensorManager.unregisterListener(motionListener);
	}

	@Override
	public void slideIn(Animation animation) {
		this.setVisibility(View.VISIBLE);
		// Brought to the front so the page draws above its siblings while the animation runs.
		this.getParent().bringChildToFront(this);
		this.startAnimation(animation);
		isShowing=true;
	}

	@Override
	public void slideOut(Animation animation) {
		this.setVisibility(View.INVISIBLE);
		this.startAnimation(animation);
		isShowing=false;
	}

	/**
	 * Needs at least two pointers. For example, pointers at (0,0) and (30,40) give 50.
	 */
	private float distanceBetween(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Called through PaintView.Callback, so the arrows follow the current undo and redo stacks.
	 */
	@Override
	public void refreshButtons() {
		revokeView.setEnabled(drawView.canUndo());
		unrevokeView.setEnabled(drawView.canRedo());
	}

	/**
	 * Keeps at most one view selected: clicking a view clears the selection on the view picked
	 * before.
	 */
	private class SelectionListener implements OnClickListener {
		private View selected;

		@Override
		public void onClick(View v) {
			if (selected != null)
				selected.setSelected(false);
			v.setSelected(true);
			selected = v;
		}

	}

	/**
	 * Fills the two keys for each of the four languages; setLanguage then picks the active table.
	 */
	private void initTranslations() {
		stringTable = new LocaleStrings();
		stringTable.setLanguage(AppSettingUtil.getStrSetting("language"));
		stringTable.putString("zh-Hans", "i18n_image_edit", "图片编辑");
		stringTable.putString("zh-Hans", "i18n_save", "完成");
		stringTable.putString("zh-Hant", "i18n_image_edit", "圖片編輯");
		stringTable.putString("zh-Hant", "i18n_save", "完成");
		stringTable.putString("ja", "i18n_image_edit", "イメージ編輯");
		stringTable.putString("ja", "i18n_save", "編輯完了");
		stringTable.putString("en", "i18n_image_edit", "Editing");
		stringTable.putString("en", "i18n_save", "Save");
	}

	/**
	 * language must not be null, because a switch on a null String throws NullPointerException.
	 * The three listed codes are used as given, and any other code falls back to "en".
	 */
	public void setLanguage(String language) {
		switch(language) {

			case "zh-Hans":
				stringTable.setLanguage(language);
				break;
			case "zh-Hant":
				stringTable.setLanguage(language);
				break;
			case "ja":
				stringTable.setLanguage(language);
				break;
			default:
				stringTable.setLanguage("en");
				break;
		}
		titleText.setText(stringTable.getString("i18n_image_edit"));
		doneButton.setText(stringTable.getString("i18n_save"));
	}

}
