/*
 * Switches a ViewFlipper to a given child with a slide animation, where the incoming view moves
 * into place and the outgoing one moves off. Each of the four factories builds a new 500 ms
 * TranslateAnimation with an accelerating interpolator, measured in fractions of the parent's
 * size.
 */
package com.lorrania.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class ScreenNavigator {

	public static void showFromRight(int index, ViewFlipper vf){
		// Both animations must be set before setDisplayedChild, because the flipper uses the ones
		// in place when the child changes.
		vf.setInAnimation(slideInFromRight());
		vf.setOutAnimation(slideOutToTop());
		vf.setDisplayedChild(index);
	}
	
	public static void showFromTop(int index, ViewFlipper vf){
		vf.setInAnimation(slideInFromTop());
		vf.setOutAnimation(slideOutToBottom());
		vf.setDisplayedChild(index);
	}
	
	public static Animation slideInFromTop() {
		// Y runs from -1.0, one parent height above, to 0, while x stays fixed.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	 
	public static Animation slideOutToBottom() {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public static Animation slideInFromRight(){
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public static Animation slideOutToTop(){
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		anim.setDuration(500);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	

}
