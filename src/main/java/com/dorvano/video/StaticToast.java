/*
 * Shows an inflated layout as a separate overlay window that spans the screen width at the bottom,
 * lifted yPos pixels from the bottom edge, until remove() takes it off the window manager. The
 * window ignores touches and focus so the activity beneath keeps receiving input, and view() gives
 * the text view to fill in.
 */
package com.dorvano.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvano.client.R;

public class StaticToast
	{
	private final WindowManager windowManager;
	private View toastMessage = null;

	public StaticToast(final Activity activity, final int yPos)
		{
		windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		if(toastMessage == null)
			{
			final LayoutInflater inflater = LayoutInflater.from(activity);
			toastMessage = inflater.inflate(
				R.layout.static_toast,
				(ViewGroup)activity.findViewById(R.id.static_toast_container));
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.format = PixelFormat.TRANSLUCENT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
			               WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.gravity = Gravity.FILL_HORIZONTAL |
			                 Gravity.BOTTOM;
			params.x = 0;
			params.y = yPos;
			params.packageName = activity.getPackageName();
			windowManager.addView(toastMessage, params);
			}
		else
			{
			final WindowManager.LayoutParams params =
				(WindowManager.LayoutParams)toastMessage.getLayoutParams();
			params.y = yPos;
			}
		}

	public void remove()
		{
		// A second call returns at once because the view reference is cleared after removal.
		// view() must not be called afterwards, since it looks up the text on that reference.
		if(toastMessage == null)
			{
			return;
			}
		windowManager.removeView(toastMessage);
		toastMessage = null;
		}

	public TextView view()
		{
		return (TextView)toastMessage.findViewById(R.id.text);
		}
	}
