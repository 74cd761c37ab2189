package com.ralsaria.smma.gui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** 
 * EditText extended to have a BackEvent listener. It gets informed if the user presses the BACK key and notifies the listener
 * 
 *
 */
public class EditTextWithBackEvent extends EditText{
	
	/**
	 * Null until a listener is set; until then the back key is handled as usual.
	 */
	private BackEventListener backEventDelegate;
	
	/**
	 * constructor
	 * @param context 
	 */
	public EditTextWithBackEvent(Context context) {
		super(context);
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public EditTextWithBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public EditTextWithBackEvent( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// onKeyPreIme sees BACK before the keyboard consumes it; acting only on ACTION_UP notifies
		// once per press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
			if (backEventDelegate != null){
				backEventDelegate.onBackKeyPressed(this, getText().toString());
			}
		}
		// The event then takes the usual pre-IME way, so the keyboard still sees it.
		return super.onKeyPreIme(keyCode, event);
	}
	
	/**
	 * set the delegate for firing the BackEvent
	 * 
	 * @param delegate
	 */
	public void setEditTextBackEventDelegate(BackEventListener delegate){
		backEventDelegate = delegate;
	}

}
