/*
 * Lays out an icon and a message and, on the first layout pass, slides them apart once: the icon
 * moves left by half the message width and the message moves right by half the icon width. The
 * first child must be an ImageView and the second a TextView. onLayout caches both children and
 * their measured widths, builds the two animations from those widths, then either hides an empty
 * message or calls startMove.
 */
package com.cysano.foxui.widget.lang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysano.foxutils.data.StringUtils;

public class MessageRemindView extends RelativeLayout {
    public static final String TAG = "FoxUI-MessageRemindView";

    /**
     * Cleared at the start of the first layout call, so the setup runs only once, even if the
     * children turn out to be missing.
     */
    private boolean isFirst = true;
    /**
     * Length of both slides in milliseconds.
     */
    private int duration = 1000;

    private TranslateAnimation animIcon;
    private TranslateAnimation animMessage;

    private ImageView ivIcon;
    private TextView tvMessage;

    private int mIconWidth;
    private int mMessageWidth;

    private boolean isAnimationEnable = true;
    /**
     * Set to true when either slide finishes.
     */
    private boolean isAnimationEnd = false;

    final class MoveAnimation implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimationEnd = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    public MessageRemindView(Context context) {
        super(context);
        this.init(context);
    }

    public MessageRemindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Children may not be attached yet when a constructor runs, so onLayout reads them again.
     */
    private void init(Context context) {
    	this.ivIcon = (ImageView) this.getChildAt(0);
    	this.tvMessage = (TextView) this.getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(this.isFirst) {
            this.isFirst = false;
	    	this.ivIcon = (ImageView) this.getChildAt(0);
	    	this.tvMessage = (TextView) this.getChildAt(1);
	        if (this.ivIcon == null || this.tvMessage == null)
	            return;
            // Widths are read after super.onLayout, so they come from this pass's measurement and
            // stay fixed for later passes.
            this.mIconWidth = this.ivIcon.getMeasuredWidth();
            this.mMessageWidth = this.tvMessage.getMeasuredWidth();
            this.initAnimations();
            // An empty message is hidden and never animated, even when animation is enabled.
            if(StringUtils.isEmpty(this.tvMessage.getText().toString())) {
            	this.tvMessage.setVisibility(View.GONE);
            } else if (this.isAnimationEnable) {
                this.startMove();
            }
    	}
    }

    private void initChildren() {
    	if(this.ivIcon == null) {
    		this.ivIcon = (ImageView) this.getChildAt(0);
    	}
    	if(this.tvMessage == null) {
    		this.tvMessage = (TextView) this.getChildAt(1);
    	}
    }
    
    private void initAnimations() {
        if(this.animIcon == null) {
            // Unary minus applies before the integer division, so a 101px message gives -101 / 2 =
            // -50, moving the icon 50px left.
            this.animIcon = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -this.mMessageWidth / 2,
                    Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f
                    );
            this.animIcon.setDuration(this.duration);
            // Fill-after keeps each view at its end offset once the decelerating slide finishes.
            this.animIcon.setFillAfter(true);
            this.animIcon.setInterpolator(new DecelerateInterpolator());
            this.animIcon.setAnimationListener(new MoveAnimation());
        }
        if(this.animMessage == null) {
            // With a 40px icon, the message slides from its own position to 20px right.
            this.animMessage = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.ABSOLUTE, this.mIconWidth / 2,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f
            );
            this.animMessage.setDuration(this.duration);
            this.animMessage.setFillAfter(true);
			this.animMessage.setInterpolator(new DecelerateInterpolator());
			this.animMessage.setAnimationListener(new MoveAnimation());
		}
	}
    
    /**
     * Needs the first layout to have found both children and built both animations; the message is
     * made visible before its slide starts.
     */
    public void startMove() {
		this.ivIcon.startAnimation(this.animIcon);
        this.tvMessage.setVisibility(View.VISIBLE);
        this.tvMessage.startAnimation(this.animMessage);
	}
    
}
