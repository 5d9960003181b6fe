/*
 * Shows a swipeable full-screen pager of album photos passed in as arguments, with a position
 * counter, rate and comment counts, a rate toggle, a comments button, abuse reporting and, for the
 * member's own photos, note editing. All screen state lives in RetainedDataObject, which holds the
 * photo list and current position and fetches further pages in the background as the user nears
 * the end of the list. Each pager page loads its bitmap through AQuery, retrying and then asking
 * for smaller sizes when a load fails. When the screen is removed it hands the opened photo's
 * rated flag and counts back to the calling screen.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPreviewFragment extends WaynFragment {
	
	private static final String retainedFragmentTag = "PhotoPreviewFragmentRetainedTag";
	/**
	 * Number of photos asked for per request; LoadPhotosAsyncTask also divides the loaded count by
	 * it to pick the next page number.
	 */
	public static final int PAGE_SIZE = 30; //photos on single page
	
	SharedPreferences prefs;
	WaynConnector wayn;
	AQuery listAq;
	ViewPager photosPager;
	PhotosPagerAdapter pagingAdapter;
	RelativeLayout pageContainer;
	Member member = null;
	/**
	 * Filled from the default display in onCreateView; setBitmapOnPage may overwrite deviceWidth
	 * with the height so it holds the longer side.
	 */
	int deviceHeight, deviceWidth;
	/**
	 * Once true, setBitmapOnPage keeps the URL's 640 size instead of inserting the screen size,
	 * for every page loaded afterwards in this fragment instance.
	 */
	boolean photoLoadFailure1 = false;
	boolean photoLoadFailure2 = false;
	int failureCounter = 0;

	/**
	 * Holds the photo list, position and flags; every handler reads from it rather than from
	 * fields of the fragment.
	 */
	private RetainedDataObject retained;
	
	@Override
	public String getFragmentTitle() {
		return "Photo Preview";
	}
	
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;	
	}
	
	@Override
	public Bundle generateSaveState() {
		return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first creation the state is built from the arguments; otherwise the object stored
		// earlier with setSaveObject is reused, so the loaded list and position are kept.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Only used to read the signed-in member key, which decides isMyPhotos below and
			// whether the rates button rates a photo or lists its rates.
			WaynConnector connector = new WaynConnector(sp, "photo_preview");
			retained.memberKey = connector.member_key();
			
			Bundle extras = getArguments();
			if (extras != null) {
				retained.imageIndex = extras.getInt("item_index");
				retained.inGalleryIndex = extras.getInt("in_gallery_index");
				retained.albumKey = extras.getInt("album_key", 0);
				retained.ownerKey = extras.getInt("owner_key", 0);
				retained.currentPosition = extras.getInt("position", 0);
				// openedPosition stays fixed while currentPosition follows swipes; the update
				// returned on removal reports the photo at openedPosition.
				retained.openedPosition = retained.currentPosition;
				retained.albumName = (extras.getString("album_name") == null) ? "Photos" : extras.getString("album_name");
				retained.albumType = extras.getString("album_type");
				// The list arrives as a serialized extra; its size is what the pager first shows,
				// and later pages are appended to this same list.
				retained.photos = (ArrayList<Photo>)extras.get("photos");
				// Zero hides the counter and, outside popular and latest, stops shouldAddPhotos
				// from ever loading more, because photos.size() < 0 is never true.
				retained.albumSize = extras.getInt("album_size", 0);
				
				// Popular and latest have no fixed size, so more pages are fetched whenever the
				// user nears the end, regardless of albumSize.
				if (retained.albumType.equalsIgnoreCase("popular") || retained.albumType.equalsIgnoreCase("latest")) {
					retained.isUnlimitedPhotosBrowse = true;
				}
								
				// Example: ownerKey 42 equal to memberKey 42 sets isMyPhotos in any album type
				// except popular and latest, where it stays false even for the member's own
				// photos.
				if (retained.ownerKey == retained.memberKey && !retained.isUnlimitedPhotosBrowse) {
					retained.isMyPhotos = true;
				}
				
				try {
					// This applies results returned from another screen. Rates go to
					// the photo at the current position and comments to the photo they were opened on. A
					// RetainDataException just means there is nothing to apply.
					Bundle saved = loadDataFromActivityAndRemove();
					if(saved != null) {
						boolean isRateAvailable = saved.getBoolean("is_rate_available");
						if(isRateAvailable) {
							retained.photos.get(retained.currentPosition).isRated = saved.getBoolean("is_rated");
							retained.photos.get(retained.currentPosition).rates_number = saved.getInt("new_total_rates");
						}
						
						boolean isCommentsUpdateAvailable = saved.getBoolean("is_comments_update_available");
						if(isCommentsUpdateAvailable) {
							retained.photos.get(saved.getInt("index_to_update")).comments_number = saved.getInt("update_comments_number");
						}
					}
					
				} catch (WCommon.FragmentSwitcher.RetainDataException e) {}
			}
			
		} else {
			retained = (RetainedDataObject)saved();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		wayn = new WaynConnector(prefs, "photo_preview");

		View view = inflater.inflate(R.layout.photo_preview_fragment, null);
		
		TextView photosCounterView = (TextView)view.findViewById(R.id.photos_counter);
		WCommon.setLightFont(photosCounterView);
		
		// The full screen width and height from the default display are used to pick the requested
		// photo width.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		deviceWidth = display.getWidth();
		deviceHeight = display.getHeight();
		
		// One AQuery bound to the activity; photoLoad recycles it per ImageView rather than
		// creating one per page.
		listAq = new AQuery(context);
		
		ImageView abuseImage = (ImageView)view.findViewById(R.id.abuse_image);
		// The touch listeners only tint the pressed control and return false, so the click
		// listener still receives the tap.
		abuseImage.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        final ImageView abuseImage = (ImageView)v.findViewById(R.id.abuse_image);
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            abuseImage.setColorFilter(Color.parseColor("#FF808080"));
		        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
		            abuseImage.setColorFilter(null);
		        }
		        return false;
		    }
		});		
		abuseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "report_abuse");		
			    
			    // A key of 0 means the photo has no key, so nothing can be reported and no dialog
			    // appears.
			    if (retained.getKey(retained.currentPosition) != 0) {
				    WCommon.showMessageBox(getActivity(), true, "Report Abuse", 
				    		"Are you sure?\n\nRemember, just because you don't like the photo it doesn't mean it is abusive.", 
				    		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "report_abuse_confirmation");		
								// The key is read again inside the dialog callback, so it reports
								// whatever photo is current when the user confirms.
								PhotoTools.reportAbuse(getActivity(), wayn.member_key(), retained.getKey(retained.currentPosition));					
							}
						}, null);
				}
		}
		});
		
		RelativeLayout ratesButton = (RelativeLayout)view.findViewById(R.id.photo_button_rates);
		ratesButton.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        final ImageView buttonImage = (ImageView)v.findViewById(R.id.photo_button_rates_img);
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	// The pressed tint depends on whether the current photo is rated; see
		        	// setImageViewColorFilter.
		        	retained.setImageViewColorFilter(buttonImage, retained.currentPosition, true);
		        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
		        	retained.setImageViewColorFilter(buttonImage, retained.currentPosition, false);
		        }
		        return false;
		    }
		});		
		ratesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Other members' photos toggle the rating in place; for the member's own photos
				// the button opens the list of rates instead.
				if (retained.getOwnerKey(retained.currentPosition) != retained.memberKey) {
				    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "rate_others_photo");		
					// The local flag and count change before the request is sent, so the screen
					// updates at once and nothing is read back. Example: an unrated photo with 5
					// rates becomes rated with 6; tapping again gives unrated with 5.
					boolean nextRatedSet = retained.isRated(retained.currentPosition) ? false : true;
					retained.setRated(nextRatedSet, retained.currentPosition);
					
					if (nextRatedSet) {
						retained.incrementRates(retained.currentPosition);
					} else {
						retained.decrementRates(retained.currentPosition);
					}
					
					retained.sendPhotoRateRequest(nextRatedSet, retained.getKey(retained.currentPosition));
					setPhotoData(retained.currentPosition);
					refreshViews();
				} else {
				    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "rate_show");
				    Bundle extras = new Bundle();
					extras.putInt("photo_key", retained.getKey(retained.currentPosition));
					extras.putInt("photo_owner_key", retained.getOwnerKey(retained.currentPosition));
					fragmentSwitcher.showRates(extras);
				}
			}
		});
		
		RelativeLayout commentsButton = (RelativeLayout)view.findViewById(R.id.photo_button_comments);
		commentsButton.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        final ImageView buttonImage = (ImageView)v.findViewById(R.id.photo_button_comments_img);
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            buttonImage.setColorFilter(Color.parseColor("#FF808080"));
		        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
		        	buttonImage.setColorFilter(null);
		        }
		        return false;
		    }
		});		
		commentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "show_comments");		

				Bundle bundle = new Bundle();
				// The current album, position and loaded list are packed under preview_state using
				// the same keys this fragment reads from its arguments; item_index tells which
				// photo the comments belong to.
				bundle.putBundle("preview_state", prepareCurrentStateBundle());
				bundle.putInt("photo_key", retained.getKey(retained.currentPosition));
				bundle.putString("photo_url", retained.getPhotoUrl(retained.currentPosition));
				bundle.putString("owner_name", retained.getOwnerName(retained.currentPosition));
				bundle.putString("photo_note", retained.getNote(retained.currentPosition));
				bundle.putInt("item_index", retained.currentPosition);
				fragmentSwitcher.showComments(bundle);
			}
		});
		
		pageContainer = (RelativeLayout)view.findViewById(R.id.member_container);
		photosPager = (ViewPager)view.findViewById(R.id.photos_pager);
		pagingAdapter = new PhotosPagerAdapter();
		photosPager.setAdapter(pagingAdapter);
		// The page change listener keeps retained.currentPosition in step with swipes and redraws
		// the shared controls.
		photosPager.setOnPageChangeListener(new MemberPageChangeListener());
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "PhotoPreview");
		
		refreshViews();
		// refreshViews runs first with the retained position so the controls match before the
		// pager is moved to that page.
		photosPager.setCurrentItem(retained.currentPosition);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Redraws the controls shared by all pages for retained.currentPosition; it needs getView(),
	 * so it only works while the view exists.
	 */
	public void refreshViews() {
		TextView photosCounterView = (TextView)getView().findViewById(R.id.photos_counter);
		// A zero album size hides the counter instead of showing a total of 0.
		if (retained.albumSize == 0) {
			photosCounterView.setVisibility(View.INVISIBLE);
		} else {
			photosCounterView.setText(retained.getPhotoCounterViewString());
		}
		setPhotoData(retained.currentPosition);
	}
	
	/**
	 * Sets up the tappable area under the photo. The member's own photos get a note editor; others
	 * get a name that opens the owner's profile only in popular, latest and news albums, and no
	 * handlers in any other album.
	 */
	private void refreshMemberData(View parent) {
		LinearLayout memberData = (LinearLayout)parent.findViewById(R.id.photo_member_data_container);
		if (retained.isMyPhotos) {
			final TextView noteText = (TextView)parent.findViewById(R.id.photo_note);
			memberData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "edit_note");
					// The key and position are read at tap time, so the editor works on the photo
					// shown when tapped, along with the visible note view and the shared list.
					PhotoTools.editPhotoNoteDialog(getActivity(), retained.getKey(retained.currentPosition), noteText, retained.photos, retained.currentPosition);
				}
			});
			memberData.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        TextView note = (TextView)v.findViewById(R.id.photo_note);
			        if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        	note.setTextColor(Color.parseColor("#FF808080"));
			        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			        	note.setTextColor(Color.parseColor("#FFFFFFFF"));
			        }
			        return false;
			    }
			});
		} else {
			TextView memberName = (TextView)parent.findViewById(R.id.photo_member_name);
			if (!retained.isUnlimitedPhotosBrowse && !retained.albumType.equalsIgnoreCase("news")) {
				return;
			} else {	
				memberName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "show_profile");
						// An owner key of 0 is what the parser stores when owner_key is missing,
						// so such a tap is only tracked.
						if (retained.getOwnerKey(retained.currentPosition) > 0) {
							fragmentSwitcher.showProfile(retained.getOwnerKey(retained.currentPosition));
						}
					}
				});
				memberName.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        TextView name = (TextView)v.findViewById(R.id.photo_member_name);
				        if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        	name.setTextColor(Color.parseColor("#FF808080"));
				        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				        	name.setTextColor(Color.parseColor("#FFFFFFFF"));
				        }
				        return false;
				    }
				});
			}
		}
	}
	
	/**
	 * Draws the per-photo controls for the given position: counters hidden when zero, buttons
	 * shown only if the photo allows them, and the note rendered as HTML.
	 */
	private void setPhotoData(int position) {
		View view = getView();
		TextView commentsCounter = (TextView)view.findViewById(R.id.photo_comments_counter);
		// A count of 0 hides the badge; larger counts use the capped string from the retained
		// object.
		if (retained.getCommentsNumber(position) > 0) {
			commentsCounter.setText(retained.getCommentsNumberString(position));
			commentsCounter.setVisibility(View.VISIBLE);
		} else {
			commentsCounter.setVisibility(View.GONE);
		}
		
		TextView ratesCounter = (TextView)view.findViewById(R.id.photo_rates_counter);
		if (retained.getRatesNumber(position) > 0) {
			ratesCounter.setText(retained.getRatesNumberString(position));
			ratesCounter.setVisibility(View.VISIBLE);
		} else {
			ratesCounter.setVisibility(View.GONE);
		}
		
		ImageView buttonImage = (ImageView)view.findViewById(R.id.photo_button_rates_img);
		retained.setImageViewColorFilter(buttonImage, retained.currentPosition, false);
		
		
		RelativeLayout commentContainer = (RelativeLayout) view.findViewById(R.id.photo_button_comments);
		
		if(retained.isAllowingComments(position))
		{
			commentContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			commentContainer.setVisibility(View.GONE);
		}
		
		RelativeLayout rateContainer = (RelativeLayout)view.findViewById(R.id.photo_button_rates);
		View ratesButton = view.findViewById(R.id.rates_button_linear);
		 
		if(retained.isAllowinfRates(position))
		{
			rateContainer.setVisibility(View.VISIBLE);
			ratesButton.setVisibility(View.VISIBLE);
			
			// When both buttons are shown the rates button gets a right margin of 60 pixels to
			// keep it apart from the comments button; alone it has none.
			LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) ratesButton.getLayoutParams();
			
			if(retained.isAllowingComments(position))
			{
				
				head_params.setMargins(0,0,60,0);
				
			}
			else
			{
				head_params.setMargins(0,0,0,0);

			}
					
		}
		else
		{
			rateContainer.setVisibility(View.GONE);
			ratesButton.setVisibility(View.GONE);
		}
		
		
		
		TextView name = (TextView)view.findViewById(R.id.photo_member_name);
		WCommon.setBoldFont(name);
		TextView note = (TextView)view.findViewById(R.id.photo_note);
		
		WCommon.setVeryLightFont(note);
		name.setText(retained.getOwnerName(position));
		String photoNote = retained.getNote(position);
		// An empty note hides the text view; the note is still set as HTML either way.
		if (photoNote.length() == 0) note.setVisibility(View.GONE); else note.setVisibility(View.VISIBLE);
		note.setText(Html.fromHtml(photoNote));
		// A scrolling movement method lets long notes scroll, and scrolling back to 0,0 keeps a
		// new photo from inheriting the previous note's offset.
		note.setMovementMethod(new ScrollingMovementMethod());
		note.scrollTo(0, 0);
		
		// Handlers are set up again on each redraw; the set-listener calls replace earlier ones
		// rather than adding more.
		refreshMemberData(view);
	}

	
	/**
	 * Picks the URL and width for one page and starts the load. URLs with a 640x size segment are
	 * rewritten to the screen's longer side until a load has needed the reduced-size fallback.
	 */
	public  void setBitmapOnPage(int position, final ImageView i,final ProgressBar progress, View parentView) {
		
		String url = retained.getPhotoUrl(position);
		
		int width = 640 ;
		
		if(url.contains("640x"))
		{
			// Example: a 720x1280 portrait screen stores 1280 in deviceWidth, so "640x" becomes
			// "1280x" and width becomes 1280.
			if(deviceHeight>deviceWidth)
			{
				this.deviceWidth = deviceHeight;
			}
			
			if(!photoLoadFailure1)
			{
				url = url.replace("640x", String.valueOf(this.deviceWidth)+"x");
				
				width = this.deviceWidth;
			}

			

		}
		
		Log.i("URL", url);
		// Loading starts with retry counter 0 and the chosen width; photoLoad halves the width on
		// repeated failures.
		photoLoad(url, i,progress,parentView,0,width);
		

		// Each page built near the end of the list may trigger loading the next page;
		// shouldAddPhotos refuses while a request is running.
		if (retained.shouldAddPhotos(position)) {
			addPhotos();
		}
	}
	
	/**
	 * Loads the URL into the page's ImageView and, on failure, retries: three attempts per size,
	 * then half the width, and below 100 a reload button. The width argument only drives URL
	 * rewriting; the decode target stays deviceWidth.
	 */
	public void photoLoad(final String url_str, final ImageView i ,final ProgressBar progress, final View parentView,final int counter, final int width)
	{
		// Recycling the shared AQuery on this view ties the request to this ImageView.
		AQuery aq = listAq.recycle(i);
		progress.setVisibility(View.VISIBLE);
		
			
		

		// Memory and file caching are off (the two false arguments), so each retry goes back to
		// the network.
		aq.id(i).image(url_str, false, false, this.deviceWidth, 0, new BitmapAjaxCallback() {
			
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				super.callback(url, iv, bm, status);
				if (bm!= null) {
				    iv.setImageBitmap(bm);
				    
                    iv.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    photoLoadFailure2 = false;
                    
				} else {
					// On failure the image hides and the spinner stays while the next attempt
					// runs.
					iv.setVisibility(View.GONE);
		    	    progress.setVisibility(View.VISIBLE);
		    	    System.gc();
		            aq.recycle(iv);
		    	    Log.e("photo load faled", String.valueOf(iv.getTag()));

					// Counters 0 and 1 retry the same URL, so each width gets three attempts
					// before it is halved.
					if(counter<=1)
					{
						photoLoad(url_str, i, progress,parentView,counter+1,width);
					}
					
					else
					{

						// Once set, setBitmapOnPage stops swapping in the device size. Later
						// pages then start from the 640 URL.
						photoLoadFailure1 = true;
						String nextUrl = url_str;
						String widthString = String.valueOf(width);
						
						// retry with half the requested width
						int nextWidth = width/2;
						
						// Example: width 1280 turns "1280x" into "640x"; later failures give 320,
						// then 160, then 80, which is under 100 and ends the chain. A URL without
						// that segment is retried unchanged at the smaller nominal width.
						if(nextUrl.contains(widthString+"x"))
						{
							nextUrl = nextUrl.replace(widthString+"x", String.valueOf(nextWidth)+"x");
						}
						
						Log.e("URL_button", nextUrl);

						
						// 100 is the smallest width still tried without the user asking.
						if(nextWidth>=100)
						{
							System.gc();
															
							photoLoad(nextUrl, i, progress,parentView,0,nextWidth);
						}
						
						else
						{
							Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.IMPRESSION, "photo_not_loaded_screen");
							String url2 = nextUrl;
							
							if(nextUrl.contains(String.valueOf(nextWidth)+"x"))
							{
								// Example: after the chain stops at 80, "80x" becomes "640x", so a
								// manual reload starts again from the 640 size.
								url2 = nextUrl.replace(String.valueOf(nextWidth)+"x", "640x");
								
							}
							
							final String url3 = url2;
							progress.setVisibility(View.GONE);
							TextView reloadtext = (TextView)parentView.findViewById(R.id.photo_reload_text);
							WCommon.setLightFont(reloadtext);
							final LinearLayout reloadContainer = (LinearLayout)parentView.findViewById(R.id.photo_reload_button_container);
							// parentView is this page's own layout, so the reload button appears
							// on this page only.
							reloadContainer.setVisibility(View.VISIBLE);
							Button reloadButton = (Button)reloadContainer.findViewById(R.id.photo_reload_button);
							reloadButton.setOnClickListener(new View.OnClickListener() {
					
								@Override
								public void onClick(View vv) {
									Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "photo_reload");
									View view = getView();
									reloadContainer.setVisibility(View.GONE);
									// The page index comes from the Integer tag set in
									// instantiateItem; the page to the left is found by the tags
									// position-1, "progress" plus index and "preview" plus index.
									int position = (Integer)iv.getTag();
									// When the page to the left is attached, its image is cleared
									// and reloaded at 640 before this page retries;
									// findViewWithTag gives null on the first page or when that
									// page is not attached, and then only this page reloads.
									ImageView previousImage = (ImageView) view.findViewWithTag(position-1);
									if(previousImage!= null)
									{
										
										
										Bitmap bm2 = i.getDrawingCache();
									 previousImage.setImageBitmap(null);
									
									 if (bm2 != null) 
									 {
									 bm2.recycle();

									 Log.i("Reload", "recycle");

									
									 }
									previousImage.destroyDrawingCache();
									previousImage.invalidate();	
									
								
									
									Log.e("photo load failed", "image recycled");
									
									
									ProgressBar previousProgess = (ProgressBar)view.findViewWithTag("progress" + String.valueOf(position-1));
									View previousParentView = view.findViewWithTag("preview" + String.valueOf(position-1));
									
									photoLoad(retained.photos.get(position-1).photo_url, previousImage, previousProgess,previousParentView,0, 640);

								
									}
									System.gc();
	
									// The retry restarts with counter 0 and width 640.
									photoLoad(url3, i, progress,parentView,0,640);
									
								}
								
							});
						}
						
					}
					
				}
				
			}
		});

	};


	
	/**
	 * Shows or hides the top bar and button row together, passing the same 500 value to both.
	 */
	public void toggleInfo() {
		View view = getView();
		Context context = getActivity();
		RelativeLayout topContainer = (RelativeLayout)view.findViewById(R.id.photos_top_container);
		WCommon.toggleElement(context, topContainer, 500);
		LinearLayout buttonsContainer = (LinearLayout)view.findViewById(R.id.photo_buttons_container);
		WCommon.toggleElement(context, buttonsContainer, 500);
	}
	
	private void addPhotos() {
		retained.addPhotos();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Dropping AQuery's bitmap cache frees memory held by decoded photos.
		BitmapAjaxCallback.clearCache();
	}
	
	/**
	 * Pages are created from retained.photos on demand; each page tags its views so the reload
	 * handler can find its neighbour.
	 */
	private class PhotosPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The count grows as LoadPhotosAsyncTask appends, after which the retained object
			// calls notifyDataSetChanged.
			return retained.photos.size();
		}
		
		@Override
		public Object instantiateItem(View container, final int position) {
			final Context context = getActivity();
			final View preview = LayoutInflater.from(context).inflate(R.layout.item_photo_preview, null);
			final ImageView previewImage = (ImageView)preview.findViewById(R.id.preview_photo);
			final ProgressBar progress = (ProgressBar)preview.findViewById(R.id.preview_image_trobber);
			
			progress.setTag("progress"+String.valueOf(position));
			previewImage.setDrawingCacheEnabled(true);
			// This Integer tag is read back by the reload button and by
			// findViewWithTag(position-1).
			previewImage.setTag(Integer.valueOf(position));
			previewImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CLICK, "toggle_info");
					toggleInfo();
				}
			});
			
			preview.setTag("preview"+String.valueOf(position));
			((ViewPager)container).addView(preview, 0);
			
			// The bitmap load starts as soon as the page is built, including pages the pager
			// creates off screen.
			setBitmapOnPage(position, previewImage, progress, preview);
			
			return preview;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager)container).removeView((View)view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View)object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public int getItemPosition(Object object){
		   // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so appended
		   // photos show up, at the cost of reloading the visible bitmaps.
		   return POSITION_NONE;
		}
	}

	private class MemberPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Updating currentPosition before refreshViews is what lets every button handler act
			// on the photo now shown.
			retained.currentPosition = position;
			refreshViews();
		}
	}
	
	/**
	 * State shared by the fragment and its background tasks; it reaches the fragment through
	 * getTargetFragment(), and reads and writes of isDownloading are wrapped in lock().
	 */
	public static class RetainedDataObject extends RetainedObject {
	    /**
	     * Filled by LoadPhotosAsyncTask in the background and merged into photos in onPostExecute.
	     */
	    public ArrayList<Photo> tempList;
	    public ArrayList<Photo> photos;
	    public int imageIndex, inGalleryIndex, openedPosition;
	    public int memberKey, currentPosition, albumKey, ownerKey, albumSize;
	    public String albumName, albumType;
	    public boolean isDownloading = false, isUnlimitedPhotosBrowse = false, isMyPhotos = false;
	    /**
	     * Page number of the last request, computed from the list size before each load.
	     */
	    public int PAGE_PHOTOS = 0;
	    
	    /**
	     * Turns false when a page response reports a count of 0, which stops further loading.
	     */
	    private boolean dataStillAvailable = true;
	    
	    public void refreshTargetViews() {
	    	((PhotoPreviewFragment)getTargetFragment()).refreshViews();
	    }
	    
	    public void notifyTargetAdapter() {
	    	((PhotoPreviewFragment)getTargetFragment()).pagingAdapter.notifyDataSetChanged();
	    }
	    
		/**
		 * isDownloading is set before the task starts, so shouldAddPhotos refuses another load
		 * until onPostExecute clears it.
		 */
		public void addPhotos() {
			synchronized(lock()) {
				isDownloading = true;
				new LoadPhotosAsyncTask(getTargetFragment().getActivity().getApplicationContext()).execute();
			}
		}
		
		/**
		 * Each tap sends its own request; the task ignores the outcome.
		 */
		public void sendPhotoRateRequest(boolean set, int photoKey) {
			new RatePhotoAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext()), set, photoKey).execute();
		}
		
		public int getKey(int position) {
			return photos.get(position).photo_key;
		}
		
		/**
		 * Example: 7 gives "7", 99 gives "99", 150 gives "99+".
		 */
		public String getCommentsNumberString(int position) {
			int commentsNumber = photos.get(position).comments_number;
			String commentsNumberString;
			
			if (commentsNumber > 99) {
				commentsNumberString = "99+";
			} else {
				commentsNumberString = String.valueOf(commentsNumber);
			}
			
			return commentsNumberString;
		}
		
		public int getCommentsNumber(int position) {
			return photos.get(position).comments_number;
		}
		
		/**
		 * Same cap as the comments string: 100 or more shows "99+".
		 */
		public String getRatesNumberString(int position) {
			int ratesNumber = photos.get(position).rates_number;
			String ratesNumberString;
			
			if (ratesNumber > 99) {
				ratesNumberString = "99+";
			} else {
				ratesNumberString = String.valueOf(ratesNumber);
			}
			
			return ratesNumberString;
		}
		
		public int getRatesNumber(int position) {
			return photos.get(position).rates_number;
		}
		
		public void incrementRates(int position) {
			photos.get(position).rates_number++;
		}
		
		/**
		 * Clamped so a count already at 0 stays 0.
		 */
		public void decrementRates(int position) {
			photos.get(position).rates_number--;
			if (photos.get(position).rates_number < 0) {
				photos.get(position).rates_number = 0;
			}
		}
		
		public boolean isRated(int position) {
			return photos.get(position).isRated;
		}
		
		public void setRated(boolean rated, int position) {
			photos.get(position).isRated = rated;
		}
		
		public int getOwnerKey(int position) {
			return photos.get(position).owner_key;
		}
		
		/**
		 * Forename and surname are joined by one space, so two empty names give a single space.
		 */
		public String getOwnerName(int position) {
			Photo p = photos.get(position);
			return new StringBuilder(String.valueOf(p.owner_forename)).append(" ").append(p.owner_surname).toString();
		}
		
		public String getNote(int position) {
			return photos.get(position).note;
		}
		
		public String getPhotoUrl(int position) {
			return photos.get(position).photo_url;
		}
		
		/**
		 * The position is zero-based, so the first photo of 25 reads "1/25".
		 */
		public String getPhotoCounterViewString() {
			return new StringBuilder(String.valueOf(String.valueOf(currentPosition+1))).append("/").append(String.valueOf(albumSize)).toString();
		}
		
		public boolean isAllowingComments(int position) {
			return photos.get(position).allow_comment;
		}
		
		public boolean isAllowinfRates(int position) {
			return photos.get(position).allow_rate;
		}		
		
		/**
		 * True only when no load is running, fewer than 10 photos remain from this position, more
		 * can exist (open-ended album or fewer loaded than albumSize) and the last response was
		 * not empty. Example: 30 loaded and albumSize 100, position 21 leaves 9 and loads;
		 * position 20 leaves 10 and does not.
		 */
		public boolean shouldAddPhotos(int position) {
			synchronized (lock()) {
				boolean shouldAdd = false;
				if (!isDownloading
						&& photos.size() - position < 10
						&& (isUnlimitedPhotosBrowse || photos.size() < albumSize)
						&& dataStillAvailable) shouldAdd = true;
				return shouldAdd;
			}
		}
		
		/**
		 * Rated photos always keep a tint, with a different shade while pressed; unrated ones are
		 * tinted only while pressed.
		 */
		public void setImageViewColorFilter(ImageView view, int position, boolean touched) {
	        if (isRated(position)) {
	        	if (touched) {
	        		view.setColorFilter(Color.parseColor("#FF00386C"));
	        	} else {
	        		view.setColorFilter(Color.parseColor("#FF4FAAFF"));
	        	}
	        } else {
	            if (touched) {
	            	view.setColorFilter(Color.parseColor("#FF808080"));
	            } else {
	            	view.setColorFilter(null);
	            }
	        }
		}
		
		/**
		 * Non-static inner class so it can read and write photos, tempList and the flags of its
		 * RetainedDataObject.
		 */
		public class LoadPhotosAsyncTask extends AsyncTask<Void, Void, Void> {
		    private Context context;
		    
			
			public LoadPhotosAsyncTask(Context context) {
				this.context = context;
			}

			@Override
			protected void onPreExecute() { 
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				WaynConnector connector = new WaynConnector(sp, "photo_preview");
				
				// Example: 30 photos loaded gives page 2 and 60 gives page 3, with pages of
				// PAGE_SIZE counted from 1.
				PAGE_PHOTOS = 1 + photos.size() / PAGE_SIZE;
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.PHOTO_PREVIEW, Stats.EventAction.CONNECTION, "download_page_"+PAGE_PHOTOS);
				String photosJSON = PhotoTools.getPhotoList(context, ownerKey, albumKey, albumType, PAGE_SIZE, PAGE_PHOTOS);
				tempList = new ArrayList<Photo>();

				try {
					// An OK response with count 0 marks the end of the data; a non-OK response is
					// only logged and leaves dataStillAvailable as it was.
					if (connector.api.isJSONResponseOK(photosJSON)) {
						if (connector.api.getJSONResponseCount(photosJSON) > 0) {
							dataStillAvailable = true;
						} else {
							dataStillAvailable = false;
						}
						JSONArray jRSArray = connector.api.getJSONArrayFromRS(photosJSON);
						if(jRSArray != null) {
							
							for(int i = 0; i < jRSArray.length(); i++) {
								JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
								// file_key, photo_url, thumb_url, comments_number and rates_number
								// are required: a missing one throws JSONException, which ends the
								// loop and keeps only the photos parsed before it.
								int photoKey = tmpJSONobject.getInt("file_key");
								String photoUrl = tmpJSONobject.getString("photo_url");
								String thumbUrl = tmpJSONobject.getString("thumb_url");
								int owner_key;
								// Optional fields fall back to 0 or an empty string.
								try {
									owner_key = tmpJSONobject.getInt("owner_key");
								}catch(Exception e)
								{
									owner_key = 0;
								}
								
								String owner_forename;
								
								try {
									owner_forename = tmpJSONobject.getString("owner_forename");
								}catch(Exception e)
								{
									owner_forename = "";
								}
								
								String owner_surname;
								try {
									owner_surname = tmpJSONobject.getString("owner_surname");
								}catch(Exception e)
								{
									owner_surname = "";
								}
								
								String photo_note;
								try {
									photo_note = tmpJSONobject.getString("photo_note");
								}catch(Exception e)
								{
									photo_note = "";
								}
								
								String allow_comment;
								try {
									allow_comment = tmpJSONobject.getString("allow_comments");
								}catch(Exception e)
								{
									allow_comment = "";
								}
								
								String allow_rate;
								try {
									allow_rate = tmpJSONobject.getString("allow_rates");
								}catch(Exception e)
								{
									allow_rate = "";
								}
								
								int comments_number = tmpJSONobject.getInt("comments_number");
								int rates_number = tmpJSONobject.getInt("rates_number");
								
								boolean is_rated = false;
								
								// is_rated counts only when present and equal to "Y" in any letter
								// case.
								if(tmpJSONobject.has("is_rated")&& tmpJSONobject.getString("is_rated").equalsIgnoreCase("Y"))
									is_rated =true;
								
								tempList.add(new Photo(photoKey, photoUrl,thumbUrl,owner_key,owner_forename, owner_surname, photo_note, allow_comment, comments_number,rates_number, allow_rate, is_rated));
							}
						}
					} else {
						synchronized (lock()) {
							// isActive is checked under lock before the target fragment's activity
							// is used for logging.
							if (isActive())
							Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.ERROR_LOG, Stats.EventAction.CONNECTION, "photo_preview_load_error");
						}
					}
				} catch (JSONException e) {
					synchronized (lock()) {
						if (isActive()) Stats.trackException(getTargetFragment().getActivity(), e, "photo_preview_load_IOException", false);
					}
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				synchronized (lock()) {
					// Results are applied on the main thread and only while isActive(); the nested
					// if puts both the merge and the empty-result log under that check.
					if (isActive())
					if (tempList.size() > 0) {
						if(photos == null) {
							photos = new ArrayList<Photo>();
						}
						photos.addAll(tempList);
						tempList.clear();
						// Appending and then notifying the adapter lets the pager show the new
						// pages; refreshTargetViews updates the counter and controls.
						notifyTargetAdapter();
						refreshTargetViews();
					} else {
						Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.ERROR_LOG, Stats.EventAction.CONNECTION, "photo_preview_load_empty");
					}
					// Cleared in every case, even when inactive or empty, so a later
					// shouldAddPhotos can try again.
					isDownloading = false;
				}
			}
		}
		
		/**
		 * Static and holding only the Explore, flag and key, so it keeps no link to the fragment
		 * while it runs.
		 */
		private static class RatePhotoAsyncTask extends AsyncTask<Void, Void, Void> {
		    private Explore explore;
			private boolean set;
			private int photoKey;
			
			public RatePhotoAsyncTask(Explore explore, boolean set, int photoKey) {
				this.explore = explore;
				this.set = set;
				this.photoKey = photoKey;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				explore.setPhotoRate(set, photoKey);
				return null;
			}
		}
	}

	/**
	 * Removes the retained fragment with commitAllowingStateLoss, because this can run after state
	 * has been saved. It returns the opened photo's rated flag and counts for the calling screen
	 * to apply.
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		// Every availability flag is true, so the caller always receives the rated flag and both
		// counts, whether or not they changed.
		Bundle update = new Bundle();
		update.putBoolean("is_update_available", true);
		update.putInt("index_to_update", retained.imageIndex);
		update.putInt("in_gallery_index", retained.inGalleryIndex);
		update.putBoolean("is_likes_update_available", true);
		// The likes values are the rated flag and rates of the photo at openedPosition, and the
		// indices are the ones passed in, so the caller updates the item it opened even after
		// swiping.
		update.putBoolean("update_is_liked", retained.isRated(retained.openedPosition));
		update.putInt("update_likes_number", retained.getRatesNumber(retained.openedPosition));
		update.putBoolean("is_comments_update_available", true);
		update.putInt("update_comments_number", retained.getCommentsNumber(retained.openedPosition));
		return update;
	}
	
	/**
	 * Uses the keys onActivityCreated reads from arguments, so passing this bundle as arguments
	 * restores the album, position and loaded list; item_index and in_gallery_index are not
	 * included.
	 */
	public Bundle prepareCurrentStateBundle() {
		Bundle state = new Bundle();
		state.putInt("album_key", retained.albumKey);
		state.putInt("owner_key", retained.ownerKey);
		state.putInt("position", retained.currentPosition);
		state.putString("album_name", retained.albumName);
		state.putString("album_type", retained.albumType);
		state.putInt("album_size", retained.albumSize);
		// The whole list is serialized, including photos added by later page loads.
		state.putSerializable("photos", retained.photos);
		return state;
	}
}
