package com.solvator.petmatchapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.solvator.petmatchapp.model.GalleryPhotos;
import com.solvator.services.api.SFApi;
import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.types.SearchSource;
import com.solvator.services.utils.ImageUtils;

import java.io.IOException;
import java.util.List;

/**
 * Grid of the PetMatch gallery. Tapping an image searches it, by its URL and its bytes.
 */
public class GalleryActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "gallery-activity";

	private StaggeredGridView mGridView;
	private ProgressBar mProgressBar;
	private List<String> mPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		mGridView = (StaggeredGridView) findViewById(R.id.gridView);
		mProgressBar = (ProgressBar) findViewById(R.id.galleryProgressBar);
		mGridView.setOnItemClickListener(this);

		SFApi.getInstance().getGalleryService().getPetMatchGallery(new AjaxCallback() {
			@Override
			public void success(String response) {
				mPhotos = new Gson().fromJson(response, GalleryPhotos.class).getPhotos();
				mGridView.setAdapter(new GalleryAdapter());
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void error(String error, int code) {
				Log.e(TAG, "can't load the gallery: " + error + " code: " + code);
				mProgressBar.setVisibility(View.GONE);
			}
		});

		setNavigationButtons();

		//tutorial
		if (Application.isFirstTime("gallery")) {
			showTutorialScreens(new int[] { R.layout.activity_gallery_tutorial }, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String imageUrl = mPhotos.get(position);
		final Intent intent = new Intent(this, ResultActivity.class);

		// As in SelfieActivity.seeSimilar, the image is fetched and compressed off the UI thread.
		new AsyncTask<Void, Void, byte[]>() {

			@Override
			protected byte[] doInBackground(Void... params) {
				try {
					return ImageUtils.getImageByteArray(Application.imageLoader.getBitmap(imageUrl, 3), 80);
				} catch (IOException e) {
					Log.e(TAG, "can't get gallery image byte array");
				} catch (Throwable t) {
					Log.e(TAG, "can't get gallery image byte array", t);
				}
				return null;
			}

			@Override
			protected void onPostExecute(byte[] image) {
				intent.putExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY, image);
				intent.putExtra(ResultActivity.IMAGE_URL_KEY, imageUrl);
				intent.putExtra(ResultActivity.IMAGE_SOURCE_KEY, SearchSource.GALLERY.toString());
				startActivity(intent);
			}
		}.execute();
	}

	@Override
	void galleryButtonClicked() {
		// already here
	}

	@Override
	void takePhotoButtonClicked() {
		Intent intent = new Intent(this, TakePhotoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	void selectPhotoButtonClicked(String imageUri, int orientation) {
		Intent intent = new Intent(this, ResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ResultActivity.IMAGE_URI_KEY, imageUri);
		intent.putExtra(ResultActivity.IMAGE_SOURCE_KEY, SearchSource.ALBUM.toString());
		intent.putExtra(ResultActivity.IMAGE_ORIENTATION_KEY, orientation);
		startActivity(intent);
		finish();
	}

	private class GalleryAdapter extends BaseAdapter {

		public int getCount() {
			return mPhotos != null ? mPhotos.size() : 0;
		}

		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_image_view, parent, false);
			}
			Application.imageLoader.DisplayImage(mPhotos.get(position), (ImageView) convertView);
			return convertView;
		}
	}
}
