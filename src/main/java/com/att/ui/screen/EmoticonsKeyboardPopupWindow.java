package com.att.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.KeyboardView;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.att.android.mobile.attmessages.R;
import com.att.ui.utils.EmoticonsKeyboard;

/**
 * This Class Handle EmoticonsKeyboard. This class react to
 * soft-keyboard state changes (native OS keyboard hide/display event).
 */
public class EmoticonsKeyboardPopupWindow extends PopupWindow implements OnTouchListener {
	/* current screen orientation */
	private int current_orientation;
	/* Activity that instantiate this PopUpWindow */
	Activity parent;
	/* Main view of this popup Window */
	View popupView;
	/* View used to get ancor of this popup window, this view is used by Activity to detect soft keyboard hide or display */
	View ancorView;
	/* View holding EmoticonsKeyboard 's size */
	View holderView;
	/* Main activity view */
	View parentView;
	/* Keyboard view hosting the emoticons keyboard */
	KeyboardView kbView;
	/* Listener for activity's softkeyboard state, this listener is used to react when user show / hide native softkeyboard */
	private PopupGlobalLayoutListener layoutListener;
	/* Edit text where write from keyboard */
	private EditText edit_text;
	/* flag used to store if this popupwindow is visible or not, this flag is updated only in show() and dismiss() method */
	private boolean visible;
	/* used to store max lenght accepted from typing keys */
	private int max_text_lenght;
	/* require to calculate window and keyboard size and position */
	Display display;
	/* store value set in registerEditText call */
	private int keyboardY;
	/* store last calculated keyboard height */
	private int keyboardHeight;
	/* flag used to track if softKeyboard is open or not */
	private boolean nativeOpen;
	// Exchange is the default mode most of the time: only one keyboard is enabled at one time, with a way to switch to the
	// other
	public static final int MODE_EXCHANGE = 1;
	// OPen close mode is available in landscape mode with specific keyboards (gokeyboad is one of them). In this
	// mode, both Emoticon and native
	// Keyboards can be open at the same moment.
	public static final int MODE_OPEN_CLOSE = 2;
	// keep the current mode of the Keyboard: MODE_EXCHANGE by default, can switch to MODE_OPEN_CLOSE
	private int currentMode;
	// current emoticons keyboard instance
	private EmoticonsKeyboard mCustomKeyboard;
	// List of keyboard name that will activate the simultaneous mode (in landscape)
	private static final String[] OPEN_CLOSE_MODE_KEYBORDS = { "gokeyboard", "anysoftkeyboard" };
    // Tag for logging         
    private static final String TAG = "EmoticonsKeyboardPopupWindow";
    // Max length counter passed to the emoticons keyboard
    EmoticonsKeyboard.MaxLengthCounter mmaxLengthListener;
	/**
	 * Constructor for this class
	 * 
	 * @param activity
	 *            Activity instantiating this class.
	 * @param view
	 *            Main View of Activity that instantiated this class.
	 */
	public EmoticonsKeyboardPopupWindow(Activity activity, EmoticonsKeyboard.MaxLengthCounter max, View view) {
		super(activity);
		setAnimationStyle(R.style.Custom_Keyboard_Animation);
		parent = activity;
		parentView = view;
        mmaxLengthListener = max;

		visible = false;
		// set content of this popup window with a main View
		popupView = ((LayoutInflater)parent.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emoticons_keyboard,
				null);
		setContentView(popupView);
		// let who create this popup window (this instance) to control if is touchable or not
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		// Not focusable, so the EditText keeps focus and the popup never takes input itself.
		setFocusable(false);
		setOutsideTouchable(true);
		// the popup window does not interact with the input method
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
		// let this callingc class to control if touch events are captured or not.
		setTouchInterceptor(this);
		// does not bother screen border
		setClippingEnabled(false);
		kbView = (KeyboardView)popupView.findViewById(R.id.keyboard_view);
		// setup the callback to rescale popupwindow based in new native keyboard state
		layoutListener = new PopupGlobalLayoutListener();
		// keep reference of display
		display = parent.getWindowManager().getDefaultDisplay();
		//check the mode in which to run the emoticons keyboard
		Configuration mConfiguration = activity.getResources().getConfiguration();
		// The mode is chosen once, here. It is MODE_OPEN_CLOSE only in landscape with a matching
		// default input method; a later rotation does not change it.
		if(mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE  && isOpenCloseLandscapeModeKeyboard(activity)) {
			currentMode = MODE_OPEN_CLOSE;
		}
		else {
			currentMode = MODE_EXCHANGE;
		}
		Log.i(TAG, "EmoticonsKeyboardPopupWindow set current mode to " + currentMode);
	}
	
