/*
 * Row view of the explore wall that binds a DestinationItem to the views of a WallWidgetHolder.
 * setHolder must come first: it stores the holder and wires all click and gallery listeners once,
 * and these act on whatever item the latest initializeWith installed. initializeWith fills the
 * pictures through the AQuery it is given, flows the top text around its icon, fills the gallery
 * and finally the action buttons. setLoadingState swaps all of this for the loader. A button click
 * replaces the item with the one buttonClicked returns, rebuilds the buttons and asks the item
 * listener to refresh the row.
 */
package com.torlarel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.lib.DestinationItem;

import java.util.ArrayList;

/**
 * One row of the explore wall. It shows a DestinationItem in the views of its holder and passes
 * clicks on to the item.
 */
public class WallWidget extends RelativeLayout {

	/**
	 * Clicks on the parts of a row, handled by the item shown.
	 */
	public interface WallWidgetListener {
		void mainAreaClicked();
		void nameClicked();
		void profilePictureClicked();
	}

	/**
	 * Views are looked up once per row and kept for each item shown in it. Every field must be set
	 * before setHolder and initializeWith use them.
	 */
	public static class WallWidgetHolder {
		public TopCropImageView mainImage;
		public RelativeLayout topTextContainer;
		public TextView topTextText;
		public ImageView topTextIcon;
		public ImageView profilePicture;
		public RelativeLayout profilePictureContainer;
		public TextView name;
		public TextView description;
		public TextView date;
		public WallWidgetActionButton buttonLeft;
		public WallWidgetActionButton buttonMiddle;
		public WallWidgetActionButton buttonRight;
		public RelativeLayout loader;
		public Gallery gallery;
	}

	public static class FlowTextHelper {
		/**
		 * Sets the text with its first lines indented by the icon's width plus margin, as many
		 * lines as the icon is tall, so that it flows around an icon in the top left corner of
		 * the text.
		 */
		public static void tryFlowText(String text, ImageView icon, TextView textView, Display display, int margin) {
			// Measures the icon with its width capped at the display width and its height free, so
			// its measured size is known however it is laid out.
			icon.measure(MeasureSpec.makeMeasureSpec(display.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			int lineHeight = textView.getLineHeight();
			// Rounds up so that every line beside the icon is indented: a 50 px icon with 24 px
			// lines gives (50 + 23) / 24 = 3 lines. A line height of 0 gives no indented lines, so
			// nothing is divided by zero.
			int lines = lineHeight > 0 ? (icon.getMeasuredHeight() + lineHeight - 1) / lineHeight : 0;
			SpannableString s = new SpannableString(text);
			// One span covers the whole text. Its margin is the icon's measured width plus the
			// caller's margin, which is 10 in initializeWith.
			s.setSpan(new IconMarginSpan(lines, icon.getMeasuredWidth() + margin), 0, s.length(), 0);
			textView.setText(s);
		}
	}

	/**
	 * Indents only the first lines and draws nothing itself, leaving the space for the icon view.
	 */
	private static class IconMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
		private int lines;
		private int margin;

		IconMarginSpan(int lines, int margin) {
			this.lines = lines;
			this.margin = margin;
		}

		public int getLeadingMarginLineCount() {
			return lines;
		}

		// first is true for the lines counted by getLeadingMarginLineCount.
		public int getLeadingMargin(boolean first) {
			return first ? margin : 0;
		}

		/**
		 * Draws nothing, so the margin stays blank where the icon view sits.
		 */
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
				CharSequence text, int start, int end, boolean first, Layout layout) {
		}
	}

	private WallWidgetHolder holder;
	private DestinationItem.DestinationItemListener destinationItemListener;
	/**
	 * Replaced on each button click by the item that buttonClicked returns.
	 */
	private DestinationItem item;
	/**
	 * Loads every image of the row, the gallery thumbnails included.
	 */
	private AQuery aq;

