/*
 * Shows one matched pet from a search result and offers contact, share and find-similar actions.
 * newInstance flattens a ResultPhoto into argument strings, onCreate copies them back into fields,
 * and onCreateView inflates the layout, registers for scroll events and fills the views through
 * renderPetData and renderShareImage. Each action first reports a click event with the search and
 * photo ids through SFApi, then starts another activity. The host activity must implement
 * OnFragmentInteractionListener, checked in onAttach, and PetInfoFragmentActivity, which is cast
 * on each scroll.
 */
package com.solvator.petmatchapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvator.petmatchapp.model.PetMatch;
import com.solvator.petmatchapp.model.ResultPhoto;
import com.solvator.petmatchapp.utils.HtmlUtils;
import com.solvator.petmatchapp.view.ObservableScrollView;
import com.solvator.petmatchapp.view.ScrollViewListener;
import com.solvator.services.api.SFApi;
import com.solvator.services.api.types.SearchSource;
import com.solvator.services.utils.ImageUtils;

public class PetInfoFragment extends Fragment implements ScrollViewListener {

    /**
     * Landing page address placed into the shared text message by shareAction.
     */
    private static final String PETMATCH_LANDING_PAGE = "http://www.landing.example";

    private String petName;
    private String petId;
    private String location;
    private String page;
    private String imageUrl;
    private String thumbnailUrl;
    private String description;
    private String searchId;
    private String photoId;
    private String source;
    
    /**
     * Set by renderShareImage during onCreateView and captured as a bitmap by shareAction, so it
     * is null until the view has been created.
     */
    private LinearLayout shareImage;
    private ObservableScrollView scrollView;

    private OnFragmentInteractionListener mListener;

    /**
     * Copies each display field of the photo into the argument Bundle, so the values are restored
     * from the arguments when the fragment is recreated, instead of being held as constructor
     * state.
     */
    public static PetInfoFragment newInstance(ResultPhoto petPhoto, String searchId) {
        PetInfoFragment fragment = new PetInfoFragment();
        Bundle args = new Bundle();
        
        args.putString("petName", petPhoto.getPetName());
        args.putString("petId", petPhoto.getPetId());
        // Missing parts are dropped with their separator, e.g. locality "Austin", region "TX",
        // postal "78701" gives "Austin, TX, 78701", and with no locality it gives "TX, 78701".
        StringBuilder location = new StringBuilder("");
        location.append(petPhoto.getLocality() != null ? petPhoto.getLocality() + ", " : "");
        location.append(petPhoto.getRegionCode() != null ? petPhoto.getRegionCode() : "");
        location.append(petPhoto.getPostalCode() != null ? ", " + petPhoto.getPostalCode() : "");
       
        args.putString("location", location.toString());
        args.putString("page", petPhoto.getPageUrl());
        args.putString("imageUrl", petPhoto.getUrl());
        args.putString("thumbnailUrl", petPhoto.getThumbUrl());
        args.putString("description", petPhoto.getDescription());
        args.putString("searchId", searchId);
        args.putString("photoId", petPhoto.getId());
        args.putString("source", petPhoto.getSource());
        
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null.
        if (getArguments() != null) {
        	petName = getArguments().getString("petName");
        	petId = getArguments().getString("petId");
        	location = getArguments().getString("location");
        	page = getArguments().getString("page");
        	imageUrl = getArguments().getString("imageUrl");
        	thumbnailUrl = getArguments().getString("thumbnailUrl");
        	description = getArguments().getString("description");
        	searchId = getArguments().getString("searchId");
        	photoId = getArguments().getString("photoId");
        	source = getArguments().getString("source");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_info, container, false);
        scrollView = (ObservableScrollView)view.findViewById(R.id.scrollView);
        // Registering here lets onScrollChanged pass each scroll of this view on to the host
        // activity.
        scrollView.setScrollViewListener(this);
        renderPetData(view);
        return view;
    }
    
    private void renderPetData(View view) {
		ImageView petImageView = (ImageView)view.findViewById(R.id.petImageView);
		// The detail view shows the full imageUrl, while findSimilarAction searches with
		// thumbnailUrl.
		Application.imageLoader.DisplayImage(imageUrl, petImageView);
		
		((TextView)view.findViewById(R.id.petNameTextView)).setText(petName);
		((TextView)view.findViewById(R.id.petLocationTextView)).setText(location);
		((TextView)view.findViewById(R.id.petDescriptionTextView)).setText(HtmlUtils.decodeURIComponent(description));
		((Button)view.findViewById(R.id.contactButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contactAction();
			}
		});
		
