/*
 * Shows a loading animation that cannot be cancelled, in a transparent window placed by the given
 * gravity and offsets, with an optional background colour. onCreate sets up the window and starts
 * the frame animation. dismiss stops the animation before closing.
 */
package com.dranevex.boardat.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranevex.boardat.phone.R;

public class LoadingDialog extends ProgressDialog {

    private ImageView image = null;

    private int gravity = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private String backgroundColor = null;

    /**
     * gravity is passed to the window's setGravity, offsetX and offsetY become the window's x and
     * y, and backgroundColor is a string for Color.parseColor, or null to keep the layout's own
     * colour.
     */
    public LoadingDialog(Context context, int gravity, int offsetX, int offsetY, String backgroundColor) {
        super(context, R.style.TransparentDialog);
        this.gravity = gravity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_dialog);

        image = (ImageView) findViewById(R.id.loadingImage);

        // Neither the back key nor a touch outside closes the dialog, so only dismiss ends it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setGravity(gravity);

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.x = offsetX;
        attributes.y = offsetY;
        getWindow().setAttributes(attributes);


        if (backgroundColor != null){
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.loadingLayout);
            if (layout != null){
                // The layout's background is cast to GradientDrawable and recoloured in place. A
                // string that Color.parseColor cannot parse throws an exception here.
                GradientDrawable bgShape = (GradientDrawable) layout.getBackground();
                bgShape.setColor(Color.parseColor(backgroundColor));
            }
        }

        // Starting the animation is posted to the image's queue, so it runs after the view is
        // attached rather than during onCreate.
        image.post(new Runnable(){
            @Override
            public void run() {
                AnimationDrawable background = (AnimationDrawable) image.getBackground();
                background.start();
            }
        });
    }

    @Override
    public void dismiss() {
        AnimationDrawable background = (AnimationDrawable) image.getBackground();
        background.stop();
        super.dismiss();
    }
}
