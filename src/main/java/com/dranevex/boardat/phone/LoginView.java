/*
 * Shows the landing page with Try, Login and Sign-up buttons, each enqueuing a request tagged
 * "PAGE_TOURPREVIEW". Building the page also sends a tourist-create request through the activity.
 * After a Try tap, sendResponse waits for the tourist-create reply and, on success, asks for the
 * main page. slideIn sets the button labels from the "language" setting and brings the page to the
 * front; slideOut just hides it.
 */
package com.dranevex.boardat.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import com.boycy815.pinchimageview.PinchImageView;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.base.UiMessageRequest;

public class LoginView extends ViewGroup implements PageView
{
    private PinchImageView imageView = null;
    private Bitmap bitmap = null;

    private MainActivity activity;
    private Button tryButton;
    private Button loginButton;
    private Button signUpButton;
    // Set by a Try tap until its answer comes.
    private boolean tryTapped = false;

    public LoginView(Context context, MainActivity activity)
    {
        super(context);
        this.activity = activity;
        initViews(context);
    }

    /**
     * Every child fills the whole area of this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            view.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each child is measured with this view's own specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // Claims every touch so that none is passed on to the parent.
        return true;
    }


    /*
     * (非 Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The image view is cleared before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        if (imageView != null)
        {
            imageView.setImageBitmap(null);
        }
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.activity_login, this, true);

        tryButton = (Button) findViewById(R.id.ibt_ksty);
        // The page stays invisible until slideIn.
        setVisibility(View.INVISIBLE);


        //立即体验
        tryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg) {
                // The flag is set before the request is enqueued so that sendResponse can match
                // the reply.
                tryTapped = true;
                UiMessageRequest requestMsg = new UiMessageRequest("1.0", "BOARD/USER/TOURIST/CREATE");
                MessageQueue.getInstance().enqueue(new MessageEnvelope(requestMsg, "PAGE_TOURPREVIEW", null));
            }
        });

        //立即登陆
        loginButton = (Button) findViewById(R.id.bt_logOn);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg) {
                UiMessageRequest requestMsg = new UiMessageRequest("1.0", "BOARD/PAGE/LOGIN");
                MessageQueue.getInstance().enqueue(new MessageEnvelope(requestMsg, "PAGE_TOURPREVIEW", null));
            }
        });

        // 创建账号
        signUpButton = (Button) findViewById(R.id.bt_ChuangJianZhangHao);
        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg) {
                UiMessageRequest requestMsg = new UiMessageRequest("1.0", "BOARD/PAGE/REGISTER");
                MessageQueue.getInstance().enqueue(new MessageEnvelope(requestMsg, "PAGE_TOURPREVIEW", null));
            }
        });

        // Any tourist-create reply clears tryTapped. A reply to this request that arrives after a
        // Try tap is therefore taken as the Try answer.
        activity.sendPageRequest("BOARD/USER/TOURIST/CREATE", "PAGE_TOURPREVIEW");
    }

    @Override
    public void showPage(final MessageEnvelope env)
    {
    }

    @Override
    public void sendResponse(MessageEnvelope env)
    {
        // A tourist made for a Try tap opens the main page.
        if (tryTapped && env.mname.equals("BOARD/USER/TOURIST/CREATE")) {
            tryTapped = false;
            // "0".equals treats a missing state, which is null, as failure without throwing.
            if (env.err == 0 && "0".equals(env.args.get("state"))) {
                activity.sendPageRequest("BOARD/PAGE/MAIN", "PAGE_TOURPREVIEW");
            }
        }
    }

    @Override
    public void broadcast(MessageEnvelope env) {

    }

    @Override
    public boolean isLoaded()
    {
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
    public void slideIn(Animation animation) {
        // The setting must be non-null, because a switch on a null String throws. An unlisted
        // language leaves the labels as they already are.
        switch(AppSettingUtil.getStrSetting("language")) {
            case "zh-Hans":
                tryButton.setText("抢先体验");
                loginButton.setText("立即登录");
                signUpButton.setText("创建账号");
                break;
            case "zh-Hant":
                tryButton.setText("搶先體驗");
                loginButton.setText("立即登錄");
                signUpButton.setText("創建賬號");
                break;
            case "ja":
                tryButton.setText("今すぐ体験");
                loginButton.setText("ログイン");
                signUpButton.setText("新規登録");
                break;
            case "en":
                tryButton.setText("Let's Get Started!");
                loginButton.setText("Login");
                signUpButton.setText("Sign up");
                break;
            default:
                break;
        }
        setVisibility(View.VISIBLE);
        getParent().bringChildToFront(this);
    }

    @Override
    public void slideOut(Animation animation) {
        // The animation argument is ignored; the page is simply hidden.
        setVisibility(View.INVISIBLE);
    }
}
