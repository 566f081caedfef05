package com.solvator.petmatchapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.solvator.petmatchapp.R;

/**
 * Tells the user about adopting a pet; either of its buttons closes it.
 */
public class AdoptDialog extends Dialog {

	public AdoptDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adopt_dialog);

		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		};
		findViewById(R.id.okButton).setOnClickListener(close);
		findViewById(R.id.cancelButton).setOnClickListener(close);
	}
}