	public WallWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The click listeners are set once here and act on the item shown at the time of the click.
	 */
	public void setHolder(WallWidgetHolder holder) {
		this.holder = holder;
		// Each handler calls item directly, so initializeWith must have set an item before any
		// click arrives.
		holder.mainImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				item.mainAreaClicked();
			}
		});
		holder.name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				item.nameClicked();
			}
		});
		holder.profilePicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				item.profilePictureClicked();
			}
		});
		// One handler serves all three buttons. showButtons tags each visible button with its
		// DestinationItem.Button, and that tag tells which one was pressed.
		OnClickListener buttonListener = new OnClickListener() {
			public void onClick(View v) {
				// The item returned holds the new state and counts.
				item = item.buttonClicked((DestinationItem.Button) v.getTag());
				showButtons();
				// Without a listener only the refresh is skipped, and the buttons already show the
				// new state.
				if (destinationItemListener != null) destinationItemListener.refreshView(WallWidget.this);
			}
		};
		holder.buttonLeft.setOnClickListener(buttonListener);
		holder.buttonMiddle.setOnClickListener(buttonListener);
		holder.buttonRight.setOnClickListener(buttonListener);
		holder.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The main picture and the buttons follow the selected photo. The trailing "more"
				// slot has no photo and keeps the previous one.
				item.setCurrentAlbumPhotoPosition(position);
				DestinationItem.AlbumPhoto photo = item.getGalleryPhotos().get(position);
				// Uses the same AQuery flags and fallback picture as the main image in
				// initializeWith.
				if (photo != null) aq.id(holder.mainImage).image(photo.photoUrl, true, true, 0, R.drawable.pic_nophoto);
				showButtons();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		holder.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Records the clicked position before showGalleryAlbum, so the item holds it when
				// the album opens.
				item.setCurrentAlbumPhotoPosition(position);
				item.showGalleryAlbum();
			}
		});
	}

	/**
	 * Must be set before initializeWith, which hands it to the item. A later call reaches only the
	 * refresh after button clicks.
	 */
	public void setDestinationItemListener(DestinationItem.DestinationItemListener listener) {
		destinationItemListener = listener;
	}

	public void initializeWith(FragmentActivity activity, DestinationItem item, AQuery aq) {
		this.item = item;
		this.aq = aq;
		item.setListener(destinationItemListener);
		// Undoes setLoadingState. The branches below hide again the parts this item lacks, such as
		// the top text and the gallery.
		setContentVisibility(VISIBLE);
		holder.loader.setVisibility(GONE);

		holder.mainImage.setCropTop(item.isMainAreaPictureCroppedOnTop());
		aq.id(holder.mainImage).image(item.getMainAreaImageUrl(), true, true, 0, R.drawable.pic_nophoto);

		String topText = item.getMainAreaText();
		// Null or empty text hides the whole top text block, icon included.
		if (topText != null && topText.length() > 0) {
			FlowTextHelper.tryFlowText(topText, holder.topTextIcon, holder.topTextText,
					activity.getWindowManager().getDefaultDisplay(), 10);
			holder.topTextContainer.setVisibility(VISIBLE);
		} else {
			holder.topTextContainer.setVisibility(GONE);
		}

		aq.id(holder.profilePicture).image(item.getIconUrl(), true, true, 0, R.drawable.pic_nophoto);
		holder.name.setText(item.getName());
		holder.description.setText(item.getDescription());
		holder.date.setText(item.getDate());

		if (item.isGalleryAvailable()) {
			// The first photo is selected at once, so the buttons show before the gallery
			// reports its selection.
			item.setCurrentAlbumPhotoPosition(0);
			// The gallery is visible again through setContentVisibility above, even if an earlier
			// item hid it.
			holder.gallery.setAdapter(new GalleryAdapter(item.getGalleryPhotos()));
			holder.gallery.setSelection(0);
		} else {
			// Clearing the adapter means a row reused for another item keeps none of the previous
			// item's thumbnails.
			holder.gallery.setAdapter(null);
			holder.gallery.setVisibility(GONE);
		}
		showButtons();
	}

	/**
	 * Shows only the loader while the next page of the list loads. initializeWith restores the row.
	 */
	public void setLoadingState() {
		setContentVisibility(GONE);
		holder.loader.setVisibility(VISIBLE);
	}

	/**
	 * Covers every part except the loader. topTextContainer and the gallery are then decided again
	 * per item by initializeWith.
	 */
	private void setContentVisibility(int visibility) {
		holder.mainImage.setVisibility(visibility);
		holder.topTextContainer.setVisibility(visibility);
		holder.profilePictureContainer.setVisibility(visibility);
		holder.name.setVisibility(visibility);
		holder.description.setVisibility(visibility);
		holder.date.setVisibility(visibility);
		holder.buttonLeft.setVisibility(visibility);
		holder.buttonMiddle.setVisibility(visibility);
		holder.buttonRight.setVisibility(visibility);
		holder.gallery.setVisibility(visibility);
	}

	/**
	 * Each button of the item goes to the action button whose id it names. The others are hidden.
	 */
	private void showButtons() {
		// All three are hidden first, so a button the item lacks doesn't linger from the previous
		// item.
		holder.buttonLeft.setVisibility(GONE);
		holder.buttonMiddle.setVisibility(GONE);
		holder.buttonRight.setVisibility(GONE);
		DestinationItem.Button[] buttons = item.getButtons();
		// A null array leaves the row with no action buttons.
		if (buttons == null) return;
		for (DestinationItem.Button button : buttons) {
			// The id must name one of this row's WallWidgetActionButton views. If two Buttons name
			// the same id, the last one's settings win.
			WallWidgetActionButton view = (WallWidgetActionButton) findViewById(button.getButtonResourceId());
			view.setIconDrawable(getResources().getDrawable(button.getImageResourceId()));
			view.setIconEnabledDrawable(getResources().getDrawable(button.getEnabledImageResourceId()));
			view.setButtonEnabled(item.isButtonLightUp(button));
			view.setText(item.getTextForButton(button));
			// This tag is what the shared click handler passes to buttonClicked.
			view.setTag(button);
			view.setVisibility(VISIBLE);
		}
	}

	/**
	 * Thumbnails of the item's gallery, at most GALLERY_THUMBNAILS_NUMBER. A null entry is the
	 * "more" slot that opens the whole album.
	 */
	private class GalleryAdapter extends BaseAdapter {
		private ArrayList<DestinationItem.AlbumPhoto> photos;

		GalleryAdapter(ArrayList<DestinationItem.AlbumPhoto> photos) {
			this.photos = photos;
		}

		public int getCount() {
			// Caps the strip: for example, 12 photos with a cap of 5 show 5 thumbnails, and 3
			// photos show 3.
			return Math.min(photos.size(), DestinationItem.GALLERY_THUMBNAILS_NUMBER);
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a thumbnail the gallery hands back. Only new ones are sized and styled.
			ImageView thumb = (ImageView) convertView;
			if (thumb == null) {
				// 80x60 dp with a 4 dp frame
				float scale = getResources().getDisplayMetrics().density;
				thumb = new ImageView(getContext());
				// Rounded to whole pixels: at density 1.5 this is 120 x 90 px with a 6 px frame.
				thumb.setLayoutParams(new Gallery.LayoutParams((int) (80 * scale + 0.5f), (int) (60 * scale + 0.5f)));
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int border = (int) (4 * scale + 0.5f);
				thumb.setPadding(border, border, border, border);
				thumb.setBackgroundResource(R.drawable.gallery_selector);
			}
			DestinationItem.AlbumPhoto photo = photos.get(position);
			if (photo != null) {
				aq.id(thumb).image(photo.thumbUrl, true, true, 0, R.drawable.pic_nophoto);
			} else {
				aq.id(thumb).image(R.drawable.img_album);
			}
			return thumb;
		}
	}
}
