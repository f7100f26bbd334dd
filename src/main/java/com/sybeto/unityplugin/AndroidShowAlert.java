/*
 * Shows native dialogs and toasts on Unity's current activity. An alert has one neutral button,
 * and a confirm has cancel and OK buttons. Pressing the alert's button or the confirm's OK sends
 * an empty message to the given Unity object and method. The message is skipped when either name
 * is null.
 */
package com.sybeto.unityplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AndroidShowAlert {
	private Toast mToast;
	
	public AndroidShowAlert(){
		
	}
	
	/**
	 * Returns right after show; the callback fires later, only when the button is pressed.
	 */
	public static void showAlert (String title, String message,
			String okButtonText, final String gameObjectName, final String callbackMethodName) {

		Dialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(gameObjectName != null && callbackMethodName != null) {
							UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, "");
						}
					}
				}).create();
		alertDialog.show();
	}
	
	public static void showConfirm (String title, String message, String cancelButtonText, 
			String okButtonText, final String gameObjectName, final String callbackMethodName) {
		
		Dialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
					// Cancel does nothing beyond the dialog's built-in dismissal, so Unity is not
					// notified.
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				})
				.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(gameObjectName != null && callbackMethodName != null) {
							UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, "");
						}
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Static, so it can be called without an instance; the toast uses the default position.
	 */
	public static void showToast (String toastText) {

		Toast toast = Toast.makeText(UnityPlayer.currentActivity, toastText, Toast.LENGTH_SHORT);

		toast.show();

	}

	/**
	 * Instance overload, so callers need an AndroidShowAlert object. Gravity values other than 0,
	 * 1 or 2 skip the switch and keep the default position, and offsets are always 0.
	 */
	public void showToast (String toastText, int gravity) {

		final Toast toast = Toast.makeText(UnityPlayer.currentActivity, toastText, Toast.LENGTH_SHORT);

		// 0: center, 1: bottom, 2: top
		switch (gravity) {
            case 0: {
				toast.setGravity(Gravity.CENTER, 0, 0);
				break;
            }
            case 1: {
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                break;
            }
            case 2: {
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
            }
        }

        toast.show();

	}
	
}