		((Button)view.findViewById(R.id.shareOrangeButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAction();
			}
		});
		
		((Button)view.findViewById(R.id.findSimilarButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findSimilarAction();
			}
		});
		
		// Case-sensitive exact match on the source string; for any other source the logo keeps its
		// visibility from the layout.
		if (source.equals("Adopt-a-Pet.com")) {
			((ImageView)view.findViewById(R.id.sourceLogoImageView)).setImageResource(R.drawable.adoptapet);
			((ImageView)view.findViewById(R.id.sourceLogoImageView)).setVisibility(View.VISIBLE);
		}
		
		// Must run before any share, because it builds the layout that shareAction turns into an
		// image.
		renderShareImage(view);
	}
    
    /**
     * Builds the share card by putting the user's current search image, decoded from the bytes
     * held by PetMatch, next to the matched pet image, with a title formatted from the pet name.
     */
    public void renderShareImage(View view){
    	byte[] currentSearchImage = PetMatch.getCurrentSearchImage();
    	((ImageView)view.findViewById(R.id.shareImageBasedImageView)).setImageBitmap(ImageUtils.getBitmap(currentSearchImage));
    	
    	
    	ImageView petImageView = (ImageView)view.findViewById(R.id.shareImageMatchedImageView);
		Application.imageLoader.DisplayImage(imageUrl, petImageView);
		((TextView)view.findViewById(R.id.shareImageMatchedImageTitle)).setText(getString(R.string.i_found, petName));
		shareImage = (LinearLayout)view.findViewById(R.id.shareImage);
    
    }
    
    /**
     * Forwards the uri only while attached, since onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time, and the message names that
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed never calls back into an activity this fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		
		// The host is cast on every scroll event, so a host that lacks PetInfoFragmentActivity
		// throws ClassCastException on the first scroll, not at attach time.
		PetInfoFragmentActivity callbackActivity = (PetInfoFragmentActivity)getActivity();
		callbackActivity.onPetInfoScroll(scrollView, x, y, oldx, oldy);
	}
	
	public interface PetInfoFragmentActivity {
		void onPetInfoScroll(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private void contactAction() {
		// The same report call is made by each action, differing only in the event label; the
		// search and photo ids tie the click to this result.
		SFApi.getInstance().getReportService().reportActionEvent(
				0, 
				"Click Contact", 
				null, 
				searchId, 
				photoId, 
				null, 
				null);
		
		// Opens the pet's page URL from the result in whatever app handles ACTION_VIEW.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
		startActivity(browserIntent);
	}

	public void shareAction() {
		SFApi.getInstance().getReportService().reportActionEvent(
				0, 
				"Click Share", 
				null, 
				searchId, 
				photoId, 
				null, 
				null);
		
		// Render the share layout into a bitmap and store it in the media store so it can be attached
		shareImage.setDrawingCacheEnabled(true); 
	    // The drawing cache holds the share layout as it is currently laid out and drawn, which
	    // includes images that have not finished loading.
	    shareImage.buildDrawingCache();
	    Bitmap shareImageBitmap = shareImage.getDrawingCache();
	    
		// insertImage saves the bitmap to the shared media store and returns its content URI as a
		// string, which is attached as the stream. Each share adds another saved image. It returns
		// null when the media store can't take the image, and the text is then shared alone.
		String pathofBmp=MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),shareImageBitmap,"image", null);
		Uri bmpUri = pathofBmp == null ? null : Uri.parse(pathofBmp);
		// The message text is formatted with the pet name and the landing page constant.
		String shareString = getString(R.string.share_message, petName, PETMATCH_LANDING_PAGE);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// FLAG_ACTIVITY_NEW_TASK starts the chooser in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_message_title, petName));
		intent.putExtra(Intent.EXTRA_TEXT, shareString);
		startActivity(Intent.createChooser(intent, getString(R.string.how_to_share_message)));
	}
	
	private void findSimilarAction() {
		
		SFApi.getInstance().getReportService().reportActionEvent(
				0, 
				"Click Find similar", 
				null, 
				searchId, 
				photoId, 
				null, 
				null);
		
		// The new search reuses this pet's thumbnail as the query image, marked as a web source,
		// and the image URL is passed along with its encoded bytes.
		Intent i = new Intent(getActivity(), ResultActivity.class);
		try {
			// Any failure while loading the thumbnail or encoding it is caught below, so neither
			// the new search nor the finish happens.
			Bitmap imageBitmap = Application.imageLoader.getBitmap(thumbnailUrl, 3);
			byte[] image = ImageUtils.getImageByteArray(imageBitmap, 80);
			i.putExtra("imageUrl", thumbnailUrl);
			i.putExtra("imageByteArray", image);
			i.putExtra("imageSource", SearchSource.WEB.toString());
			startActivity(i);
			// This screen finishes after the new search starts, so Back does not return here. If
			// loading or encoding throws, the exception is printed, nothing starts and this
			// screen stays open.
			getActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
