/*
 * Base for full-screen dialogs. The constructor creates a Dialog with the app's Dialog style,
 * sizes its window to fill the screen, inflates the given layout and hands it to the subclass's
 * initView before setting it as content. Subclasses wire up their views in initView and later call
 * show.
 */
package uk.co.calreno.letyano.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import uk.co.calreno.letyano.R;

public abstract class MGDialog {

	protected Context activity;
	public Dialog dialog;

	public MGDialog(Context context, int layoutResource) {

		activity = context;

		dialog = new Dialog(context, R.style.Dialog);

		LayoutInflater inflater = LayoutInflater.from(context);

		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		window.setGravity(Gravity.CENTER);

		View view = inflater.inflate(layoutResource, null);
		// initView runs inside this constructor, before the subclass's own field initialisers and
		// constructor body; a subclass field with an initialiser would overwrite whatever initView
		// stored in it.
		initView(dialog, view);
		dialog.setContentView(view);
	}
	
	public void show() {

		dialog.show();

	}

	protected abstract void initView(Dialog dialog, View view);

}
