/*
 * Dialog that lets the user switch five content categories on or off for the explore wall, shown
 * as an expandable list whose groups have no children. onCreate reads each category's state from
 * the default SharedPreferences into the groups array. Taps toggle entries in memory and redraw
 * only the tapped row. Save writes all states back and notifies the listener only when at least
 * one category is enabled. Cancelling leaves the stored preferences untouched and calls
 * dialogCanceled. The instance is retained, so unsaved toggles survive a configuration change.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class ExploreWallFilterDialog extends DialogFragment
{
	//----interfaces---------------------------------------------------
	public interface ExploreWallFilterDialogListener
	{
		void filterUpdated();
		void dialogCanceled();
	}
	
	//----private classes---------------------------------------------------
	private static class ListGroupItem
	{
		public String name;
		public int imageResourceId;
		public String filterKey;	//key to find filter value in preference
		
		/**
		 * Saved unchanged as the preference value under filterKey and compared against the
		 * WCommon.EXPLORE_FILTER_* constants.
		 */
		public int checkStatus; // 0 - unchecked, 1 - checked, 2 - neither icon shown
		
		public ListGroupItem(int imageResourceId, String name, int checkStatus, String filterKey)
		{
			this.imageResourceId = imageResourceId;
			this.name = name;
			this.filterKey = filterKey;
			
			setSelection(checkStatus);
		}
		
		public void setSelection(int checkStatus)
		{
			this.checkStatus = checkStatus;
		}
	}
	
	/**
	 * Supplies only group rows. Every group reports zero children, so the child methods only
	 * return placeholder values.
	 */
	public class ListAdapter extends BaseExpandableListAdapter
	{
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			return null;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			// Indexes the array directly, so groups must already be loaded in onCreate before
			// onCreateView attaches this adapter.
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount()
		{
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			// The position works as an id because the array is built once with a fixed length and
			// order, which also backs hasStableIds.
			return groupPosition;
		}
		
		@Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                        ViewGroup parent)
		{
			GroupItemViewHolder holder;
			
	        // A fresh row is inflated once and keeps its holder in the tag; recycled rows reuse
	        // that holder and skip the lookups.
	        if (convertView == null)
	        {
	                LayoutInflater vi = (LayoutInflater)getActivity().
	                		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = vi.inflate(R.layout.explore_wall_filter_parent_item, null);
	                
	                holder = new GroupItemViewHolder();
	                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
	                holder.name = (TextView)convertView.findViewById(R.id.name);
	                
	                WCommon.setMediumFont(holder.name);
	                convertView.setTag(holder);
	        }
	        else
	        	holder = (GroupItemViewHolder)convertView.getTag();
	        
	        ListGroupItem item = (ListGroupItem)getGroup(groupPosition);
			holder.icon.setImageResource(item.imageResourceId);
			holder.name.setText(item.name);
			
			// Called on every bind because a recycled row may still show the previous item's
			// checkmark.
			refreshItemView(item, convertView);
	        
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}
	}
	
	public static class GroupItemViewHolder
	{
		public ImageView icon;
		public TextView name;
	}
	//----private fields---------------------------------------------------
	private ListGroupItem[] groups = null;
	
	private ExploreWallFilterDialogListener listener;
	
    //----own methods---------------------------------------------------
    public void setListener(ExploreWallFilterDialogListener listener)
    {
    	this.listener = listener;
    }
    
    //----event handlers---------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining keeps groups, with any unsaved toggles, across configuration changes. onCreate
		// is not run again then, so preferences are not reloaded over them.
		setRetainInstance(true);

		groups = loadFilterPreferences();
	}

	@Override
	public void onDestroyView()
	{
		//keep the retained dialog from being dismissed along with its view
		if(getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		
	    super.onDestroyView();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling never calls saveFilterPreferences, so taps made in this session are not
		// stored.
		if(listener != null)
			listener.dialogCanceled();
		
		super.onCancel(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.explore_wall_filter, null);
		
		ExpandableListView list = (ExpandableListView)rootView.
				findViewById(R.id.explore_wall_filter_list);
		
		// Groups have no children, so the expand arrow is hidden.
		list.setGroupIndicator(null);
		list.setAdapter(new ListAdapter());
		list.setOnGroupClickListener(
			new ExpandableListView.OnGroupClickListener()
			{
				@Override
				public boolean onGroupClick(	
					ExpandableListView parent, View v,
					int groupPosition, long id)
				{
					ListGroupItem item = groups[groupPosition];
					
					// Any state other than enabled, including the partial one, becomes enabled,
					// and enabled becomes disabled. A tap therefore never produces the partial
					// state; only a stored value can.
					if(item.checkStatus != WCommon.EXPLORE_FILTER_ENABLED)
						item.setSelection(WCommon.EXPLORE_FILTER_ENABLED);
					else
						item.setSelection(WCommon.EXPLORE_FILTER_DISABLED);
					
					// Only the tapped row is redrawn, with no data-set change notification,
					// because the adapter reads the same item objects.
					refreshItemView(item, v);
					
					// This is only a warning: the toggle is kept, and the Save button is what
					// blocks an all-off filter.
					if(isNoItemSelected())
						Toast.makeText(getActivity(), 
								"You must have at least one option selected to create filter.",
								Toast.LENGTH_SHORT).show();
					
					// Returning true consumes the click, so the list does not try to expand the
					// group.
					return true;
				}
			}
		);
		
		Button filter = (Button)rootView.findViewById(R.id.explore_wall_filter_save_button);
		filter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(isNoItemSelected()){
					WCommon.showMessageBox(getActivity(), false, "", 
							"Please select at least one option in filter!", 
							null, null);
				}
				else{
					// Preferences are committed before filterUpdated, so the listener reads the
					// new values; the dialog is dismissed last.
					saveFilterPreferences();
					if(listener != null)
						listener.filterUpdated();
					dismiss();
				}
			}
		});
		
		return rootView;
	}
	
	//----private methods---------------------------------------------------
	private void refreshItemView(ListGroupItem item, View view)
	{
		ImageView checked = (ImageView)view.findViewById(R.id.explore_filter_checked);
		ImageView unchecked = (ImageView)view.findViewById(R.id.explore_filter_unchecked);
		
		// A value outside these three cases leaves both icons as the row last showed them.
		switch (item.checkStatus)
		{
		case WCommon.EXPLORE_FILTER_DISABLED:
			checked.setVisibility(View.GONE);
			unchecked.setVisibility(View.VISIBLE);
			break;

		case WCommon.EXPLORE_FILTER_ENABLED:
			checked.setVisibility(View.VISIBLE);
			unchecked.setVisibility(View.GONE);
			break;

		case WCommon.EXPLORE_FILTER_PART:
			checked.setVisibility(View.GONE);
			unchecked.setVisibility(View.GONE);
			break;
		}
	}
	
	//----preferences methods---------------------------------------------------
	private ListGroupItem[] loadFilterPreferences() 
	{	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Array order sets the row order and the positions used as ids. A missing key defaults to
		// enabled, so on first use all five rows appear checked.
		ListGroupItem[] retVal = {			
			new ListGroupItem(R.drawable.filter_people, "People", 
					prefs.getInt(WCommon.EXPLORE_FILTER_KEY_PEOPLE, WCommon.EXPLORE_FILTER_ENABLED),
					WCommon.EXPLORE_FILTER_KEY_PEOPLE),
					
			new ListGroupItem(R.drawable.filter_places, "Places", 
					prefs.getInt(WCommon.EXPLORE_FILTER_KEY_PLACES, WCommon.EXPLORE_FILTER_ENABLED),
					WCommon.EXPLORE_FILTER_KEY_PLACES),
					
			new ListGroupItem(R.drawable.filter_photos, "Photos", 
					prefs.getInt(WCommon.EXPLORE_FILTER_KEY_PHOTOS, WCommon.EXPLORE_FILTER_ENABLED),
					WCommon.EXPLORE_FILTER_KEY_PHOTOS),
					
			new ListGroupItem(R.drawable.filter_tips, "Tips", 
					prefs.getInt(WCommon.EXPLORE_FILTER_KEY_TIPS, WCommon.EXPLORE_FILTER_ENABLED),
					WCommon.EXPLORE_FILTER_KEY_TIPS),
					
			new ListGroupItem(R.drawable.filter_questions, "Questions", 
					prefs.getInt(WCommon.EXPLORE_FILTER_KEY_QUESTIONS, WCommon.EXPLORE_FILTER_ENABLED),
					WCommon.EXPLORE_FILTER_KEY_QUESTIONS)
		};
		
		return retVal;
	}
	
	private void saveFilterPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		
		for(ListGroupItem g : groups){
			editor.putInt(g.filterKey, g.checkStatus);
		}
		// commit writes synchronously, so the values are stored before the Save handler goes on to
		// notify the listener.
		editor.commit();
	}
	
	/**
	 * Only EXPLORE_FILTER_ENABLED counts as selected; a row in the partial state does not. For
	 * example, four disabled rows plus one partial row returns true.
	 */
	private boolean isNoItemSelected()
	{
		for(ListGroupItem g : groups){
			if(g.checkStatus == WCommon.EXPLORE_FILTER_ENABLED)
				return false;
		}
		
		return true;
	}
}
