/*
 * Shows the user's query image next to its selfie match, both received as extras from
 * ResultActivity, and offers two actions. share captures the shareImage layout as a bitmap, saves
 * it to the media store, and sends it with text through a chooser. seeSimilar loads the matched
 * image on a background task, then starts a new ResultActivity search with it. Both actions report
 * an event tagged with the search and image ids that render reads. renderShareImage must assign
 * shareImage before share runs.
 */
package com.solvator.petmatchapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvator.services.api.SFApi;
import com.solvator.services.api.types.SearchSource;
import com.solvator.services.utils.ImageUtils;

import java.io.IOException;

public class SelfieActivity extends AbstractNavigationActivity {

	// action event tracking need to pass the share/find similar pet search and image id
	public static final String SEARCH_ID_DATA = "mSearchId";
	public static final String MATCHED_IMAGE_ID = "matchedImageIdData";
	
	public static final String BASED_IMAGE_DATA = "basedImageData";
	public static final String MATCHED_IMAGE_URL = "matchedImageData";
	public static final String MATCHED_IMAGE_PET_NAME="matchedImagePetnameData";
	public static final String MATCHED_IMAGE_PET_ID = "matchedImagePetIdData";
	public static final String MATCHED_IMAGE_SOURCE="matchedImageSourceData";
	
	/**
	 * Formatted into the share message text.
	 */
	private static final String PETMATCH_LANDING_PAGE = "http://landing.example/";
	
	private static final String TAG = "selfie-activity";
	private ImageView mBasedImage;
	private ImageView mMatchedImage;
	private Button mShareButton;
	private Button mSeeSimilarButton;
	private String mSearchId;
	private String mSearchImageId;
	private LinearLayout shareImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfie);
		
		//init
		mBasedImage = (ImageView) findViewById(R.id.based_image);
		mMatchedImage = (ImageView) findViewById(R.id.matched_image);
		mShareButton = (Button) findViewById(R.id.share_button);
		mSeeSimilarButton = (Button) findViewById(R.id.see_similar_button);
		
		// render stores the ids and sets the click listeners. renderShareImage assigns the
		// shareImage layout that share captures. Both run in onCreate, before any click can
		// arrive.
		render();
		
		renderShareImage();
		
		setNavigationButtons();
		
	}
	
	/**
	 * render activity
	 */
	public void render() {
		Intent intent = getIntent();
		mSearchId = intent.getStringExtra(SEARCH_ID_DATA);
		mSearchImageId = intent.getStringExtra(MATCHED_IMAGE_ID);
		//set based image
		mBasedImage.setImageBitmap(ImageUtils.getBitmap(intent.getByteArrayExtra(BASED_IMAGE_DATA)));
		//set matched image
		Application.imageLoader.DisplayImage(intent.getStringExtra(MATCHED_IMAGE_URL), mMatchedImage);
		
		
		mShareButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				share();
			}
		});
		mSeeSimilarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				seeSimilar();
			}
		});
		
	}
	/**
	 * share 
	 */
	public void share() {
		
		//report
		SFApi.getInstance().getReportService().reportActionEvent(0, "Click Share", null, mSearchId, mSearchImageId, null,
						null);
		
		// Captures the shareImage layout as shown on screen. insertImage adds a copy to the
		// device's media store on every share, and the returned content URI is what gets shared;
		// when the store can't take the image, insertImage returns null and the text goes alone.
		shareImage.setDrawingCacheEnabled(true);
        shareImage.buildDrawingCache();
        Bitmap shareImageBitmap = shareImage.getDrawingCache();
        
        String pathofBmp= MediaStore.Images.Media.insertImage(getContentResolver(), 
        		shareImageBitmap, "image", null);
        Uri bmpUri = pathofBmp == null ? null : Uri.parse(pathofBmp);
		
		// The landing page is formatted into the localized share message.
		String shareString = getString(R.string.selfie_share_message, PETMATCH_LANDING_PAGE);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The chooser wraps this intent, and the MIME type is declared as PNG alongside the text
		// extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.selfie_share_message_title));
		intent.putExtra(Intent.EXTRA_TEXT, shareString);
		
		startActivity(Intent.createChooser(intent, getString(R.string.how_to_share_message)));
		
	}
	/**
	 * see similar
	 */
	public void seeSimilar() {
		//report
		SFApi.getInstance().getReportService().reportActionEvent(0, "Click Find similar", null, mSearchId, mSearchImageId, null,
						null);
		
		// The intent is built here and filled in onPostExecute, which runs on the UI thread after
		// the download.
		final Intent intent = new Intent(this, ResultActivity.class);
		
		final String imageUrl = getIntent().getStringExtra(SelfieActivity.MATCHED_IMAGE_URL);
		
		new AsyncTask<Void, Void, byte[]>() {

			@Override
			protected byte[] doInBackground(Void... params) {
				byte[] image = null;
				try {
					// load the matched image (type 3) and compress it with quality 80
					image = ImageUtils.getImageByteArray(
							Application.imageLoader.getBitmap(imageUrl, 3), 80);

				} catch (IOException e) {
					Log.e(TAG, "can't get gallery image byte array");
				}catch(Throwable t){
					Log.e(TAG, "can't get gallery image byte array", t);
				}
				return image;
			}

			@Override
			protected void onPostExecute(byte[] image) {
				// put values
				intent.putExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY, image);
				// The URL is passed too. ResultActivity searches by URL when one is set and uses
				// the bytes for the query tile.
				intent.putExtra(ResultActivity.IMAGE_URL_KEY, imageUrl);
				intent.putExtra(ResultActivity.IMAGE_SOURCE_KEY, SearchSource.WEB.toString());
				
				// Start the activity
				startActivity(intent);
			}
		}.execute();
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

	@Override
	void selectPhotoButtonClicked(String imageUri, int orientation) {
		// Matches ResultActivity.selectPhotoButtonClicked: it opens the results for an album image
		// on its URI and orientation path.
		Intent intent = new Intent(this, ResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ResultActivity.IMAGE_URI_KEY, imageUri);
		intent.putExtra(ResultActivity.IMAGE_SOURCE_KEY, SearchSource.ALBUM.toString());
		intent.putExtra(ResultActivity.IMAGE_ORIENTATION_KEY, orientation);
		startActivity(intent);		
		finish();

	}

	public void renderShareImage(){
		//init based image
		ImageView basedImageView = (ImageView) findViewById(R.id.shareImageBasedImageView);
		//set based image
		basedImageView.setImageBitmap(ImageUtils.getBitmap(getIntent().getByteArrayExtra(BASED_IMAGE_DATA)));
		
		//init matched image
		ImageView matchedImageView = (ImageView) findViewById(R.id.shareImageMatchedImageView);
		// The same URL and bytes as render are drawn into the separate share layout that share
		// captures.
		Application.imageLoader.DisplayImage(getIntent().getStringExtra(MATCHED_IMAGE_URL), matchedImageView);
		
		TextView matchedImageTitle= ((TextView) findViewById(R.id.shareImageMatchedImageTitle));
		matchedImageTitle.setText(getString(R.string.selfie_image_title));
		
		// Init share image
		shareImage = (LinearLayout) findViewById(R.id.shareImage);
	}
	@Override
	void takePhotoButtonClicked() {
		// Navigation clears any activities above the target and finishes this one.
		Intent intent = new Intent(this, TakePhotoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();

	}

	@Override
	void galleryButtonClicked() {
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();
		
	}

	
	
	
}
