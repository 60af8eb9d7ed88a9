/*
 * A scroll view that keeps its place as a topic index plus a fraction through that topic, rather
 * than as raw pixels. doSaveState measures the current scroll into that pair. doRestoreState or
 * selectTopic store a pair and set a force flag, and the next onDraw turns the pair back into a
 * pixel offset and scrolls there once. The first child must be a LinearLayout whose children are
 * the topics.
 */
package cz.yq.ant;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

	public class TopicView extends ScrollView {
		
		private static final String NAME = "TopicView"; 
		private static int smCounter = 0;

		LinearLayout    mTopics = null;
		/**
		 * Set when a stored position must be applied; onDraw applies it and clears it.
		 */
		private boolean mForce = false;
		private int 	mTopic = -1;    // Topic number being watched
		private double  mPos = 0;       // Position in the topic
		private int   	mInstance = 0;	// Debug instance
		
		/**
		 * Formats only when the level is enabled; the message is prefixed with the class name and
		 * instance number, e.g. "TopicView[2]: ...", and the arguments are passed on to
		 * Logs.println.
		 */
		private static void log(int level, int instance, String message, Object... oo) {
			if (Logs.isLevelOn(level)) Logs.println(level, "YQ-ANT", String.format("%s[%d]: %s", NAME, instance, message), oo);
		}

		private void log(int level, String message, Object... oo) {
			log(level, mInstance, message, oo);
		}
		
		public TopicView(Context context) {
			super(context);
			// Each view takes the next counter value, so log lines from several instances can be
			// told apart.
			mInstance = ++smCounter;
		}

		public TopicView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mInstance = ++smCounter;
		}	
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Fetched again on every draw; getPosition reads this field, so at least one draw must
			// run before doSaveState.
			mTopics = (LinearLayout)this.getChildAt(0);
			if( !mForce ) return;
			
			int pos = this.getScrollY();
			int disp = this.getHeight();
			int etalon = mTopics.getHeight();
			log(2, "Position=%d, dispH=%d, listH=%d", pos, disp, etalon);
			
			log(2, "Forcing position: topic=%d, pos=%f", mTopic, mPos);

			int top = 0, len = 0;
			// When the content fits in the view or no topic is set, top and len stay 0 and the
			// view scrolls to the top.
			if (disp <= etalon && mTopic != -1) {
				View element = mTopics.getChildAt(mTopic);
				len = element.getHeight();
				top = element.getTop();    				
			}
			log(2, "Item#%d: top=%d, len=%d", mTopic, top, len);
			
			// Example: a topic at top 100 with height 200 and mPos 0.25 scrolls to 150.
			pos = top + (int)(len * mPos);
			if (pos <= 0) pos = 0;
			
			this.setScrollY(pos);
			
			// Cleared so later draws keep the user's own scrolling.
			mForce = false;    			
		}
		
		// Get current view position
		private void getPosition() {
			int pos = this.getScrollY();
			int disp = this.getHeight();
			int etalon = mTopics.getHeight();
			log(2, "Position=%d, dispH=%d, listH=%d", pos, disp, etalon);
			
			// Nothing to scroll?
			if (disp > etalon) {
				// -1 marks that there was nothing to scroll; onDraw then scrolls to 0.
				mTopic = -1; mPos = 0;
				return;
			}
			
			// Picks the first topic whose bottom edge is at or below the scroll offset, which is
			// the topic showing at the top of the view.
			for (int i = 0; i < mTopics.getChildCount(); i++) {
				View element = mTopics.getChildAt(i);
				int len = element.getHeight();
				int top = element.getTop();
				
				log(2, "Item#%d: top=%d, len=%d", i, top, len);
				
				// It is already above threshold?
				if (top+len < pos) continue;
				
				// We have the element now...
				mTopic = i;
				
				// Position inside of element 
				if (pos > top) {
					// Fraction of the topic already scrolled past; e.g. scrollY 150 in a topic at
					// top 100 with height 200 gives 0.25.
					mPos = (double)(pos-top) / (double)len;
				} else mPos = 0.0;
				
				log(2, "Topic=%d, pos=%f", i, mPos);
				return;
			}    		
		}

		public void doSaveState(Bundle state) {
			getPosition();
			state.putInt("Topic", mTopic);
			state.putDouble("Position", mPos);
		}    	

		public void doRestoreState(Bundle state) {
			// Nothing is redrawn here; the stored position is applied on the next draw.
			mTopic = state.getInt("Topic");
			mPos = state.getDouble("Position");
			log(2, "Restoring instance: topic=%d, pos=%f", mTopic, mPos);
			mForce = true;
		}
		
		public void selectTopic(int index) {
			mTopic = index;
			mPos = 0;
			mForce = true;
			// Requests a redraw so onDraw scrolls to the start of the new topic.
			invalidate();
		}
	}
