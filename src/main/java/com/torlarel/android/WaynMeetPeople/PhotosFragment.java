/*
 * Hosts photo browsing behind an action-bar dropdown with three entries, each showing a different
 * child fragment in the root view. Picking an entry logs a stats event and calls updateFragment,
 * which reuses or builds the child tagged with that entry's display name and swaps it in. The tag
 * of the visible child lives in a retained object so it survives re-creation. onStart can refill
 * that tag from a bundle handed back by the activity and reselect the matching entry.
 * fragmentWillBeRemovedFromManager removes the child and the retained fragment, and onStop puts
 * the action bar back into standard navigation.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.WaynMeetPeople.lib.WaynFragmentInterface;

public class PhotosFragment extends WaynFragment {
  
  /**
   * Holds the tag of the child fragment currently shown; it is registered with setSaveObject on
   * first creation and read back through saved() when the data fragment already exists.
   */
  public static  class  RetainedDataObject    extends RetainedObject
  {
    public String             currentFragmentTag;
  }

  private static final String retainedFragmentTag = "PhotosFragmentRetainedTag";
  
  private RetainedDataObject retained;
  /**
   * Bundle returned by the activity in onStart; it is passed once to a new album child as
   * "saved_data" and then cleared by updateFragment.
   */
  private Bundle             saved = null;

  /**
   * strings used in titles, labels etc
   */
  public enum PHOTOS_TYPE
  {
    POPULAR("Most popular",        "most_popular", 0),
    LATEST( "Latest",              "latest",       1),
    RATE(   "Rate photos",         "rate_photos",  2);
    
    private final String name;
    private final String statsName;
    private final int    position;

    private PHOTOS_TYPE(String name, String statsName, int position)  {
        this.name      = name;
        this.statsName = statsName;
        this.position  = position;
    }

    public String getName()         {return name;}
    public String getNameForStats() {return statsName;}
    public int    getPosition()     {return position;}
        
    @Override
    public String toString(){return name;}

    /**
     * Maps a display name to its dropdown position, falling back to LATEST for any unknown name;
     * for example "Rate photos" gives 2 and "Gallery" gives 1.
     */
    public static int positionFromName(String name){
      return  name.equals(POPULAR.name)? POPULAR.getPosition()
             :name.equals(LATEST.name) ?  LATEST.getPosition()
             :name.equals(RATE.name)   ?  RATE.getPosition()
             :LATEST.getPosition();
    }
  }
  
  /**
   * Order must match each entry's position value, because the navigation callback indexes this
   * array by dropdown position and onStart selects by getPosition().
   */
  PHOTOS_TYPE[] menu = new PHOTOS_TYPE[]     {PHOTOS_TYPE.POPULAR, PHOTOS_TYPE.LATEST, PHOTOS_TYPE.RATE};
  
  int    memberKey;

  @Override
  public String getFragmentTitle() {
    return "";
 }

  @Override
  public String getRetainedFragmentTag() {
    return retainedFragmentTag;
  }

  @Override
  public String   getDataSaveTag()        {return "PhotosFragment";}               //identifier in savedInstanceState Bundle

  @Override
  public Bundle  generateSaveState(){return null;}  //called by onSaveInstanceState to save state into  savedInstanceState Bundle

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,   Bundle savedInstanceState) {
    Context context     = getActivity();

    SharedPreferences prefs       = PreferenceManager.getDefaultSharedPreferences(context);
    WaynConnector     wayn        = new WaynConnector(prefs, "photos");
    
    // Read on every view creation and later sent to album children as "owner_key".
    memberKey = wayn.member_key();

    //create main layout
    View view = inflater.inflate(R.layout.photos_fragment, container, false);

    // Uses the action bar's themed context so the dropdown matches the bar; each row's label comes
    // from toString(), i.e. the display name.
    final ArrayAdapter<PHOTOS_TYPE> list = new ArrayAdapter<PHOTOS_TYPE>(getSherlockActivity()
        .getSupportActionBar().getThemedContext(),R.layout.sherlock_spinner_item,menu) ;
    
    
    final ActionBar.OnNavigationListener callback= new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The dropdown position indexes menu directly, so position 2 yields RATE.
        PHOTOS_TYPE selected = menu[itemPosition];
        Stats.trackEvent(PhotosFragment.this.getActivity(), Stats.EventCategory.PHOTOS, Stats.EventAction.SHOW, "show_photos_"+selected.getNameForStats());
        // Passes any bundle restored in onStart, so only the first child built after a restore
        // gets the earlier state.
        updateFragment(selected.getName(), saved);
        return true;
      }
    };  
 
    getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

    getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(list, callback);
    
    list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

    return view;
  }

  
  @Override
  public void onActivityCreated(Bundle savedInstanceState){
    super.onActivityCreated(savedInstanceState);
    if(isDataFragmentJustCreated()) { //retained fragment not yet created
      retained = new RetainedDataObject();
      setSaveObject(retained);        
    }
    
    else {       
       //retained fragment was already created - get parameters stored in it
      retained = (RetainedDataObject)saved();
    }

  }

  @Override
  public void onStart(){
    super.onStart();
    Stats.trackView(getActivity(), "Photos");
    // Only a freshly created retained object has no tag, so only then is the activity's bundle
    // fetched; if RetainDataException is thrown, the tag stays null and no entry is reselected.
    if(retained.currentFragmentTag == null) {
      try {
        saved = (Bundle)loadDataFromActivityAndRemove();
        if(saved != null) {
            // The child stored its display name under "name_to_save", which is the key
            // updateFragment gives it.
            retained.currentFragmentTag = saved.getString("name_to_save");
          }
      } catch (WCommon.FragmentSwitcher.RetainDataException e) {
      }
    }
    if(retained.currentFragmentTag != null)
      getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(PHOTOS_TYPE.positionFromName(retained.currentFragmentTag));
  }
  
  @Override
  public void onStop(){
    // Without this the list-navigation dropdown would stay on the action bar after this screen
    // stops.
    getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    super.onStop();
  }

  /**
   * If a fragment with the tag already exists, nothing is replaced and only the tag is recorded; a
   * name matching no entry builds nothing, commits nothing, yet is still recorded. For example
   * "Latest" builds a PhotoAlbumFragment with album_key 0 and album_type "latest".
   */
  private void updateFragment(String name, Bundle params) {
    FragmentManager  fm = getFragmentManager();
    Fragment fragment   = fm.findFragmentByTag(name);
    if(fragment == null) {
      if(name.equals(PHOTOS_TYPE.POPULAR.name)) {
        fragment = new PhotoAlbumFragment();
        ((WaynFragmentInterface)fragment).setNoTitle(true);
        Bundle pafArgs = new Bundle();
        if(params != null)
          pafArgs.putBundle("saved_data",params);
        pafArgs.putInt(   "album_key",  0);
        pafArgs.putInt(   "owner_key",  memberKey);
        pafArgs.putString("album_name", "Most popular");
        pafArgs.putString("album_type", "popular");
        pafArgs.putString("name_to_save", PHOTOS_TYPE.POPULAR.name);
        // Lets the child hand its state back to the activity under this fragment's tag, where
        // onStart later finds it.
        pafArgs.putString("tag_to_save",  getSaveToActivityTag());
        fragment.setArguments(pafArgs);
      }
      if(name.equals(PHOTOS_TYPE.LATEST.name)) {
        fragment = new PhotoAlbumFragment();
        ((WaynFragmentInterface)fragment).setNoTitle(true);
        Bundle pafArgs = new Bundle();
        if(params != null)
          pafArgs.putBundle("saved_data",params);
        pafArgs.putInt(   "album_key",  0);
        pafArgs.putInt(   "owner_key",  memberKey);
        pafArgs.putString("album_name", "Latest");
        pafArgs.putString("album_type", "latest");
        pafArgs.putString("name_to_save", PHOTOS_TYPE.LATEST.name);
        pafArgs.putString("tag_to_save",  getSaveToActivityTag());
        fragment.setArguments(pafArgs);
      }

      if(name.equals(PHOTOS_TYPE.RATE.name)) {
        fragment = new PhotoRatesFragment();
        ((WaynFragmentInterface)fragment).setNoTitle(true);
        Bundle pafArgs = new Bundle();
        pafArgs.putString("name_to_save", PHOTOS_TYPE.RATE.name);
        pafArgs.putString("tag_to_save",  getSaveToActivityTag());
        fragment.setArguments(pafArgs);
      }     
      
      if(fragment != null) {     
        // The outgoing child is told first so it can run its own teardown before the replace.
        if(retained.currentFragmentTag != null) {
          //let the current fragment know it is about to be replaced
          Fragment old_fragment   = fm.findFragmentByTag(retained.currentFragmentTag);
          if(old_fragment != null && old_fragment instanceof WaynFragmentInterface)
              ((WaynFragmentInterface)old_fragment).fragmentWillBeRemovedFromManager();
        }
        //now add the new fragment, replacing whatever is in the container
        fm.beginTransaction().replace(R.id.rootView,fragment,name).commitAllowingStateLoss();
      }
    }
    // Recorded even when an existing fragment was reused, so onStart and removal target the
    // visible child.
    retained.currentFragmentTag = name;
    // Cleared so later switches don't pass the restored bundle to other children.
    saved  = null;
  }

  /**
   * Called by this fragment's parent activity the moment before this fragment is detached
   * from the activity, e.g. before activity destruction or before activity replaces a 
   * fragment by a different fragment.
   * Removes the currently shown child fragment and the retained fragment.
   * returns null
   */
  @Override 
  public Bundle fragmentWillBeRemovedFromManager() {
    // Work happens only while the retained fragment exists; the shown child is notified and
    // removed first, then the retained fragment, each in its own transaction committed with state
    // loss allowed.
    if(getRetainedFragment() != null) {    
      FragmentManager fm = getFragmentManager();
      if(retained.currentFragmentTag != null) {
        Fragment currentFragment   = fm.findFragmentByTag(retained.currentFragmentTag);
        if(currentFragment != null) {
          if(currentFragment instanceof WaynFragmentInterface)
            ((WaynFragmentInterface)currentFragment).fragmentWillBeRemovedFromManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.remove(currentFragment);
          ft.commitAllowingStateLoss();
        }
      }
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(getRetainedFragment());
      ft.commitAllowingStateLoss();
    }
    return null;
  }


}//END OF class PhotosFragment extends WaynFragment
