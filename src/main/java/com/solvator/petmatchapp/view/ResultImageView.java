package com.solvator.petmatchapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its listener whenever its image is set, and whether it is now empty.
 */
public class ResultImageView extends ImageView {

	private ImageChangeListener imageChangeListener;

	public interface ImageChangeListener {
		void changed(boolean isEmpty);
	}

	public ResultImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageChangeListener(ImageChangeListener imageChangeListener) {
		this.imageChangeListener = imageChangeListener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (imageChangeListener != null) {
			imageChangeListener.changed(drawable == null);
		}
	}
}
