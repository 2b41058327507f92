/*
 * An image button that shows one of two drawables: setImages stores the normal and selected
 * images, and setSelected swaps between them.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {
	
	private Drawable image;
	private Drawable selectedImage;

	public CustomImageButton(Context context) {
		super(context);
	}
	
	public void setImages(Drawable imageIn, Drawable selectedImageIn){
		image = imageIn;
		selectedImage = selectedImageIn;
		
		setImageDrawable(imageIn);
	}
	
	@Override
	public void setSelected(boolean selectedIn) {
		// Before setImages is called, both fields are null, so this clears the image.
		setImageDrawable(selectedIn ? selectedImage : image);
	}

}
