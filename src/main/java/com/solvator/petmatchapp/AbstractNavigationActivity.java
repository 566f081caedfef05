package com.solvator.petmatchapp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solvator.petmatchapp.view.TutorialDialog;

/**
 * Base of every screen with the navigation bar: take a photo, pick one from the album, or open the
 * gallery.
 */
public abstract class AbstractNavigationActivity extends FragmentActivity {

	private static final int SELECT_PHOTO_REQUEST = 1;

	abstract void galleryButtonClicked();

	abstract void takePhotoButtonClicked();

	abstract void selectPhotoButtonClicked(String imageUri, int orientation);

	protected void setNavigationButtons() {
		findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhotoButtonClicked();
			}
		});

		findViewById(R.id.galleryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				galleryButtonClicked();
			}
		});

		findViewById(R.id.userPhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_PHOTO_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			selectPhotoButtonClicked(data.getData().toString(), getOrientation(data.getData()));
		}
	}

	/**
	 * The orientation MediaStore keeps for the picked image, 0 when it has none.
	 */
	private int getOrientation(Uri imageUri) {
		Cursor cursor = getContentResolver().query(imageUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	protected void showTutorialScreens(int[] layouts, Handler.Callback callback) {
		TutorialDialog.show(this, layouts, callback);
	}
}
