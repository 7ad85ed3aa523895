/*
 * Lets the user dismiss ListView rows by swiping them sideways, acting as a touch listener on the
 * list. A down event hit-tests the list's children and starts a VelocityTracker for a row the
 * callbacks allow. Moves past the touch slop turn the gesture into a swipe that shifts and fades
 * the row. The up event either slides the row off and collapses its height, or springs it back.
 * Collapsing rows wait in mPendingDismisses until a shared count of running animations reaches
 * zero, and then onDismiss gets all their positions at once; the scroll listener from
 * makeScrollListener pauses swiping while the list is dragged.
 */
package com.norvavik.utils;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeDetector implements View.OnTouchListener {

	private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	
	/**
	 * Adapter position of the touched row, reset to INVALID_POSITION after each up or cancel.
	 */
	private int mDownPosition;
	private View mDownView;
	/**
	 * When true, new down and move events are ignored; only setEnabled changes it.
	 */
	private boolean mPaused;
	
	private final long mAnimationTime;
	/**
	 * Minimum horizontal travel before a gesture counts as a swipe; also subtracted from the row's
	 * shift so motion starts at zero.
	 */
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	/**
	 * Signed copy of mSlop: positive for a rightward swipe, negative for leftward.
	 */
	private int mSwipingSlop;
	
	
	/**
	 * A row whose collapse has been started, kept with its position until every running dismiss
	 * animation has ended.
	 */
	class PendingDismissData implements Comparable<PendingDismissData> {
		public int position;
		public View view;
		
		public PendingDismissData(int position, View view) {
			 this.position = position;
			 this.view = view;
		}
	
		@Override
		public int compareTo(PendingDismissData other) {
			// Sort by descending position
			return other.position - position;
		}
	}

	/**
	 * Rows collapsed since the last batch; emptied after onDismiss is called.
	 */
	private final List<PendingDismissData> mPendingDismisses = new ArrayList<>();
	/**
	 * Counts slide-and-collapse sequences still running: raised when a slide starts in onTouch and
	 * lowered when a collapse ends in performDismiss.
	 */
	private int mDismissAnimationRefCount = 0;
	
	
	public SwipeDetector(final ListView listView, DismissCallbacks callbacks) {
		
		final ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// The system minimum is multiplied by 16, so only fast flicks dismiss a row that was not
		// dragged past half its width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// System short animation duration in milliseconds, used for the slide, the spring-back and
		// the collapse.
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		
	    mListView = listView;
	    mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		
		mPaused = !enabled;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		
	    return new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				
				// Swiping is paused only while the finger drags the list; idle or fling states
				// re-enable it.
				setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		    }

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		
	    // The width is zero before layout, so it is read on each touch until it is at least 2; the
	    // initial 1 keeps the divisions below valid meanwhile.
	    if (mViewWidth < 2) { mViewWidth = mListView.getWidth(); }

		switch (motionEvent.getActionMasked()) {
	    	case MotionEvent.ACTION_DOWN: {
	    		if (mPaused) { return false; }
				
				//Find the child view that was touched (perform a hit test)
				Rect localRect = new Rect();
				final int childCount = mListView.getChildCount();
				final int[] listViewCoordinates = new int[2];
				mListView.getLocationOnScreen(listViewCoordinates);
				// Raw screen coordinates minus the list's screen position give list-local
				// coordinates, matching the children's hit rectangles.
				int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
				int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
				View child;
				for (int i = 0; i < childCount; i++) {
					child = mListView.getChildAt(i);
					child.getHitRect(localRect);
					if (localRect.contains(x, y)) {
						mDownView = child;
						break;
					}
				}
	
				if (mDownView != null) {
					mDownX = motionEvent.getRawX();
					mDownY = motionEvent.getRawY();
					mDownPosition = mListView.getPositionForView(mDownView);
					// A row refused by canDismiss gets no tracker, so the later MOVE, UP and
					// CANCEL cases do nothing for this gesture.
					if (mCallbacks.canDismiss(mDownPosition)) {
						mVelocityTracker = VelocityTracker.obtain();
	            		mVelocityTracker.addMovement(motionEvent);
					} else {
						mDownView = null;
					}
				}
				// Returning false lets the list also handle the down event for its own scrolling
				// and clicks.
				return false;
			}

			case MotionEvent.ACTION_CANCEL: {
				
	    		if (mVelocityTracker == null) { break; }
				
				if (mDownView != null && mSwiping) {
					
					// cancel
					ViewCompat.animate(mDownView)
             			.translationX(0)
						.alpha(1)
             			.setDuration(mAnimationTime)
             			.setListener(null);
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDownX = 0;
				mDownY = 0;
				mDownView = null;
				mDownPosition = AbsListView.INVALID_POSITION;
				mSwiping = false;
				break;
			}

			case MotionEvent.ACTION_UP: {
				
				if (mVelocityTracker == null) { break; }
				
				float deltaX = motionEvent.getRawX() - mDownX;
				mVelocityTracker.addMovement(motionEvent);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				
				// mViewWidth / 2 is integer division: for a 400 px list the drag must exceed 200
				// px.
				if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
					dismiss = true;
					dismissRight = (deltaX > 0);
					
				} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
									&& absVelocityY < absVelocityX && mSwiping) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (deltaX < 0);
					// The direction comes from the sign of the fling velocity, which by the check
					// above matches the drag.
					dismissRight = mVelocityTracker.getXVelocity() > 0;
				}
				// Only the dismiss path needs a valid position, since performDismiss reports it to
				// the callbacks.
				if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
					// dismiss
					final View downView = mDownView; // mDownView gets null'd before animation ends
					final int downPosition = mDownPosition;
					// Counted before the slide starts, so a batch isn't processed while this row
					// is still moving.
					++mDismissAnimationRefCount;
					
					// Slides the row a full list width off toward the swipe side while fading it;
					// the collapse starts only when that ends.
					ViewCompat.animate(mDownView)
             			.translationX(dismissRight ? mViewWidth : -mViewWidth)
						.alpha(0)
             			.setDuration(mAnimationTime)
						.setListener(new ViewPropertyAnimatorListenerAdapter(){
							@Override
							public void onAnimationEnd(View view) {
								performDismiss(downView, downPosition);
							}
						});
				} else {
					// cancel
					ViewCompat.animate(mDownView)
                		.translationX(0)
						.alpha(1)
                		.setDuration(mAnimationTime)
                		.setListener(null);
				}
				// Clears the gesture state so the next down starts fresh.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDownX = 0;
				mDownY = 0;
				mDownView = null;
				mDownPosition = AbsListView.INVALID_POSITION;
				mSwiping = false;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				
	        	if (mVelocityTracker == null || mPaused) { break; }
	
	        	mVelocityTracker.addMovement(motionEvent);
	        	float deltaX = motionEvent.getRawX() - mDownX;
	        	float deltaY = motionEvent.getRawY() - mDownY;
	        	// With a slop of 8, a move of deltaX 20 and deltaY 9 becomes a swipe, but deltaY
	        	// 10 does not, since 10 is not below 20 / 2.
	        	if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
	        		mSwiping = true;
	       		 	mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
	        		// Stops the list and its parents from taking over the gesture as a vertical
	        		// scroll.
	        		mListView.requestDisallowInterceptTouchEvent(true);
	
					// Cancel ListView's touch (un-highlighting the item)
	            	MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
	            	// A copy of the current event, turned into a cancel that keeps the pointer
	            	// index, so the list drops its pressed state.
	            	cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
	          			    (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
	            	mListView.onTouchEvent(cancelEvent);
	            	cancelEvent.recycle();
	        	}
	
	        	if (mSwiping) {
	        		// With a slop of 8 and deltaX 20, the row is shifted by 12 px, so it starts
	        		// moving from where the swipe was recognised.
	        		ViewCompat.setTranslationX(mDownView, deltaX - mSwipingSlop);
					
	        		// Fades twice as fast as the drag: on a 400 px list, deltaX 100 gives alpha
	        		// 0.5, and 200 px or more gives 0 after clamping.
	        		float alpha = 1.0f - 2 * Math.abs(deltaX) / mViewWidth;
	        		alpha = Math.max(0f, Math.min(1f, alpha));
	        		ViewCompat.setAlpha(mDownView, alpha);
	        		// Consumes the move so the list does not also scroll.
	        		return true;
	        	}
	        	break;
	    	}
		}
		return false;
	}

	/**
	 * Collapses the row's height after its slide, then takes part in the shared count that batches
	 * dismissals. The animator sets no view property; it only supplies frames for mAnimationTime,
	 * and ViewAnimatorUpdateListener shrinks the layout height on each frame.
	 */
	private void performDismiss(final View dismissView, final int dismissPosition) {
		
		final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
		final int originalHeight = dismissView.getHeight();
		// The layout-params height, captured before the collapse changes it, is what reused rows
		// get back below.
		final int originalLayoutHeight = lp.height;

		ViewPropertyAnimatorCompat animator = ViewCompat.animate(dismissView)
            .setDuration(mAnimationTime);
		
		animator.setListener(new ViewPropertyAnimatorListener() {
					
			@Override
			public void onAnimationCancel(View view) { }

			@Override
			public void onAnimationStart(View view) { }

			@Override
			public void onAnimationEnd(View view) {
				
				--mDismissAnimationRefCount;
				// Only the last animation to finish processes the batch; earlier ones just lower
				// the count.
				if (mDismissAnimationRefCount != 0) { return; }
				
				// No active animations, process all pending dismisses.
				// Sort by descending position
				Collections.sort(mPendingDismisses);

				int[] dismissPositions = new int[mPendingDismisses.size()];
				// After the descending sort, dismissPositions holds positions from largest to
				// smallest.
				for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
					dismissPositions[i] = mPendingDismisses.get(i).position;
				}

				mDownPosition = AbsListView.INVALID_POSITION;

				long time = SystemClock.uptimeMillis();
				MotionEvent cancelEvent = MotionEvent.obtain(time, time,
						MotionEvent.ACTION_CANCEL, 0, 0, 0);
				// A synthetic cancel at the list-local origin ends any gesture the list is still
				// tracking before rows change.
				mListView.dispatchTouchEvent(cancelEvent);

				// The list may reuse the dismissed rows for other items: they come back whole and
				// without the collapse listener, which would shrink them in a later animation.
				for (PendingDismissData pending : mPendingDismisses) {
					ViewCompat.animate(pending.view).setUpdateListener(null);
					ViewCompat.setAlpha(pending.view, 1f);
					ViewCompat.setTranslationX(pending.view, 0);
					ViewGroup.LayoutParams params = pending.view.getLayoutParams();
					params.height = originalLayoutHeight;
					pending.view.setLayoutParams(params);
				}
				mPendingDismisses.clear();

				// Called once per batch, after the rows have been restored for reuse.
				mCallbacks.onDismiss(mListView, dismissPositions);
			}
		});

		ViewAnimatorUpdateListener updateListener = new ViewAnimatorUpdateListener();
		updateListener.animatedValue = originalHeight;
		// Pixels removed per millisecond: a 120 px row over 200 ms gives 0.6, so after 100 ms its
		// height is 60.
		updateListener.delta = (float) originalHeight / mAnimationTime;
		updateListener.layoutParams = lp;
		animator.setUpdateListener(updateListener);

		// Queued before start, so the row is in the batch even if its own collapse ends first.
		mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
		
		animator.start();
	}

	/**
	 * Sets the layout height on each frame to a linear function of the time elapsed since this
	 * listener was created.
	 */
	static final class ViewAnimatorUpdateListener implements ViewPropertyAnimatorUpdateListener{

		public float animatedValue;
		public float delta = 1.0f;
		public ViewGroup.LayoutParams layoutParams;

		/**
		 * Taken at construction, which performDismiss does just before starting the animator.
		 */
		long startTime = AnimationUtils.currentAnimationTimeMillis();

		@Override
		public void onAnimationUpdate(View view) {

		    long time = AnimationUtils.currentAnimationTimeMillis();

		    long deltaTime = time - startTime;

		    // Shrink the height linearly from the original height over the elapsed time
		    layoutParams.height = (int) (animatedValue - delta * deltaTime);
			// Elapsed time can pass the duration, so the height is clamped at zero rather than
			// going negative.
			if (layoutParams.height < 0) { layoutParams.height = 0; }

		    view.setLayoutParams(layoutParams);
		}
	}


	/**
	 * canDismiss is asked on each down event; onDismiss receives positions largest first, so
	 * removing them in that order keeps the smaller indices valid.
	 */
	public interface DismissCallbacks {

	    boolean canDismiss(int position);
	    void onDismiss(ListView listView, int[] reverseSortedPositions);
	}
}
