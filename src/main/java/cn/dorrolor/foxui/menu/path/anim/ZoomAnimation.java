/*
 * Builds a combined move-and-fade animation that carries a son menu between its own position and
 * the home menu's position, going one way or the other depending on the direction. The constructor
 * picks either the shrink or the enlarge helper. Each helper works out an offset from which side
 * of the home menu the son menu sits on and how far away it is, adds the child animations, and
 * sets the son menu's visibility and clickability.
 */
package cn.dorrolor.foxui.menu.path.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import cn.dorrolor.foxui.menu.path.PathHomeMenu;
import cn.dorrolor.foxui.menu.path.PathSonMenu;

/**
 * 自定义路径动画
 */
public class ZoomAnimation extends AnimationSet {
    public static enum Direction {
        HIDE, SHOW
    }

    private long duration;
    public Direction direction;

    public ZoomAnimation(Direction direction, long duration, PathSonMenu sonMenu, PathHomeMenu homeMenu) {
        // Passing true makes the child animations share the interpolator that is set on this set.
        super(true);

        this.direction = direction;

        switch (this.direction) {
            case HIDE:
                addShrinkAnimation(sonMenu, homeMenu);
                break;
            case SHOW:
                addEnlargeAnimation(sonMenu, homeMenu);
                break;
        }

        // The field is assigned only after the helpers have run, so their setDuration calls see
        // zero; this call is the one that gives the set its real length.
        this.duration = duration;
        setDuration(duration);

    }

    /**
     * 缩小隐藏子菜单
     */
    protected void addShrinkAnimation(final PathSonMenu sonMenu, final PathHomeMenu homeMenu) {
        int toXDelta = 0;
        int toYDelta = 0;
        int fromXDelta = 0;
        int fromYDelta = 0;

        // The offsets point from the son menu toward the home menu, so a son menu 100 to the left
        // and 80 above it finishes at (+100, +80).
        if (sonMenu.isLeftOfHomeMenu()) {
            toXDelta = sonMenu.getxLengthToHomeMenu();
        } else {
            toXDelta = -sonMenu.getxLengthToHomeMenu();
        }
        if (sonMenu.isAboveOfHomeMenu()) {
            toYDelta = sonMenu.getyLengthToHomeMenu();
        } else {
            toYDelta = -sonMenu.getyLengthToHomeMenu();
        }


        //位移
        addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));
        //透明度渐变
        addAnimation(new AlphaAnimation(1.0f, 0.0f));

        //设置下时间
        setDuration(duration);
        setInterpolator(new DecelerateInterpolator(2));
        // Fill-after holds the moved, faded last frame on screen until the listener hides the
        // view.
        setFillAfter(true);
        // 动画播完才隐藏，否则收起的动画看不到
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sonMenu.setVisibility(View.GONE);
            }
        });
        // Clicks are turned off as soon as the animation is built, not when it starts playing.
        sonMenu.setClickable(false);
    }

    /**
     * 显示子菜单
     */
    protected void addEnlargeAnimation(final PathSonMenu sonMenu, final PathHomeMenu homeMenu) {
        int toXDelta = 0;
        int toYDelta = 0;
        int fromXDelta = 0;
        int fromYDelta = 0;

        // These start offsets match the end offsets of the shrink, so the menu flies out from the
        // home menu back to its laid-out place at (0, 0).
        if (sonMenu.isLeftOfHomeMenu()) {
            fromXDelta = sonMenu.getxLengthToHomeMenu();
        } else {
            fromXDelta = -sonMenu.getxLengthToHomeMenu();
        }
        if (sonMenu.isAboveOfHomeMenu()) {
            fromYDelta = sonMenu.getyLengthToHomeMenu();
        } else {
            fromYDelta = -sonMenu.getyLengthToHomeMenu();
        }

        addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));
        addAnimation(new AlphaAnimation(0.99f, 1.0f));

        setDuration(duration);
        setInterpolator(new DecelerateInterpolator(2));
        // This replaces the decelerate interpolator, so the shared motion overshoots its target
        // before settling.
        setInterpolator(new OvershootInterpolator(4));
        setFillAfter(true);
        // The view is made visible here so that it shows while it animates in.
        sonMenu.setVisibility(View.VISIBLE);
        sonMenu.setClickable(true);
    }

}
