package com.jallatra.lagukaraokemalaysia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/*
 * This is a custom view that animates in from the bottom as a control panel.
 * When expanded it anchors itself to the bottom of its RelativeLayout parent.
 */
public class SlidingPanel extends LinearLayout {
	
	/* current expanded state of the panel */
	private boolean expanded = false;
	private Animation fadeAnimation = null;
	
	private int duration = 300;
    /**
     * Hides the panel only after the collapse slide ends, so it keeps its space while it animates
     * out. Only the collapse transition uses this listener.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {	
        	// irrelevant
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
	           
		// The duration is in milliseconds and falls back to 300 when the attribute is not set.
		this.duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
	       
		a.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Calls that would not change the state return at once, so repeated calls never restart an
	 * animation.
	 */
	public final void setExpanded(boolean expand, boolean animate) {
		
		if(expand == this.expanded) {
			return;  // if not changing state, don't do anything
		}
		
		// if the panel is actually visible and non-zero size
		boolean visible = false;
		Rect visibleRect = new Rect();
		// This is false when no part of the panel is on screen. A collapse then hides the panel
		// immediately instead of sliding it out.
		visible = getLocalVisibleRect(visibleRect);
		AnimationSet set = new AnimationSet(true);
		Animation transition = null;

		// The state is updated before any animation starts, so a second call made during the
		// animation hits the early return.
		this.expanded = expand;
		
		if(this.expanded) {
			// anchor the panel to the bottom of its RelativeLayout parent
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// This replaces any layout params set earlier and only takes effect when the parent is
			// a RelativeLayout.
			setLayoutParams(params);
			setVisibility(View.VISIBLE);
			if(animate) {
				// Uses the height from the last layout. A panel that has never been laid out has
				// height 0 and does not visibly slide.
				transition = new TranslateAnimation(0, 0, getHeight(), 0);
			}
		} else {

			if(animate && visible) {
				// slide down out of view by the panel's height
				transition = new TranslateAnimation(0, 0, 0, getHeight()); 
				transition.setAnimationListener(hideListener);
				// The fade is added only when collapsing, so expanding just slides in.
				set.addAnimation(this.fadeAnimation);
			} else {
				setVisibility(View.GONE);
			}
		}
		
		if(animate && transition != null) {
			set.addAnimation(transition);
			set.setDuration(this.duration);
			set.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(set);		
		}
	}

    /**
     * savedValue is written after the superclass state and must be read back in the same order.
     */
    static class SavedState extends BaseSavedState {
    	
        int savedValue;
 
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }
 
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
 
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
 
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
