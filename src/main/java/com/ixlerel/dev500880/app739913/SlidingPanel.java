/*
 * Loads the fade animation once when the panel is inflated. Its duration comes from the panel's
 * duration XML attribute, and its listener sets the panel GONE when the animation ends.
 */
package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a fade animation of the given duration; the listener hides the panel
 * once the animation ends.
 */
public class SlidingPanel extends LinearLayout {
	// state
	private int duration = 300;
	private boolean hidden = false;
	private Animation animation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parse arguments
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// Falls back to 300 ms when the attribute is absent, the same value as the field's
		// initializer.
		duration = arr.getInt(R.styleable.SlidingPanel_duration, 300);
		arr.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		animation.setDuration(duration);
		// animationListener is set by a field initializer, which runs before this constructor
		// body, so it is already non-null here.
		animation.setAnimationListener(animationListener);
	}

	/**
	 * Saved view state holding one int, read and written after the superclass's state; both
	 * methods have to keep that order.
	 */
	static class SavedState extends BaseSavedState {
		int value;
		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		//required field that makes Parcelables from a Parcel
		public static final Creator<SavedState> CREATOR =
				new Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}
					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {}

		@Override
		public final void onAnimationRepeat(Animation animation) {}

		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};
}
