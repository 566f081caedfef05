/*
 * Takes an image, either shared in from another app or passed in as extras (raw bytes, or a
 * content URI with an orientation), runs a remote pet search on it, and shows the query image
 * followed by the matches in a staggered grid. onCreate resolves the image bytes and search
 * source, creates the ImageAdapter and calls search. The search callback moves to the UI thread
 * and calls onSearchResult or onSearchError. A selfie result with at least one photo is handed to
 * SelfieActivity instead of filling the grid. Whenever the adapter's matches list changes, it is
 * also published to PetMatch.
 */
package com.solvator.petmatchapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.solvator.petmatchapp.model.PetMatch;
import com.solvator.petmatchapp.model.ResultPhoto;
import com.solvator.petmatchapp.model.SearchResult;
import com.solvator.petmatchapp.view.AdoptDialog;
import com.solvator.petmatchapp.view.RateDialog;
import com.solvator.petmatchapp.view.ResultImageView;
import com.solvator.services.api.SFApi;
import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.types.SearchSource;
import com.solvator.services.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends AbstractNavigationActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Extra keys read in onCreate. They are written by selectPhotoButtonClicked here and by
	 * SelfieActivity.
	 */
	public static final String IMAGE_SOURCE_KEY = "imageSource";
	public static final String IMAGE_URL_KEY = "imageUrl";
	public static final String IMAGE_URI_KEY = "imageUri";
	public static final String IMAGE_ORIENTATION_KEY = "imageOrientation";
	public static final String IMAGE_BYTE_ARRAY_KEY = "imageByteArray";
	
	private static final String TAG = "result-activity";
	/**
	 * Set on the search service before every search, because the service is a shared singleton.
	 */
	private static final String SCOPE = "pet-finder";

	private StaggeredGridView gridView;
	private ImageAdapter gridViewAdapter;
	private LinearLayout loadingView;
	/** shown if no result returned */
	private ImageView nullMessageView;
	private LinearLayout sortByLayout;
	private LinearLayout tabbar;

	/** scroll indicators */
	private int lastVisibleScrollItem = 0;
	private int lastScrollState = 0;
	
	private LinearLayout mHeaderLayout;
	
	/**
	 * Chooses which list ImageAdapter.sort copies into matches: Similarity uses photos and
	 * Distance uses geoPhotos.
	 */
	private enum SortBy {
		Similarity,
		Distance
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		//get intent data
		Intent intent = getIntent();
		// Action and MIME type together identify a share from another app; see the check below.
		String action = intent.getAction();
        String type = intent.getType();
        
        //////init views
		nullMessageView = (ImageView) findViewById(R.id.nullMessage);
		loadingView = (LinearLayout) findViewById(R.id.loadingView);
		gridView = (StaggeredGridView) findViewById(R.id.gridView);
		sortByLayout = (LinearLayout) findViewById(R.id.sortByLayout);
		tabbar = (LinearLayout) findViewById(R.id.tabbar);
		mHeaderLayout = (LinearLayout)findViewById(R.id.header_layout);
		// Any exception while reading extras or decoding lands in the catch below. For example, a
		// launch with no extras makes getExtras() null. In that case no search starts and only the
		// null message is shown.
		try{
			//if from search handle it
			byte[] imageByteArray = null; 
			String source = null;
			String url = null;
			
			 //image from intent
	        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
	            // Application.init() is called only on this share-in path. The in-app paths below
	            // do not call it.
	            Application.init();
	            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	            //web search
	            imageByteArray = ImageUtils.getImageByteArray(this, imageUri);
	            // Shared images are decoded but not rotated, and url stays null, so search uploads
	            // the bytes. Source is WEB.
	            imageByteArray = ImageUtils.decodeImageData(imageByteArray);
	            source = SearchSource.WEB.toString();
	        } else {
	        	//if intent contains result image byte array
				imageByteArray = intent.getExtras().getByteArray(IMAGE_BYTE_ARRAY_KEY);
				
				//if image byte array equal null so try to get it by uri
		        if(imageByteArray == null){
		        	//get image data
			        int imageOrientation = getIntent().getExtras().getInt(IMAGE_ORIENTATION_KEY);
					Uri imageUri = Uri.parse(intent.getExtras().getString(IMAGE_URI_KEY));
					
					//get image byte array
					imageByteArray = ImageUtils.getImageByteArray(this, imageUri);
					//rotate the image to its orientation
					imageByteArray = ImageUtils.decodeAndRotateImageData(imageByteArray, imageOrientation, true);
		        }
	        
		        // url is set only on this path. When it is non-null, search queries by URL rather
		        // than by bytes.
		        source = intent.getExtras().getString(IMAGE_SOURCE_KEY);
		        url = intent.getExtras().getString(IMAGE_URL_KEY);
	        
	        }

			//get grid adapter
			gridViewAdapter = new ImageAdapter(this, imageByteArray);
			gridView.setAdapter(gridViewAdapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnScrollListener(this);
			
			
			//start search for our image byte data
			search(url, imageByteArray, source);
		}catch(Exception e){
			Log.d(TAG, "can't get result image byte array");
			onSearchError();
		};
		
		//radio button sort by similarity
		RadioButton sortBySimilarityRadioButton = (RadioButton) findViewById(R.id.sortBySimilarityRadioButton);
		// The action runs only when the button becomes checked, because unchecking the other
		// button in the group also fires this listener. Both buttons are enabled in
		// onSearchResult.
		sortBySimilarityRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					gridViewAdapter.sort(SortBy.Similarity);
				}
				
			}
		});
		//radio button sort by distance
		RadioButton sortByDistanceRadioButton = (RadioButton) findViewById(R.id.sortByDistanceRadioButton);
		sortByDistanceRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// A distance click is reported as an action event before the list is
					// re-sorted.
					SFApi.getInstance().getReportService()
					.reportActionEvent(0,
							"distance_button_clicked", null, null, null, null, null);
					gridViewAdapter.sort(SortBy.Distance);
				}
				
			}

			
		});
		
		setNavigationButtons();
		
		//tutorial
		if (Application.isFirstTime("resultView"))
		{	
			showTutorialScreens(new int[] { R.layout.activity_result_tutorial }, null);				
		}
		
	}
	
	/**
	 * Shows the loading view and hides the null message, then starts an asynchronous search. The
	 * callback parses JSON on its own thread and switches to the UI thread before touching views.
	 * Both outcomes hide the loading view before the result or error handler runs.
	 */
	private void search(final String imageUrl, final byte[] image, String source){
		loadingView.setVisibility(View.VISIBLE);
		//hide null message
		nullMessageView.setVisibility(View.GONE);
		SearchSource searchSource = SearchSource.parse(source);
		AjaxCallback searchCallback = new AjaxCallback() {
			
			@Override
			public void success(String result) {
				// The JSON is parsed before posting to the UI thread, so only the parsed
				// SearchResult crosses threads.
				final SearchResult searchResult = new Gson().fromJson(result, SearchResult.class);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
						onSearchResult(image, searchResult);
					}
				});
			}
			
			@Override
			public void error(final String error, final int code) {
				Log.e(TAG, "error: " +error + " code: "+code);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
						onSearchError();
					}
				});
			}
		};
		// Location may be null. It is logged as "N/A" and passed through unchanged to the search.
		Location currentLocation = SFApi.getInstance().getLocationService().getCurrentLocation();
		Log.d(TAG, "search current location: " + (currentLocation != null ? (currentLocation.getLongitude() + "," + currentLocation.getLatitude()) : "N/A"));
		SFApi.getInstance().getSearchService().setScope(SCOPE);
		// A URL wins over bytes. Coming from SelfieActivity both are set, so the search runs by
		// URL while the bytes still feed the query tile. Both calls pass 20 and the location.
		if(imageUrl != null){
			SFApi.getInstance().getSearchService().startSearch(imageUrl,
					searchSource,null,null,null,null,20, currentLocation, searchCallback);
		}else{
			SFApi.getInstance().getSearchService().startSearch(image,
					searchSource,20, currentLocation,searchCallback);
		}
	}

	private void onSearchResult(byte[] image, SearchResult searchResult) {
		//set it as the current search id
		PetMatch.setCurrentSearchId(searchResult.getSearchId());
		// A selfie result leaves this screen, so on that path the grid, dialogs and search counter
		// are all skipped.
		if(searchResult.isSelfie() && 
				(searchResult.getPhotos() != null && searchResult.getPhotos().size() > 0)){
			//launch matched image view
			selfieActivity(searchResult.getSearchId(),image,searchResult.getPhotos().get(0)
			);
		}else{
			//load fade in animation
			Animation fadeinAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
			
			//set fade in animation for all views
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeinAnim);
			
			mHeaderLayout.setVisibility(View.VISIBLE);
			mHeaderLayout.startAnimation(fadeinAnim);
			
			// With no photos the null message shows, but the grid still gets the query tile.
			if (searchResult.getPhotos() == null || searchResult.getPhotos().size() ==0){
				nullMessageView.setVisibility(View.VISIBLE);
			}
			gridViewAdapter.update(image, searchResult.getPhotos(), searchResult.getGeoPhotos());
			//let buttons can be clicked
			RadioButton sortBySimilarityRadioButton = (RadioButton) findViewById(R.id.sortBySimilarityRadioButton);
			sortBySimilarityRadioButton.setEnabled(true);
			// Distance sort is enabled only when geoPhotos is non-empty. This matters because
			// sort(Distance) calls addAll on geoPhotos, which cannot be null.
			if(searchResult.getGeoPhotos() != null && searchResult.getGeoPhotos().size() >0){
				RadioButton sortByDistanceRadioButton = (RadioButton) findViewById(R.id.sortByDistanceRadioButton);
				sortByDistanceRadioButton.setEnabled(true);
			}
			// Popup RateUs dialog
			boolean isUserRated = Application.isUserRated();
			int userDismissCounter = Application.getUserCancelRateCounter();
			// The counter is read before it is incremented. For example, a stored value of 4 shows
			// the rate dialog (if the user has not rated) and saves 5. The next grid search then
			// reads 5, shows the adopt dialog and saves 6.
			int searchCounter = Application.getSearchCounter();
			
			if(!isUserRated) {
				if(searchCounter == 4 || searchCounter == 19)
				{
					RateDialog rateDialog = new RateDialog(this);
					rateDialog.show();
				}
			}
			
			if(searchCounter == 5)
			{
				AdoptDialog adoptDialog = new AdoptDialog(this);
				adoptDialog.show();
			}
			
			   // increment
			searchCounter += 1;
			Application.updateSearchCounter(searchCounter);
		}
	}
	
	/**
	 * Only shows the null message. The loading view is hidden by the callback that called this; on
	 * the onCreate error path, the loading view was never shown.
	 */
	private void onSearchError() {
		nullMessageView.setVisibility(View.VISIBLE);
	}
	
	@Override
	void galleryButtonClicked() {
		// Each navigation button starts its target with CLEAR_TOP and finishes this screen.
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();
		
	}

	@Override
	void takePhotoButtonClicked() {
		Intent intent = new Intent(this, TakePhotoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();	
	}

	@Override
	void selectPhotoButtonClicked(String uri, int orientation) {
		// Restarts this activity with an album URI and orientation, which onCreate reads on its
		// URI path.
		Intent intent = new Intent(this, ResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(IMAGE_URI_KEY, uri);
		intent.putExtra(IMAGE_SOURCE_KEY, SearchSource.ALBUM.toString());
		intent.putExtra(IMAGE_ORIENTATION_KEY, orientation);
		startActivity(intent);		
		finish();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// if clicked on first item
		if (position == 0) {
			//do nothing
		}else{
			// Position 0 is the query image, so matches are offset by one. For example, a click at
			// position 3 opens matches index 2, passed as resultIndexKey 2. The current (possibly
			// re-sorted) list is republished first so the index refers to that list.
			PetMatch.setCurrentMatches(gridViewAdapter.getMatches());
			ResultPhoto resultPhoto = gridViewAdapter.matches.get(position-1);
			// Create your intent
			Intent intent = new Intent(this, PetInfoActivity.class);

			// put values
			intent.putExtra("resultIndexKey", position - 1);

			 //send report
			SFApi.getInstance().getReportService().reportActionEvent(0, "Click Pet", null, PetMatch.getCurrentSearchId(), resultPhoto.getId(),
							null, null);

			
			// Start the activity
			startActivity(intent);
		}

		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lastScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reads the grid's own first visible position, not the firstVisibleItem argument. The sort
		// bar and tab bar are shown only while the top row is visible.
		int firstVisiblePosition = gridView.getFirstVisiblePosition();
		if(firstVisiblePosition == 0){
			sortByLayout.setVisibility(View.VISIBLE);
			tabbar.setVisibility(View.VISIBLE);
		}else{
			sortByLayout.setVisibility(View.INVISIBLE);
			tabbar.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Position 0 shows the query image; positions 1 to n show matches[0] to matches[n-1].
	 */
	public class ImageAdapter extends BaseAdapter {

		Context context; 
		byte[] image;
		List<ResultPhoto> photos;
		List<ResultPhoto> geoPhotos;
		List<ResultPhoto> matches;

		public ImageAdapter(Context c, byte[] image) {
			context = c;
			this.image = image;
		}
		
		public List<ResultPhoto> getMatches(){
			return matches;
		}

		/**
		 * matches is set to the same list object as photos, not a copy. sort later replaces
		 * matches with a new list, leaving photos unchanged.
		 */
		public void update(byte[] image, List<ResultPhoto> photos, List<ResultPhoto> geoPhotos) {
			
			this.image = image;
			this.photos = photos;
			this.geoPhotos = geoPhotos;
			this.matches = this.photos;

			//update current matches
			PetMatch.setCurrentMatches(matches);
			PetMatch.updateCurrentSearchImage(image);

			// rise update event
			notifyDataSetChanged();
		}
		
		/**
		 * Copies into a new ArrayList, so the source lists are never reordered. Sorting by
		 * Distance requires geoPhotos to be non-null.
		 */
		public void sort(SortBy sortBy) {
			//copy the photos in the selected order
			matches = new ArrayList<ResultPhoto>();
			if(sortBy == SortBy.Distance)
				matches.addAll(this.geoPhotos);
			else
				matches.addAll(this.photos);

			//update current matches
			PetMatch.setCurrentMatches(matches);

			// rise update event
			notifyDataSetChanged();
			
		}

		public int getCount() {
			// Adds one for the query tile. For example, 10 matches give 11 items, and null matches
			// give 1.
			return matches != null ? matches.size() + 1 : 1;
		}

		public Object getItem(int position) {
			return position == 0 ? image : matches.get(position - 1);
		}

		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		// create or reuse a view for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a view only when none is recycled. The three child views are cached in a
			// ViewHolder tag so later calls skip findViewById.
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				LayoutInflater infalInflater = LayoutInflater
						.from(context);
				convertView = infalInflater.inflate(
						R.layout.result_image_layout, null);
				// holder patter
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ResultImageView) convertView
						.findViewById(R.id.imageView);
				holder.imageTitle = (TextView) convertView
						.findViewById(R.id.imageTitle);
				holder.petName = (TextView) convertView
						.findViewById(R.id.petName);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			// holder pattern
			if (position == 0) {
				holder.petName.setText("");
				holder.imageTitle.setText(R.string.based_on_me);
				holder.imageView.setImageBitmap(ImageUtils.getBitmap(image));
			}
			else {

				// The texts stay hidden until the loader sets a non-empty image. The listener
				// captures final copies of the views, because the holder object is reused when the
				// view is recycled.
				holder.imageTitle.setVisibility(View.INVISIBLE);
				holder.petName.setVisibility(View.INVISIBLE);
				final TextView imageTitle = holder.imageTitle;
				final TextView petName = holder.petName;
				holder.imageView
						.setImageChangeListener(new ResultImageView.ImageChangeListener() {

							@Override
							public void changed(boolean isEmpty) {
								if (!isEmpty) {
									imageTitle.setVisibility(View.VISIBLE);
									petName.setVisibility(View.VISIBLE);
								}
							}
						});
				
				//build title
				if(matches.get(position-1).getLocality() != null)
					holder.imageTitle.setText(matches.get(position - 1).getLocality() + "," + matches.get(position - 1).getRegionCode());
				else
					holder.imageTitle.setText(matches.get(position - 1).getRegionCode());

				Application.imageLoader.DisplayImage(matches
						.get(position - 1).getThumbUrl(), holder.imageView);
				// The pet text is "name - age gender".
				holder.petName.setText(matches.get(position - 1)
						.getPetName()
						+ " - " + matches.get(position - 1).getPetAge() + " " + matches.get(position - 1).getPetGender());
			}
			return convertView;
		}

		public class ViewHolder {

			ResultImageView imageView;
			TextView imageTitle;
			TextView petName;
		}
	}

	/**
	 * Packs the query bytes and the first match's details into extras for SelfieActivity. The
	 * search id is taken from PetMatch, which onSearchResult set just before calling this.
	 * Finishing removes this screen from the back stack.
	 */
	public void selfieActivity(String searchId, byte[] basedImageData, ResultPhoto matchedPhoto){
		Intent intent = new Intent(this, SelfieActivity.class);
	    // putting the data as extras to the intent
		intent.putExtra(SelfieActivity.BASED_IMAGE_DATA, basedImageData);
		intent.putExtra(SelfieActivity.MATCHED_IMAGE_URL, matchedPhoto.getThumbUrl());
		intent.putExtra(SelfieActivity.MATCHED_IMAGE_PET_NAME, matchedPhoto.getPetName());
		intent.putExtra(SelfieActivity.MATCHED_IMAGE_PET_ID, matchedPhoto.getPetId());
		intent.putExtra(SelfieActivity.MATCHED_IMAGE_ID, matchedPhoto.getId());
		intent.putExtra(SelfieActivity.MATCHED_IMAGE_SOURCE, matchedPhoto.getSource());
		intent.putExtra(SelfieActivity.SEARCH_ID_DATA, PetMatch.getCurrentSearchId());
		startActivity(intent);
		finish();
	}
	
}
