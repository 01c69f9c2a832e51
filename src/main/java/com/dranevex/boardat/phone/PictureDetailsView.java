/*
 * Shows board snapshots one per page in a swipeable pager, along with the current snapshot's date,
 * position, count, remark and label chips, and turns user actions into requests on the shared
 * MessageQueue. showPage decides whether to re-query snapshots on a worker thread, then swaps the
 * list on the UI thread, positions the pager and calls setInfo, which loads labels and rebuilds
 * the chips. Responses and broadcasts both go through handleMessage, which updates the in-memory
 * snapshots, labels and meeting state that the buttons and setInfo read. Labels are created and
 * renamed when the keyboard closes, and removed by dragging a chip and dropping it.
 * PhotoPagerAdapter decodes each image scaled to the display and recycles its bitmap when the page
 * is destroyed.
 */
package com.dranevex.boardat.phone;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.dialog.ConfirmDialog;
import com.dranevex.boardat.dialog.DialogListener;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.boardat.util.RateLimiter;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelQuery;
import com.dranevex.message.boardat.label.SnapshotLabelRel;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.snapshot.BoardSnapshotRemark;
import com.dranevex.message.json.JsonUtils;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PictureDetailsView extends ViewGroup implements PageView {
	
	private final int kind =1;
	/**
	 * The constructor replaces this with its activity argument before setup runs, so setup and
	 * every listener use the hosting activity.
	 */
	private MainActivity activity = new MainActivity();
	private TextView backButton;
	private TextView rightButton;
	private ViewPager pager;
	/**
	 * snapshotStore serves the reload in showPage, and labelStore serves the per-page label query
	 * in setInfo.
	 */
	private BoardSnapshotDao snapshotStore = new BoardSnapshotDao();
	private SnapshotLabelDao labelStore = new SnapshotLabelDao();
	/**
	 * Both query objects are built on the reload worker thread. setInfo reaches labelQuery only
	 * when snapshots is non-empty, and that happens only after a reload has built it.
	 */
	private BoardSnapshotQuery snapshotQuery = null;
	/**
	 * Backing list for the pager adapter and for every button. The list is reassigned after each
	 * reload rather than resized; only the remark fields of its elements are written in place.
	 */
	private ArrayList<BoardSnapshot> snapshots = new ArrayList<BoardSnapshot>();
	private SnapshotLabelQuery labelQuery = null;
	/**
	 * Labels of the snapshot now on screen. setInfo replaces the list and label responses patch
	 * it; the chips in flowLayout are always regenerated from it.
	 */
	private ArrayList<SnapshotLabel> labels = new ArrayList<SnapshotLabel>();
	private ImageView tagButton;
	private ImageView editButton;
	private ImageView shareButton;
	private ImageView deleteButton;
	private TextView dateText;
	private TextView indexText;
	private TextView countText;
	private EditText remarkEdit;
	private LinearLayout editLayout;
	/**
	 * Set when the soft keyboard opens, so only a hide that follows a show commits an edit.
	 */
	private boolean keyboardShown = false;
	/**
	 * Filters of the last full load. showPage compares the incoming filters against these to
	 * decide whether a reload is needed.
	 */
	private String lastGroupId = "";
	private String lastLabelId = "";
	private String lastUserId = "";
	private DateFormat dateFormat;
	/**
	 * The label chip whose edit was last committed. The LABEL/NEW response writes the new label id
	 * onto it.
	 */
	private EditText currentLabelEdit;
	/**
	 * Starts true so the first showPage loads. The delete and upload responses set it again to
	 * force a fresh query on the next showPage.
	 */
	private boolean needReload = true;
	/**
	 * Maps DragEvent actions to short names for dragEventName. The static block below fills it
	 * once.
	 */
	static SparseArray<String> eventNames = new SparseArray<String>();
	private FlowLayout flowLayout;
	/**
	 * The chip being dragged. It is recorded on long press and read when a drop lands on
	 * rootLayout.
	 */
	private View draggedView;
	private RelativeLayout rootLayout;
	/**
	 * meetingNumber and hostUserId come from meeting messages, and clearMeeting resets both to
	 * empty. An empty host hides the upload button.
	 */
	private String meetingNumber;
	private String hostUserId;
	private LocaleStrings i18n;
	private SnapshotLabelDao labelCache = new SnapshotLabelDao();
	/**
	 * Bounds of each chip in flowLayout, captured when a drag enters rootLayout.
	 */
	private Rect[] tagRects;
	/**
	 * Whether members other than the host may upload. It is taken from the uploadimg_sw argument
	 * and is false when that argument is absent.
	 */
	private Boolean uploadEnabled = false;
	static{
		eventNames.put(DragEvent.ACTION_DRAG_STARTED, "STARTED");
		eventNames.put(DragEvent.ACTION_DRAG_ENDED, "ENDED");
		eventNames.put(DragEvent.ACTION_DRAG_ENTERED, "ENTERED");
		eventNames.put(DragEvent.ACTION_DRAG_EXITED, "EXITED");
		eventNames.put(DragEvent.ACTION_DRAG_LOCATION, "LOCATION");
		eventNames.put(DragEvent.ACTION_DROP, "DROP");
	}
	
	
	
	private void setup(Context context){
		// Inflates the layout into this view. Every findViewById below depends on this having run
		// first, and the page stays hidden until slideIn.
		LayoutInflater.from(context).inflate(R.layout.picture_details, this, true);
    	this.setVisibility(View.INVISIBLE);
    	
    	backButton = (TextView)this.findViewById(R.id.mIB_back);
    	rightButton = (TextView)this.findViewById(R.id.mIB_rightIcon);
    	
    	shareButton = (ImageView)this.findViewById(R.id.bt_tuisong);  
    	deleteButton = (ImageView)this.findViewById(R.id.bt_delete);  
    	editButton = (ImageView)this.findViewById(R.id.bt_edit);  
    	tagButton = (ImageView)this.findViewById(R.id.bt_tagicon);  
    	
    	pager = (ViewPager)this.findViewById(R.id.id_mViewPager);
    	dateText = (TextView)this.findViewById(R.id.mT_text1);
    	indexText = (TextView)this.findViewById(R.id.mT_text2);
    	countText = (TextView)this.findViewById(R.id.mT_text3);
    	remarkEdit = (EditText)this.findViewById(R.id.mTv_clickBianJi);
    	editLayout = (LinearLayout)this.findViewById(R.id.ml_edit);
    	flowLayout = (FlowLayout)this.findViewById(R.id.flowlayout);
    	rootLayout = (RelativeLayout)this.findViewById(R.id.mRl_all);
    	
    	// 填充滑动页面内容
        pager.setAdapter(new PhotoPagerAdapter());

        
		// Subscribes this page, under the name PAGE_PictureDetails, to thirteen message topics.
		activity.registerReceiver("BOARD/POT/NOTIFY","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/SNAPSHOT/LABEL/NEW","PAGE_PictureDetails");
    	activity.registerReceiver("LAPP/LANGUAGE/CHANGE","PAGE_PictureDetails");
    	activity.registerReceiver("LAPP/MQTT/NORESPONSE","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/SNAPSHOT/LABEL/UPDATE","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/MEETNO/NOTIFY","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/EXIT","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/CRBOARDMEETNO","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/CLOSE/NOTIFY","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/MEETNO/GET","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/POT/IMAGE/UPLOAD","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/SNAPSHOT/DELETE","PAGE_PictureDetails");
    	activity.registerReceiver("BOARD/SNAPSHOT/UPLOAD","PAGE_PictureDetails");
    	
    	// initStrings must run before setLanguage, because setLanguage reads i18n to pick strings
    	// and to set the remark hint.
    	this.initStrings();
    	this.setLanguage(AppSettingUtil.getStrSetting("language"));
    	
    	// 软键盘监听
    	KeyboardWatcher.KeyboardListener listener = new KeyboardWatcher.KeyboardListener() {
			
    		@Override
			public void onKeyboardShown() {
				// remember that keyboard is currently shown
				keyboardShown = true;
			}

			@Override
			public void onKeyboardHidden() {
				// Acts only when a keyboard hide follows a show while this page is visible. What
				// gets saved depends on which view holds focus.
				if (keyboardShown  && getVisibility() == View.VISIBLE) {
					View view = activity.getCurrentFocus();
					// Closing the keyboard commits the remark. Focus is dropped and the text is
					// sent as a remark update for the snapshot on screen; the in-memory remark
					// changes only when the response arrives.
					if ( view == remarkEdit) {
						remarkEdit.clearFocus();
						
						// 更新备注信息
						int currentItem = pager.getCurrentItem();
						// Guards against an empty list or an out-of-range pager position.
						if ( currentItem < snapshots.size() && currentItem >= 0 ) {
							UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/REMARK/UPDATE");
							BoardSnapshotRemark data = new BoardSnapshotRemark();
							data.id = snapshots.get(currentItem).id;
							data.remark = remarkEdit.getText().toString();
							request.args.put("remark",data);
							MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
						}
						
					}else if (view!=null && view.getTag(R.id.tag_first)!=null && view.getTag(R.id.tag_first).equals(50)){
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						view.findFocus();
						view.requestFocusFromTouch();
						currentLabelEdit = (EditText)view;
						// Chip text carries a three-character prefix, a hash and two spaces, and
						// the name is what follows. For "#  work" the name is "work"; text of
						// three characters or fewer gives an empty name.
						String name = currentLabelEdit.length() > 3 ? currentLabelEdit.getText().toString().substring(3) : "";
						for (int i =0;i<labels.size();i++){
							// A duplicate of another label's name is rejected before any request goes
							// out. The chip is removed and all chips are rebuilt from labels.
							if (currentLabelEdit.getText().toString().equals("#  "+labels.get(i).name.toString()) && !labels.get(i).id.equals(currentLabelEdit.getTag(R.id.tag_second))){
								// 判断是否已存在相同的标签名
								flowLayout.removeView(view);
								refreshTags();
								
								activity.showToast("已存在相同的标签名","PAGE_PictureDetails",false);
								return;
							}
							else if  (!name.isEmpty() && currentLabelEdit.getTag(R.id.tag_second)!=null && currentLabelEdit.getTag(R.id.tag_second).equals(labels.get(i).id)){
								// 重命名调用接口
								UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/LABEL/UPDATE");
								SnapshotLabel data = new SnapshotLabel();
								data.id = (String)currentLabelEdit.getTag(R.id.tag_second);
								data.name = name;
								request.args.put("label",data);
								MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
							}
						}
						// Text no longer than the prefix means an empty name. The chip is dropped
						// and no request is sent.
						if (name.isEmpty()){
							// 判断不能为空
							flowLayout.removeView(view);
							activity.showToast("标签不能为空","PAGE_PictureDetails",false);
							refreshTags();
							return;
						}
						else if (currentLabelEdit.getTag(R.id.tag_second) == null) {
							//添加标签
							UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/LABEL/NEW");
							SnapshotLabel label = new SnapshotLabel();
							label.name = name;
							request.args.put("label",label);
							MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
							
						}
						currentLabelEdit.setCursorVisible(false);
					}
				}
				keyboardShown = false;
			}

			
		};
		// Watches the root view for keyboard visibility changes and reports them to the listener
		// above.
		new KeyboardWatcher(activity).watch(this.getRootView(), listener );
		
		this.bindListeners();
    	
        // Swiping to a page refreshes the info bar and labels for that page. The programmatic
        // jumps in showPage call setInfo themselves.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                	setInfo(index);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
 
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                	

                }
        });
        
        // Sets the upload button from the meeting state. That state is empty at construction, so
        // the button starts hidden.
        this.updateUploadButton();
	}
	
	/**
	 * Wires the toolbar buttons and the remark field. Every button except back first returns when
	 * no snapshot is loaded, then acts on the pager's current item.
	 */
	private void bindListeners(){
    	tagButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A reload that found no snapshot leaves nothing to act on.
				if (snapshots.isEmpty()) return;
				int index = pager.getCurrentItem();
				// A chip with no name and no id is a new label for the current snapshot. It is
				// saved when the keyboard closes.
				LinearLayout item = (LinearLayout)createTagView(null, null, snapshots.get(index).id, false);
				flowLayout.addView(item);
				// The chip layout's first child is its EditText. It gets focus so typing goes
				// straight into it.
				item.getChildAt(0).requestFocus();
				InputMethodManager imm =(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                //得到InputMethodManager的实例  
				imm.showSoftInput(item.getChildAt(0),0);
			}
    	});

    	editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (snapshots.isEmpty()) return;
				UiMessageRequest request = new UiMessageRequest("1.0","BOARD/PAGE/IMAGEEDIT");
				int current = pager.getCurrentItem();
				request.args.put("current_imagePath",snapshots.get(current).path);
				request.args.put("current_imageID",snapshots.get(current).id);
				
				// Addressed to PAGE_IMAGEEDIT rather than to this page, passing the current
				// snapshot's path and id.
				MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_IMAGEEDIT",null));
				
			}
    	});
    	shareButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (snapshots.isEmpty()) return;
				UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SHARE/IMAGES");
				int current = pager.getCurrentItem();
				
				// Share takes a list of paths; here it holds just the current image.
				ArrayList<String> images = new ArrayList<String>();
				images.add(snapshots.get(current).path);
				request.args.put("images_path",images);
				
				MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
				
			}
    	});
    	deleteButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (snapshots.isEmpty()) return;
				// 删除
				String title = i18n.getString("deleting_data");
				String content = i18n.getString("confirm_delete_data");
				String[] buttons = new String[]{i18n.getString("i18n_delete"),i18n.getString("cancel")};
				// Only a confirmed dialog sends the delete, and the pager index is read at
				// confirmation time. The DELETE response sets needReload and, on success, goes
				// back.
				DialogListener listener = new DialogListener(){
					@Override
					public void onResult(boolean flag) {
						if (flag){
							UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/DELETE");
							int currentItem = pager.getCurrentItem();
							List<String> idList = new ArrayList<String>();
							idList.add(snapshots.get(currentItem).id);
							request.args.put("id_list",idList);
							
							MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
						}
					}
						
				};
				ConfirmDialog dlg = new ConfirmDialog(getContext(),title,content,buttons,listener);
				
				dlg.show();
			}
    	});
    	
    	rightButton.setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v) {
    			if (snapshots.isEmpty()) return;
    			// The host can upload the current image. Another user can upload only when
    			// uploadEnabled is set; otherwise the click does nothing, matching the hidden
    			// button from updateUploadButton.
    			String userid = UserSession.getCurrentUser().userid;
    			if ( userid.equals(hostUserId)){
    				// 组织者上传照片
    				UiMessageRequest request = new UiMessageRequest("1.0","BOARD/POT/IMAGE/UPLOAD");
    				
    				int current = pager.getCurrentItem();
    				
    				
    				// Sends the current image path with the meeting number stored from meeting
    				// messages.
    				request.args.put("image_path", snapshots.get(current).path);
    				request.args.put("meeting_number", meetingNumber);
    				
					MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
					
    			}else if ( uploadEnabled && !userid.equals(hostUserId)){
    				// 成员上传照片
    				UiMessageRequest request = new UiMessageRequest("1.0","BOARD/POT/IMAGE/UPLOAD");
    				
    				int current = pager.getCurrentItem();
    				
    				request.args.put("image_path", snapshots.get(current).path);
    				request.args.put("meeting_number", meetingNumber);
    				
					MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
				
    			}
			}
    	});
    	
    	backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				InputMethodManager imm =(InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
    			//从控件所在的窗口中隐藏   
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				
				UiMessageRequest request = new UiMessageRequest("1.0","BOARD/PAGE/BACK");
				
				MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
			}
    	});
    	
    	remarkEdit.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while editing. On blur it is restored only when the remark
				// is still empty.
				if (hasFocus == true){
					remarkEdit.setHint("");
					remarkEdit.invalidate();
				}
				else {
					if (remarkEdit.getText().toString().equals(""))
						remarkEdit.setHint(i18n.getString("remark_placeholder"));
				}
			}
    		
    	});
	}


	/**
	 * The activity is assigned before setup because setup uses it for receiver registration and
	 * the keyboard watcher.
	 */
	public PictureDetailsView(Context context,MainActivity activity){
    	super(context);
    	this.activity = activity;
    	setup(context);
	}
	
	/**
	 * Sets the upload button from the user's role. With no host the button is hidden; the host
	 * sees it; a member sees it only when uploadEnabled is set; anyone else does not. Only
	 * visibility is turned back off, never clickability.
	 */
	private void updateUploadButton(){
		String userid = UserSession.getCurrentUser().userid;
		String hostid = this.hostUserId;
		Boolean uploadEnabled = this.uploadEnabled;
		if ( hostid == null || "".equals(hostid)){
			this.rightButton.setVisibility(View.INVISIBLE);
		}
		else {
			if ( userid.equals(hostid)){ // Host
				this.rightButton.setVisibility(View.VISIBLE);
				this.rightButton.setClickable(true);
				
			}else if ( uploadEnabled && !userid.equals(hostid) ){ // Member
				this.rightButton.setVisibility(View.VISIBLE);
				this.rightButton.setClickable(true);
				
			}else { // Observer
				this.rightButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	// 刷新标签列表
	private void refreshTags(){
		// Discards every chip and recreates one per label. Each chip is tied to the current page's
		// snapshot id and marked not stored, so a snapshot must exist at the current pager index.
		this.flowLayout.removeAllViews();
		int current = pager.getCurrentItem();
		for (int n = 0;n<labels.size();n++){
			this.flowLayout.addView(createTagView(this.labels.get(n).name, this.labels.get(n).id, this.snapshots.get(current).id, false));
		}
	}
	
	// 计算标签的Rect
	private void captureTagBounds(){
		// Records each chip's left, top, right and bottom relative to flowLayout, indexed in child
		// order. The array is rebuilt on every call.
		this.tagRects = new Rect[flowLayout.getChildCount()];
		for (int n=0;n<flowLayout.getChildCount();n++){
			View view = flowLayout.getChildAt(n);
			Rect rect = new Rect(view.getLeft(), view.getTop(),view.getRight(),view.getBottom());
			this.tagRects[n] = rect;
		}
	}
	
	/**
	 * Builds one label chip. Its EditText carries four tags: the marker 50 that the keyboard
	 * listener looks for, the label id (null for a label not yet created), the snapshot id, and
	 * the stored flag.
	 */
	public View createTagView(String name,String id,String idSnapshot,Boolean stored){
		View view = LayoutInflater.from(this.getContext()).inflate(R.layout.tianjiabiaoqian, null);
		EditText labelEdit = (EditText)view.findViewById(R.id.et_addtag);
		labelEdit.setTag(R.id.tag_first, 50);
		labelEdit.setTag(R.id.tag_second, id);
		labelEdit.setTag(R.id.tag_third, idSnapshot);
		labelEdit.setTag(R.id.isstored, stored);
		labelEdit.setOnLongClickListener(new OnLongClickListener(){
    		@Override
    		public boolean onLongClick(View view) {
    			// Long press starts a drag with placeholder clip data and remembers the chip for
    			// the drop handler set in setInfo. Returning false leaves the long click
    			// unconsumed.
    			DragShadowBuilder  shadow = new DragShadowBuilder(view);
    			ClipData dragdata = new ClipData("",new String[]{""},new ClipData.Item(""));
    			view.startDrag(dragdata,shadow,null,0);
    			
    			draggedView = view;
    			return false;
    		}
    	});
		
		
		// A named chip shows the "#  " prefix before the name, the same form the keyboard listener
		// strips off and compares against.
		if (name!=null){
			labelEdit.setText("#  "+name);
		}
		else {
			// A new chip is disabled once it loses focus, so it cannot be edited again after its
			// first commit.
			labelEdit.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == false){
						v.setEnabled(false);
					}
					
				}
			});
		}
		
		
		return view;
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    		// Each child is laid out at the origin with this view's full width and height, so
    		// children stack over each other instead of sitting side by side.
    		for (int index = 0; index < getChildCount(); index++) {
            View  child = getChildAt(index);
            child.layout(0, 0, r - l, b - t); //摆放每个子View的位置
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // Children are measured with the same specs this view received.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);//对每个子View进行测量
        }
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch that reaches this view, so the touch goes no further
		// up or to views stacked beneath.
		return true;
	}
	
	@Override
	public void showPage(MessageEnvelope envelope) {
		// Refreshes the upload button first, using whatever meeting state handleMessage has
		// stored.
		updateUploadButton();
		
    	// id selects the page to show. scrollto_id, when given, takes priority and skips any
    	// reload; groupid and labelid filter the snapshot query.
    	final String id = MapUtils.getString(envelope.args,"id","");
    	final String scrollto_id = MapUtils.getString(envelope.args,"scrollto_id",null);
    	final String groupId = MapUtils.getString(envelope.args,"groupid","");
    	final String labelId = MapUtils.getString(envelope.args,"labelid","");
    	final String userid = UserSession.getCurrentUser().userid;
    	
    	if ( scrollto_id == null ){
    		// 检查前端传递过来的groupid/labelid与上次显示的有无不同，如果相同的则不重新加载数据
	    	if ( !lastGroupId.equals(groupId) || !lastLabelId.equals(labelId) || !lastUserId.equals(userid)) {
	    		this.needReload = true;
	    	}
	    	lastGroupId = groupId;
	    	lastLabelId = labelId;
	    	lastUserId = (userid==null) ? "" : userid;	
	    	
	    	if ( needReload ) {
	    		// Cleared before the worker starts, so a second showPage arriving meanwhile does
	    		// not start another load.
	    		this.needReload = false;	
	    		Thread worker = new Thread( new Runnable() {
					@Override
					public void run() {
						// The worker builds fresh query objects, ordered on create_time with
						// orderon 1 and filtered by group and label for the current user.
						snapshotQuery = new BoardSnapshotQuery();
	    				labelQuery = new SnapshotLabelQuery();
	    				snapshotQuery.userid = UserSession.getCurrentUser().userid;
	    				snapshotQuery.orderby = "create_time";
	    				snapshotQuery.orderon = 1;
	    				snapshotQuery.groupid = groupId;
	    				snapshotQuery.labelid = labelId;    	
	    				labelQuery.userid = UserSession.getCurrentUser().userid;
	    				
	    				// The store query runs on this worker thread; only the result crosses back
	    				// to the UI thread.
	    				final ArrayList<BoardSnapshot> found = snapshotStore.findSnapshots(snapshotQuery);
	    				
						// 再更新前端显示
		    			activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter's list is swapped here, on the UI thread, just before
								// the change is announced.
								snapshots = found;
								// 填充滑动页面内容
						        pager.getAdapter().notifyDataSetChanged();
				
						        // Falls back to index 0 when id is empty or not found in the new
						        // list.
						        int index = 0;
						        for (int n = 0; n<snapshots.size(); n++) {
						        	if (id != null && id.equals(snapshots.get(n).id)) {
						        		index = n;
						        		break;
						        	}
						        }

			    				// setInfo runs directly here because setCurrentItem to the page
			    				// already shown does not fire onPageSelected.
			    				setInfo(index);
					    		pager.setCurrentItem(index, false);				        
							}
		    			});
					}		    			
	    		});
	    		worker.start();
	    	}
	    	else {
	    		// 前端数据无变化，直接更新界面
		    	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Same positioning as after a reload, but against the list already held.
						int index = 0;
				        for (int n = 0; n<snapshots.size(); n++) {
				        	if (id != null && id.equals(snapshots.get(n).id)) {
				        		index = n;
				        		break;
				        	}
				        }

	    				setInfo(index);
			    		pager.setCurrentItem(index, false);		    				
					}
		    	});	    		
	    	}
    	}
    	
    	else {
            	activity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				// Looks up scrollto_id in the current list without reloading. An unknown
        				// id lands on page 0.
        				int index = 0;
        		        for (int n = 0; n<snapshots.size(); n++) {
        		        	if (scrollto_id != null && scrollto_id.equals(snapshots.get(n).id)) {
        		        		index = n;
        		        		break;
        		        	}
        		        }

    	    				setInfo(index);
    			    		pager.setCurrentItem(index, false);		    				
        			}
            	});
    		
    	}

	}

	/**
	 * Returns the short name from eventNames, or null for an action not in the table.
	 */
	public static String dragEventName(DragEvent event){ 
		return eventNames.get(event.getAction());	
	}
	
	/**
	 * This shows the details of page index. The index is zero-based, but the display is one-based:
	 * index 0 of 5 shows "1" and "5". Labels are queried synchronously on the calling thread, then
	 * the chips are rebuilt. With no snapshot at index (a reload found none), nothing is set.
	 */
	private void setInfo(int index){
		if (index >= snapshots.size()) {
			return;
		}
		indexText.setText(""+(index+1));
		// create_time is used as milliseconds since the epoch, the unit Date expects. It is
		// formatted in the long style chosen by setLanguage.
		Date date = new Date(snapshots.get(index).create_time);
		
		dateText.setText(this.dateFormat.format(date));
		countText.setText(""+snapshots.size());
		remarkEdit.setText(snapshots.get(index).remark);
		
		if ( remarkEdit.getText().toString().equals("")){
			remarkEdit.setHint(i18n.getString("remark_placeholder"));
		}
		
	  	// Reuses the labelQuery built by the last reload, pointing it at this snapshot and the
	  	// current user.
	  	this.labelQuery.snapshotid = snapshots.get(index).id;
    	this.labelQuery.userid = UserSession.getCurrentUser().userid;
	    this.labels = labelStore.queryLabels( labelQuery );   
	    
	    
	    
		// The drag listener is replaced on every call. It acts only on enter, where chip bounds
		// are captured, and on drop.
		this.rootLayout.setOnDragListener(new View.OnDragListener(){
	    		@Override
			    public boolean onDrag(View v, DragEvent event){
	    			String dragName = dragEventName(event); 
	    			System.out.println(dragName);
	    			switch(event.getAction())
	    			{ 
	    				case DragEvent.ACTION_DRAG_LOCATION: 
		    				break; 
	    				case DragEvent.ACTION_DRAG_STARTED: 
		    				break; 
		    			case DragEvent.ACTION_DRAG_ENTERED: 
		    				captureTagBounds();
		    				break; 
		    			case DragEvent.ACTION_DRAG_EXITED: 
		    				break; 
		    			// A drop anywhere on rootLayout unbinds the dragged chip's label
		    			// (tag_second) from its snapshot (tag_third). The chip disappears only
		    			// when the UNBIND response removes the label and refreshTags runs.
		    			case DragEvent.ACTION_DROP: 
	    					draggedView.setFocusable(true);
	    	    			draggedView.setFocusableInTouchMode(true);
	    	    			draggedView.requestFocus();
	    	    			draggedView.findFocus();
	    	    			draggedView.requestFocusFromTouch();
	    	    			

	    	    			
	    	    			//删除标签
	    					UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/LABEL/UNBIND");
							SnapshotLabelRel labelRel = new SnapshotLabelRel();
							labelRel.labelid = (String)draggedView.getTag(R.id.tag_second);
							labelRel.snapshot_ids=new ArrayList<String>();
							labelRel.snapshot_ids.add((String)draggedView.getTag(R.id.tag_third));
							request.args.put("bind_rel",labelRel);
							MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
							break;
		    		} 
		    		// Returning true for every event keeps this listener receiving the rest of the
		    		// drag, including the drop.
		    		return true;
	    		} 	    
		});
	    
	    this.refreshTags();
		
	}
	

	
	

	/**
	 * Responses to this page's own requests and broadcasts go through the same handler.
	 */
	@Override
	public void sendResponse(MessageEnvelope envelope) {
		handleMessage(envelope);
		
	}
	
	/**
	 * Dispatches on the message name; a null envelope or an unknown name is ignored. Most branches
	 * only update fields or show a toast, while the delete, label and remark results also change
	 * what the view shows.
	 */
	private void handleMessage(MessageEnvelope envelope){
		if(envelope!=null){
			if(envelope.mname.equals("BOARD/SNAPSHOT/DELETE")){
				// A reload is scheduled even when the delete failed. On success, a non-empty id
				// list sends the page back.
				this.needReload = true;
				if(envelope.err==0){
					// id_list is round-tripped through JSON, so the argument becomes a List of
					// String whatever type it arrived as.
					String idJson = JsonUtils.toJson(envelope.args.get("id_list"));
					List<String> id_list = JsonUtils.fromJson(idJson,new TypeReference<ArrayList<String>>() {});
					if(id_list.size()>0){//返回List中是否存在要删除的对象
						UiMessageRequest request = new UiMessageRequest("1.0","BOARD/PAGE/BACK");
						MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
					}
				}
				
			}else if(envelope.mname.equals("BOARD/SNAPSHOT/LABEL/NEW")){
	    		// 更新当前新增标签名称
	    		if (envelope.err == 0 && envelope.sender.equals("PAGE_PictureDetails")){
	    			// Only a label created from this page is bound. The new id goes onto the chip
	    			// being edited, the label joins labels, and a BIND request links it to the
	    			// snapshot on screen.
	    			UiMessageRequest request = new UiMessageRequest("1.0","BOARD/SNAPSHOT/LABEL/BIND");
	    			int currentItem = pager.getCurrentItem();
	    			String snapshotid = snapshots.get(currentItem).id;
	    			SnapshotLabel label = (SnapshotLabel)envelope.args.get("label");
	    			SnapshotLabelRel data = new SnapshotLabelRel();
	    			currentLabelEdit.setTag(R.id.tag_second,label.id);
	    			data.labelid = label.id;
	    			data.snapshot_ids.add(snapshotid);
	    			labels.add(label);
	    			
	    			request.args.put("bind_rel",data);
	    			MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
	    			
	    		}
			}else if(envelope.mname.equals("BOARD/SNAPSHOT/UPLOAD")){
				// No view change here; the next showPage reloads.
				this.needReload = true;
				
			}else if(envelope.mname.equals("BOARD/SNAPSHOT/LABEL/UNBIND")){
				if (envelope.err == 0) {
					String jsonString = JsonUtils.toJson(envelope.args.get("bind_rel"));
					SnapshotLabelRel snapshotBindlabel = JsonUtils.fromJson(jsonString,SnapshotLabelRel.class);
					String labelId = snapshotBindlabel.labelid;
					// Removes only the first label with the returned id, then rebuilds the chips
					// so the dragged one disappears.
					for (int i=0;i<this.labels.size();i++){
						if (labelId.equals(this.labels.get(i).id)){
							labels.remove(i);
							break;
						}
					}
					refreshTags();
				}

	
			}else if(envelope.mname.equals("BOARD/SNAPSHOT/LABEL/UPDATE")){
				if (envelope.err == 0) {
					String jsonString = JsonUtils.toJson(envelope.args.get("label"));
					SnapshotLabel label = JsonUtils.fromJson(jsonString,SnapshotLabel.class);
					// Every entry with the returned id is replaced by the parsed label. Chips are
					// not rebuilt, since the edited chip already shows the new text.
					for (int i=0;i<this.labels.size();i++){
						if (label.id.equals(this.labels.get(i).id)){
							labels.set(i, label);
						}
					}
				}
				else {
					activity.showToast("操作失败","PAGE_PictureDetails",false);
				}
				
			}else if(envelope.mname.equals("BOARD/SNAPSHOT/REMARK/UPDATE")){
				if (envelope.err == 0) {
					String jsonString = JsonUtils.toJson(envelope.args.get("remark"));
					BoardSnapshotRemark data = JsonUtils.fromJson(jsonString,BoardSnapshotRemark.class);
					// The remark is written into the snapshot the response names.
					for (int i=0;i<snapshots.size();i++){
						if (snapshots.get(i).id.equals(data.id)){
							snapshots.get(i).remark = data.remark;
						}
					}
					
					activity.showToast(i18n.getString("remark_update_succeed"),"PAGE_PictureDetails",false);
				}
				
			}else if(envelope.mname.equals("LAPP/LANGUAGE/CHANGE")){
				// A missing lang leaves the language unchanged.
				if ( envelope.args.get("lang") != null ) {	
					String lang = (String)envelope.args.get("lang");
					
		    		// 切换Locale
		    		this.setLanguage(lang);
	    		}
			}else if(envelope.mname.equals("BOARD/POT/MEETNO/GET")){
				if ( envelope.err == 0) {
					String state = MapUtils.getString(envelope.args, "state", "");
					// State 0 stores the meeting, the host and the upload switch, and shows the
					// upload button directly. Any other state, or an error, clears the meeting.
					if ( state.equals("0")) {
						this.meetingNumber = (String)envelope.args.get("meetno");
						this.hostUserId = (String)envelope.args.get("host_userid");
						this.uploadEnabled = MapUtils.getBoolean(envelope.args, "uploadimg_sw", false);
						
						this.rightButton.setVisibility(View.VISIBLE);
					} else {
						this.clearMeeting();
					}
				}
				else {
					this.clearMeeting();
				}
			
			}else if(envelope.mname.equals("BOARD/POT/NOTIFY")){
				// Stores the meeting data as sent, with no err or state check. An absent
				// uploadimg_sw becomes false.
				this.meetingNumber = (String)envelope.args.get("meetno");
				this.hostUserId = (String)envelope.args.get("host_userid");
				this.uploadEnabled = MapUtils.getBoolean(envelope.args, "uploadimg_sw", false);
				
	
			}else if(envelope.mname.equals("BOARD/POT/BINDMEETING")){
				
				if ( envelope.err == 0 ) {
					// States 0 and 4 keep the meeting number and host; the upload switch is left
					// unchanged.
					if ( MapUtils.getString(envelope.args, "state", "").equals("0") 
						|| MapUtils.getString(envelope.args, "state", "").equals("4")) {
						this.meetingNumber = (String)envelope.args.get("meetno");
						this.hostUserId = (String)envelope.args.get("host_userid");
					} else {
						this.clearMeeting();
					}
					
				}
				else {
					this.clearMeeting();
				}
				
				
			}else if(envelope.mname.equals("BOARD/POT/MEETNO/NOTIFY")){
				this.clearMeeting();
				
	
			}else if(envelope.mname.equals("BOARD/POT/IMAGE/UPLOAD")){
				if ( envelope.err == 0) {
					
					// 成功
					if ( MapUtils.getString(envelope.args, "state", "").equals("0")){
						activity.showToast(
								i18n.getString("i18n_pot_image_upload_succeed"),
								"PAGE_PictureDetails",
								false);
					} else { // 出错
						int error = -1;
						switch(MapUtils.getString(envelope.args, "state", "")) {
							case "1":
								error = 0;
								break;
							case "3":
								error = 1;
								break;
						}
					
						switch ( error ) {
						
						case 0:
							break;
							
						case 1: // error
							activity.showToast(
									i18n.getString("i18n_error_server_error"),
									"PAGE_PictureDetails",
									false);
							break;
							
						default: // error
							activity.showToast(
									envelope.args.toString(),
									null,
									false);
						}
					}
					
				} 
				else if (envelope.err == UiMessage.ERROR_PENDING) {
					// A pending upload shows the uploading notice. Any other error code is
					// reported as a network error.
					activity.showToast(
							i18n.getString("i18n_pot_image_uploading"),
							"PAGE_PictureDetails",
							false);					

				}
				else {
					activity.showToast(
						i18n.getString("i18n_network_error"),
						"PAGE_PictureDetails",
						false);						
				}
				
			
			}else if(envelope.mname.equals("BOARD/POT/EXIT")){
				if ( envelope.err == 0) {
					// States 0 and 1 clear the meeting, while other states keep it. A failed exit
					// also clears it.
					if ( MapUtils.getString(envelope.args, "state", "").equals("0") ||
							MapUtils.getString(envelope.args, "state", "").equals("1")) {
						this.clearMeeting();
					}
					
				}
				else {
					this.clearMeeting();
				}
	
			
			}else if(envelope.mname.equals("BOARD/POT/CLOSE/NOTIFY")){
				this.clearMeeting();
	
				
			}else if(envelope.mname.equals("LAPP/MQTT/NORESPONSE")){
				activity.showToast(
					i18n.getString("i18n_server_noresponse"),
					"PAGE_PictureDetails",
					false);
	
				
			} else if(envelope.mname.equals("LAPP/CAMERA/SHOOT")){
				// Camera and gallery failures other than pending are reported as a missing
				// permission.
				if ( envelope.err != 0 && envelope.err != UiMessage.ERROR_PENDING ) {
					activity.showToast(
							i18n.getString("i18n_error_no_permission_camera"),
							"PAGE_PictureDetails",
							false);						
				}
			
			} else if(envelope.mname.equals("LAPP/GALLERY/IMPORT")){
				if ( envelope.err != 0 && envelope.err != UiMessage.ERROR_PENDING ) {
					activity.showToast(
							i18n.getString("i18n_error_no_permission_gallery"),
							"PAGE_PictureDetails",
							false);						
				}
			
			}
		}
	}
	
	private void clearMeeting(){
		// Empties the meeting number and host but leaves uploadEnabled. The upload button is
		// re-evaluated on the next showPage, when updateUploadButton sees the empty host and hides
		// it.
		this.meetingNumber = ""; 
		this.hostUserId = "";
	}

	@Override
	public void broadcast(MessageEnvelope envelope) {
		handleMessage(envelope);

	}

	@Override
	public boolean isLoaded() {
		// Reports loaded unconditionally; data loading is driven by showPage instead.
		return true;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
	
	@Override
	public void destroy() {

	}
	@Override
	public void slideIn(Animation anim){
		// Becomes visible and moves to the top of its parent before animating in.
		this.setVisibility(VISIBLE);
		this.getParent().bringChildToFront(this);
		
		startAnimation(anim);
	}
	@Override
	public void slideOut(Animation anim){
		this.setVisibility(INVISIBLE);
		startAnimation(anim);
	}
	
	/**
	 * Unrecognized codes fall back to English with a US date format. Each case sets both the
	 * string table and the long date style used by setInfo, then the remark hint is reset.
	 */
	public void setLanguage(String lang) {
		switch ( lang ) {
		case "zh-Hans":
			i18n.setLanguage(lang);
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.SIMPLIFIED_CHINESE);
			break;
		case "zh-Hant":
			i18n.setLanguage(lang);
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.TRADITIONAL_CHINESE);
			break;
		case "ja":
			i18n.setLanguage(lang);
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.JAPANESE);
			break;
		default:
			i18n.setLanguage("en");
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
			break;
		}
		remarkEdit.setHint(i18n.getString("remark_placeholder"));
	}
	private void initStrings() {
		// Builds one table per language code, with the same twenty keys in zh-Hans, zh-Hant, ja
		// and en. getString looks up the code that setLanguage last set.
		i18n = new LocaleStrings();
		i18n.setLanguage(AppSettingUtil.getStrSetting("language"));
		i18n.putString("zh-Hans","ok","确定");
		i18n.putString("zh-Hans","cancel","取消");
		i18n.putString("zh-Hans","addto","添加到");
		i18n.putString("zh-Hans","add_tag","添加标签");
		i18n.putString("zh-Hans","deleting_data","删除");
		i18n.putString("zh-Hans","confirm_delete_data","这将永久删除该资料");
		i18n.putString("zh-Hans","query_tag_failed","查询标签失败");
		i18n.putString("zh-Hans","remark_update_failed","备注更新失败");
		i18n.putString("zh-Hans","remark_update_succeed","备注更新成功");
		i18n.putString("zh-Hans","removing_tag","移除标签");
		i18n.putString("zh-Hans","confirm_remove_tag","确认要移除该标签吗？");
		i18n.putString("zh-Hans","remark_placeholder","点击即可输入备注...");
		i18n.putString("zh-Hans","i18n_pot_image_upload_succeed","上传完成");
		i18n.putString("zh-Hans","i18n_pot_image_uploading","正在上传...");
		i18n.putString("zh-Hans","i18n_error_server_error","服务器异常，请稍后再试");
		i18n.putString("zh-Hans","i18n_network_error","无法连接到服务器，请稍后再试");
		i18n.putString("zh-Hans","i18n_server_noresponse","服务器未响应，请稍后再试");
		i18n.putString("zh-Hans","i18n_error_no_permission_camera","没有权限访问相机");
		i18n.putString("zh-Hans","i18n_error_no_permission_gallery","没有权限访问相册");
		i18n.putString("zh-Hans","i18n_delete","删除");
		
		i18n.putString("zh-Hant","ok","確定");
		i18n.putString("zh-Hant","cancel","取消");
		i18n.putString("zh-Hant","addto","添加到");
		i18n.putString("zh-Hant","add_tag","添加標籤");
		i18n.putString("zh-Hant","deleting_data","刪除");
		i18n.putString("zh-Hant","confirm_delete_data","這將永久刪除該資料");
		i18n.putString("zh-Hant","query_tag_failed","查詢標籤失敗");
		i18n.putString("zh-Hant","remark_update_failed","備註更新失敗");
		i18n.putString("zh-Hant","remark_update_succeed","備註更新成功");
		i18n.putString("zh-Hant","removing_tag","移除標籤");
		i18n.putString("zh-Hant","confirm_remove_tag","確認要移除該標籤嗎？");	
		i18n.putString("zh-Hant","remark_placeholder","點擊即可輸入備註...");
		i18n.putString("zh-Hant","i18n_pot_image_upload_succeed","上傳完成");
		i18n.putString("zh-Hant","i18n_pot_image_uploading","正在上傳...");
		i18n.putString("zh-Hant","i18n_error_server_error","服務器異常，請稍後再試");
		i18n.putString("zh-Hant","i18n_network_error","無法連接到服務器，請稍後再試");
		i18n.putString("zh-Hant","i18n_server_noresponse","服务器未响应，请稍后再试");
		i18n.putString("zh-Hant","i18n_error_no_permission_camera","没有权限访问相机");
		i18n.putString("zh-Hant","i18n_error_no_permission_gallery","没有权限访问相册");
		i18n.putString("zh-Hant","i18n_delete","刪除");
		
		i18n.putString("ja","ok","確定");
		i18n.putString("ja","cancel","ｷｬﾝｾﾙ");
		i18n.putString("ja","addto","移動");
		i18n.putString("ja","add_tag","タグを追加");
		i18n.putString("ja","deleting_data","削除");
		i18n.putString("ja","confirm_delete_data","削除してよろしいですか？");
		i18n.putString("ja","query_tag_failed","タグが検索できません");
		i18n.putString("ja","remark_update_failed","内容が更新できません");
		i18n.putString("ja","remark_update_succeed","内容を更新しました");
		i18n.putString("ja","removing_tag","タグを切り取り");
		i18n.putString("ja","confirm_remove_tag","タグを切り取ってよろしいですか？");
		i18n.putString("ja","remark_placeholder","内容を入力して下さい。");	
		i18n.putString("ja","i18n_pot_image_upload_succeed","送信完了");
		i18n.putString("ja","i18n_pot_image_uploading","送信中...");
		i18n.putString("ja","i18n_error_server_error","サーバーエラー。 後程もう一度お試しください。");
		i18n.putString("ja","i18n_network_error","サーバーに接続できません。 後程もう一度お試しください。");
		i18n.putString("ja","i18n_server_noresponse","サーバーは応答できません。 後程もう一度お試しください。");
		i18n.putString("ja","i18n_error_no_permission_camera","カメラへのアクセスを許可してください");
		i18n.putString("ja","i18n_error_no_permission_gallery","写真へのアクセスを許可してください");
		i18n.putString("ja","i18n_delete","削除");
		
		i18n.putString("en","ok","OK");
		i18n.putString("en","cancel","Cancel");
		i18n.putString("en","addto","Move To");
		i18n.putString("en","add_tag","Add tag");
		i18n.putString("en","deleting_data","Deleting");
		i18n.putString("en","confirm_delete_data","This will delete this item permanently");
		i18n.putString("en","query_tag_failed","Tag querying failed");
		i18n.putString("en","remark_update_failed","Comment updating failed");
		i18n.putString("en","remark_update_succeed","Comment updated");
		i18n.putString("en","removing_tag","Removing Tag");
		i18n.putString("en","confirm_remove_tag","Remove this tag?");	
		i18n.putString("en","remark_placeholder","Click to comment");	
		i18n.putString("en","i18n_pot_image_upload_succeed","Completed");
		i18n.putString("en","i18n_pot_image_uploading","Uploading...");
		i18n.putString("en","i18n_error_server_error","Server error, Please try again later");
		i18n.putString("en","i18n_network_error","Unable connect to server, Please try again later.");
		i18n.putString("en","i18n_server_noresponse","Server no response, Please try again later.");
		i18n.putString("en","i18n_error_no_permission_camera","No permission to access camera");
		i18n.putString("en","i18n_error_no_permission_gallery","No permission to access gallery");
		i18n.putString("en","i18n_delete","Delete");
		
	}
	
	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a sample size
	 * taken from the longer side. Example: a 4000x3000 image on a 1080-wide display gives
	 * 4000/1080 = 3 by integer division, which BitmapFactory rounds down to 2, so it decodes at
	 * 2000x1500. A 3000x4000 image on a 1920-high display gives 4000/1920 = 2.
	 */
	private Bitmap decodeScaled(String path){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    int width = options.outWidth;
	    int height = options.outHeight;

	    Display display = activity.getWindowManager().getDefaultDisplay();
	    int displayWidth = display.getWidth();
	    int displayHeight = display.getHeight();

	    // Images whose longer side fits the display decode at full size.
	    options.inSampleSize = 1;

	    if (width > height) {
	        if ( width > displayWidth ) {
	            options.inSampleSize = width / displayWidth;
	        }
	    } else {
	        if ( height > displayHeight ) {
	            options.inSampleSize = height / displayHeight;
	        }
	    }

	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Pages are ImageViews decoded from the snapshots' paths and added straight to the pager.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * Throttles image taps: a tap is ignored while isThrottled reports true.
		 */
		RateLimiter clickGuard = new RateLimiter();
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
            /*
             * object-由instantiateItem()获取到的已创建的视图
             * 该函数的返回值，确定object在viewPager中的位置
             * POSITION_UNCHANGED（默认）：表示object在viewPager中的位置不应该改变，也就是不更新
             * POSITION_NONE:表示object在viewPager中不存在，会触发销毁
             *               在每次调用notifyDataSetChanged()时，会重新调用该函数。
             * 
             * 当调用notifyDataSetChanged时，viewPager会rebuild，
             * 在每次instantiateItem之前，先调用getItemPosition来确定已build出来的view
             * 在adapter的新数据集中的位置，此处直接在每次rebuild时强制销毁并重新创建view。
             */
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView image = null;
            /*
             * 该函数添加一个item到容器中，并同时返回该item的对象
             * container:也就是你的view。
             * position:将要被添加到container中的item的索引
             */ 
   
            if ( position >= snapshots.size()) {
            	// Returns null for a position past the list; destroyItem later skips such a page.
            	return image;
            }
            
            BoardSnapshot snapshot = snapshots.get(position);

            if ( snapshot == null ) {
                return image;
            }

            Bitmap stale = null;
            if (stale != null) {
                stale.recycle();
                System.gc();
            }

            String path = snapshots.get(position).path;
            // Decoding happens on the calling thread as each page is instantiated, scaled to the
            // display.
            Bitmap bmp = decodeScaled(path);

            image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bmp); 

            container.addView(image);//在viewpager中添加这个图片 
            image.setOnClickListener(new OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		if ( !clickGuard.isThrottled()) {
	            		InputMethodManager imm =(InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
	        			//从控件所在的窗口中隐藏   
	        			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            		
	        			UiMessageRequest request = new UiMessageRequest("1.0","LAPP/IMAGE/SHOW");
	        			// Tapping sends the whole snapshot list and the id on screen, after hiding
	        			// the keyboard.
	        			request.args.put("imageResource_list",snapshots);
	        			int currentItem = pager.getCurrentItem();
	        			request.args.put("imageCurrentID",snapshots.get(currentItem).id);
	        			MessageQueue.getInstance().enqueue(new MessageEnvelope(request,"PAGE_PictureDetails",null));
						
            		}
            		
            	}
            });
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            /*
             * 该函数用来删除一个已经被添加到容器中的item句柄。
             */
            ImageView image = (ImageView) object;
            // A position that produced no page has nothing to remove.
            if (image == null) {
                return;
            }
            // The bitmap is recycled and detached before the view leaves the container, so its
            // pixels are released when the page is destroyed.
            BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();

            Bitmap bmp = drawable.getBitmap();
            SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bmp);
            if (reference != null) {
                if(reference.get() != null && !reference.get().isRecycled())
                {
                    reference.get().recycle();
                    System.gc();
                }
                image.setImageBitmap(null);
            }

            if (image != null) {
                container.removeView(image);
            }

        }	
        
        @Override
        public int getCount() {
            // The page count follows the list that showPage swapped in.
            return snapshots.size();
        }

        /**
         * The object returned by instantiateItem is the page view itself, so identity decides the
         * match.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            /*
             * 判断instantiateItem(ViewGroup, int)函数所返回来的Key(Object)
             * 与一个页面视图(View)是否有关联
             */
            return view == object;
        }
        
    }



}