	public int getEmoticonsKeyboardMode() {
		return currentMode;
	}
	/**
	 * some keyboards can handle simultaneous visualization with native one
	 */
	private boolean isOpenCloseLandscapeModeKeyboard(Context context) {
		// The match is a substring test on the default input method id, so any id containing one
		// of the listed names qualifies. A null or empty id returns false.
		String keyboardId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		Log.i(TAG, "DEFAULT_INPUT_METHOD is " + keyboardId);
		
		if(!TextUtils.isEmpty(keyboardId)) {
			for(String pattern : OPEN_CLOSE_MODE_KEYBORDS) {
				if(keyboardId.indexOf(pattern) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Register the Views required to control this Keyboard. Editext View where type chars View used to detect native softkeyboard
	 * event state changes.
	 * 
	 * @param edittext
	 * @param ancor
	 */
	public void registerEditText(EditText edittext,int max, View ancor, View holder) {
		// remove global layout listener from previous assigned ancor view
		if(ancorView != null) {
			// Detach from the old anchor before replacing it; otherwise the old anchor keeps
			// calling the shared listener and it could end up registered twice.
			ancorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		// set here the edittext char where write in
		edit_text = edittext;
		max_text_lenght = max;
		// set here ancor view that tells if native keyboard is visible
		ancorView = ancor;
		holderView = holder;
		// recompute keyboard height and position
		updateHeight();
		// set now global layout listener on new assigned ancor view
		setGlobalLAyoutListener();
	}

	/**
	 * Shows popupwindow. This is accessible and has sense only after registerEditText call.
	 * 
	 * @param orientation
	 *            the screen orientation
	 */
	public void show(int orientation) {
		Log.i(TAG, "EmoticonsKeyboard show.");
		current_orientation = orientation;
        // This must come after the orientation is stored, because updateHeight rebuilds the
        // keyboard with current_orientation.
        updateHeight();
		// The popup's y is measured from the top and sits flush with the bottom of the display.
		// For example, a 1920 px display with a 700 px keyboard gives keyboardY 1220.
		showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, 0, keyboardY);
		popupView.setVisibility(View.VISIBLE);
		// set here the visibility flag
		visible = true;
	}

	private void setGlobalLAyoutListener() {
		// set here global layout listener on new assigned view
		if(ancorView != null) {
			ViewTreeObserver obs = ancorView.getViewTreeObserver();
			if(obs != null) {
				obs.addOnGlobalLayoutListener(layoutListener);
			}
		}
	}

	private void initShowHeight(boolean calculate) {
		// force keyboard recreation when requested
		if(mCustomKeyboard == null || calculate) {
			// This rebuilds when forced or after dismiss() cleared the instance, then reattaches
			// the target EditText and its length limit.
			mCustomKeyboard = EmoticonsKeyboard.getInstance(mmaxLengthListener, current_orientation, 
			//pass the computed height only in EXCHANGE mode, otherwise pass -1
					currentMode == MODE_OPEN_CLOSE ? -1 : keyboardHeight, parent, kbView,
					R.xml.qwerty);
			// attach here the edittext that receive text from the custom keyboard
			mCustomKeyboard.registerEditText(edit_text, max_text_lenght);
		}

		int d_height = getDisplayHeight();

		// With no measured native height, or in open/close mode, the keyboard's own height is used
		// and the keyboard is docked at the bottom of the display.
		if(keyboardHeight == 0 || currentMode == MODE_OPEN_CLOSE) {
			keyboardHeight = mCustomKeyboard.getHeight();
			keyboardY = d_height - keyboardHeight;
		}

		// in case we lost this value try to update
		if(keyboardY == 0) {
			// init() sets keyboardY to 0 when it could not measure; derive it again from the
			// height now known.
			keyboardY = d_height - keyboardHeight;
		}
		// set new height only if native keyboard is not open
		if(!nativeOpen) {
			// The holder reserves the keyboard's height in the activity layout. When the native
			// keyboard is open, it already takes that space, so the holder is left alone.
			holderView.getLayoutParams().height = keyboardHeight;
			holderView.setVisibility(View.VISIBLE);
		}
	}


	public void init() {

		// This infers the native keyboard from the gap between the anchor's bottom and the
		// display's bottom.
		int[] location = new int[2];
		// ask to get absolute position of anchor view
		ancorView.getLocationOnScreen(location);
		// get anchor view's height
		int ancor_height = ancorView.getHeight();
		int d_height = getDisplayHeight();
		// For example, a 1920 px display with the anchor at y 1000 and 120 px tall gives delta
		// 800. The native keyboard is then open, keyboardHeight is 800 and keyboardY is 1120.
		int delta = d_height - location[1] - ancor_height;
		Log.i(TAG, "init EmoticonsKeyboard : ancor h:" + ancor_height + " y:" + location[1] + " window " + d_height + " DIF " + delta);
		// A negative delta leaves every field unchanged. A delta of 0 means the native keyboard is
		// closed, so the last known height is kept.
		if(delta >= 0) {
			if(d_height - location[1] - ancor_height > 0) {
				nativeOpen = true;
				keyboardHeight = d_height - location[1] - ancor_height;
				keyboardY = d_height - keyboardHeight;
				Log.i(TAG, "NativeKeyboard open : height " + keyboardHeight);
			}
			else if(keyboardHeight > 0) {
				nativeOpen = false;
				Log.i(TAG, "NativeKeyboard close : use last found keyboard height " + keyboardHeight);
				keyboardY = d_height - keyboardHeight;
			}
			else {
				// Zeroing here makes initShowHeight fall back to the emoticons keyboard's own
				// height.
				Log.i(TAG, "Error found keyboard sizes! set all params to 0 ");
				keyboardHeight = 0;
				nativeOpen = false;
				keyboardY = 0;
			}
		}
	}

	private int getDisplayHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}

	private void updateHeight() {
        // recalculate if native keyboard is open or not
        init();
           // recalculate keyboard height
        initShowHeight(true);
        Log.i(TAG, "update EmoticonsKeyboard height " + keyboardHeight + " and location Y " + keyboardY);
        // This resizes the already-created popup to the full display width and keyboardHeight, at
        // keyboardY.
        update(0, keyboardY, getDisplayWidth(), keyboardHeight);
	}

    private int getDisplayWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }


	@Override
	public void dismiss() {
		// Clearing mCustomKeyboard forces the next show() to build a new keyboard for the current
		// orientation. The layout listener is added back only by registerEditText.
		super.dismiss();
		// reset visibility flag
		visible = false;
        //turn back custom keyboard to null allowing screen orientation to work properly
        mCustomKeyboard = null;
		if(ancorView != null) {
			ancorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		if(holderView != null) {
			// The holder is hidden so the layout stops reserving the keyboard's space.
			holderView.setVisibility(View.GONE);
		}
	}

	private class PopupGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * This listener is added to activity's main (root) layout. When main layout changes, this class update popup
		 * position according location of user's ancor View in the layout. Looks for variations in main container If so,
		 * recall by main container if needed recompute keyboard and keep it updated
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// accessing this method when view is not visible gives strange results, so consider this as prior
			// condition
			if(visible) {
				// get popup attached ancor
				int[] location = new int[2];
				// This uses the same gap test as init(). A positive gap means the native keyboard
				// is open.
				ancorView.getLocationOnScreen(location);

				Display display = parent.getWindowManager().getDefaultDisplay();
				int delta = display.getHeight() - location[1] - ancorView.getHeight();
                Log.i(TAG, "onGlobalLayout ancorView y " + location[1] + " display " + display.getHeight() + " currentKeyboardHeight " + delta);
				if(display.getHeight() - location[1] - ancorView.getHeight() > 0) {
					nativeOpen = true;
				}
				else {
					nativeOpen = false;
				}
				// check if we receive an update for keyboard size
                if (delta > 0 && delta != keyboardHeight && currentMode == MODE_EXCHANGE) {

					if(display.getHeight() - location[1] - ancorView.getHeight() <= 0) {
						holderView.setVisibility(View.GONE);
					}
					// Re-measure only in exchange mode, and only when the native keyboard reports
					// a height different from the stored one.
					updateHeight();
				}
				// look also for GONE instead of VISIBLE, to recovery from
				// a situation when same buttons are typed too fast app could got in a situation where keyboard
				// is closed but holder view were gone
				if(!nativeOpen && (holderView.getVisibility() != View.VISIBLE) && currentMode == MODE_EXCHANGE) {
					// Restore the holder height before showing it; a re-measure may have changed
					// keyboardHeight.
					holderView.getLayoutParams().height = keyboardHeight;
					holderView.setVisibility(View.VISIBLE);
					Log.i(TAG, "Native closed : set holder visibility to VISIBLE ");
				}
				else if(nativeOpen && holderView.getVisibility() != View.GONE) {
					// In exchange mode the native keyboard takes the holder's place. In open/close
					// mode the native keyboard is hidden instead.
					if (currentMode == MODE_EXCHANGE) {
						holderView.setVisibility(View.GONE);
					}
					else {
						hideSoftKB();
					}
					Log.i(TAG, "Native opened : set holder visibility to GONE ");
				}
			}

			// This runs even while hidden, so measurement is retried on every layout pass until
			// some height is found.
			if(keyboardHeight == 0) {
                Log.i(TAG, "onGlobalLayout try init");
				init();
			}
		}
	}

	public boolean isCustomKeyboardVisible() {
		return visible;
	}

	public boolean isNativeKeyboardOpen() {
		// While hidden, dismiss() has set the holder GONE, so the anchor gap is measured instead.
		if(!visible && ancorView != null) {
			int[] location = new int[2];
			ancorView.getLocationOnScreen(location);
			return getDisplayHeight() - location[1] - ancorView.getHeight() > 0;
		}
		// While shown, this reads the holder's visibility, not nativeOpen.
		return holderView.getVisibility() == View.GONE;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Event coordinates are relative to the touched view. They are moved to screen space and
		// then made relative to the popup view.
		int touchX = (int)event.getX();
		int touchY = (int)event.getY();

		// ask to get absolute position of touched view
		int v_loc[] = new int[2];
		v.getLocationOnScreen(v_loc);
		// here now getting touches values in respect of whole screen, and not custom keyboard's popup
		touchX += v_loc[0];
		touchY += v_loc[1];

		int view_coord[] = new int[2];
		// ask to get absolute position of popup view
		popupView.getLocationOnScreen(view_coord);
		touchX -= view_coord[0];
		touchY -= view_coord[1];

		// Returning true consumes touches outside the popup bounds before PopupWindow's own
		// outside-touch handling. Inside touches return false and reach the keys.
		if((touchX < 0 || touchX >= popupView.getWidth()) || (touchY < 0 || touchY >= popupView.getHeight())) {
			// Do not pass this event positions away!
			return true;
		}
		return false;
	}

	/**
	 * Call this method to hide native keyboard
	 */
	public void hideSoftKB() {
        Log.i(TAG, "hideSoftKB from popupwindow");
		InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This uses the activity view's window token, since the popup itself never holds input
		// focus.
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
	}

}
