/*
 * A RelativeLayout that hosts a gallery of image panels above a row of page dots. setMainRef must
 * run before the gallery builds its views, because the adapter reads display metrics through
 * refMain. setMainRef also sizes the gallery and stores newWidth, dpiScale and dotOffset, which
 * getView and the dot-moving methods reuse. UpdateImages attaches an ImageAdapter over the
 * drawables and rebuilds one tagged dot per image. It also sends clicks to Main.openPanel and
 * highlights the matching dot on selection. intPosition is shared between the selection listener
 * and nextPanel.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvetix.template.Main;
import com.talvetix.template.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScrollingPanels extends RelativeLayout {

	/**
	 * Starts as the screen density in setMainRef, then is adjusted by screen height; only the dot
	 * margins use the adjusted value.
	 */
	float dpiScale = 1;
	int newWidth = 0;
	/**
	 * Unscaled bottom margin for the dots, recomputed in setMainRef and clamped at 0.
	 */
	float dotOffset = 112;
	/**
	 * Subtracted, times density, from the screen height to get the gallery height; adSpace is 0,
	 * so it removes nothing.
	 */
	int bottomPart = 140;
	int adSpace = 0;
	AnimGallery panelGallery;
	int intPosition;

	/** Reference to the view's Context and it's Activity. */
	WeakReference<Main> refMain;

	/**
	 * Constructor for XML inflation.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ScrollingPanels(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this view, so the gallery, dot row and background are found by
		// id below.
		li.inflate(R.layout.scrollingpanels, this);
		panelGallery = (AnimGallery) findViewById(R.id.sp_gallery);
		// The background shows the drawable named main_1, found by name, until UpdateImages clears
		// it.
		intPosition = 0;
		((ImageView) findViewById(R.id.sp_gallery_bck))
				.setImageResource(getResources().getIdentifier("main_1", "drawable", context.getPackageName()));
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Example: density 2 on a 1080x1920 screen gives height 1920-280 = 1640 and width min(1060,
	 * 1640, 600) = 600. A width of 200 or less sets newWidth to 0 and leaves all sizes unchanged.
	 */
	public void setMainRef(WeakReference<Main> wr) {

		refMain = wr;

		DisplayMetrics dm = new DisplayMetrics();
		// The weak reference must still hold the activity, or this throws a NullPointerException.
		refMain.get().getWindowManager().getDefaultDisplay().getMetrics(dm);
		dpiScale = dm.density;

		// Uses the raw density, before the adjustment below.
		int newHeight = (int) ((dm.heightPixels) - (bottomPart * dpiScale) - (adSpace * dpiScale));

		// Density 2 at height 1920 becomes 2 + 1*0.4 = 2.4. Density 1.5 at height 800 or less
		// becomes 1.5 - 0.5*0.15 = 1.425. Density 1 stays 1 in every branch.
		if (dm.heightPixels > 854) {
			dpiScale += (dpiScale - 1) * .4f;
		} else if (dm.heightPixels > 800) {
			dpiScale += (dpiScale - 1) * .2f;
		} else {
			dpiScale += (dpiScale - 1) * -.15f;
		}

		newWidth = dm.widthPixels - 20;

		if (newWidth >= newHeight)
			newWidth = newHeight;
		if (newWidth > 600)
			newWidth = 600;

		if (newWidth > 200) {

			RelativeLayout.LayoutParams parD = (LayoutParams) panelGallery.getLayoutParams();
			parD.width = newWidth;
			parD.height = newHeight;
			panelGallery.setLayoutParams(parD);

			// The cast needs this view's parent to supply RelativeLayout params; only the width
			// changes.
			parD = (LayoutParams) this.getLayoutParams();
			parD.width = newWidth;
			this.setLayoutParams(parD);
			this.invalidate();

			// Continuing the example with adjusted scale 2.4: (1920 - 336 - 600) / 2 = 492, so
			// dotOffset = 268.8 - 492 + 25, which is negative and is clamped to 0.
			int extraWidth = (int) ((dm.heightPixels - (140 * dpiScale) - newWidth) / 2);
			dotOffset = (112 * dpiScale) - extraWidth + 25;
			if (dotOffset < 0)
				dotOffset = 0;
		} else {
			// A zero width tells getView to keep the image sizes from the layout.
			newWidth = 0;
		}
	}

	/**
	 * Raises the dot row and shows the spacer; moveDownDots undoes both.
	 */
	public void moveUpDots() {

		// Gives the bottom margin the dotOffset scaled again by the adjusted dpiScale.
		RelativeLayout.LayoutParams parD = (LayoutParams) findViewById(R.id.sp_pages).getLayoutParams();
		parD.bottomMargin = (int) (dotOffset * dpiScale);
		findViewById(R.id.sp_pages).setLayoutParams(parD);
		findViewById(R.id.sp_spacer).setVisibility(View.VISIBLE);
		this.invalidate();

	}

	public void moveDownDots() {

		RelativeLayout.LayoutParams parD = (LayoutParams) findViewById(R.id.sp_pages).getLayoutParams();
		// Four units at the adjusted scale, for example 4*2.4 truncates to 9 pixels.
		parD.bottomMargin = (int) (4 * dpiScale);
		findViewById(R.id.sp_pages).setLayoutParams(parD);
		findViewById(R.id.sp_spacer).setVisibility(View.GONE);
		this.invalidate();
	}

	public int getPanelCount() {
		return panelGallery.getCount();
	}

	/**
	 * The adapter keeps the caller's list itself, and the dot row is rebuilt to match its size
	 * with the first dot highlighted.
	 */
	public void UpdateImages(final ArrayList<Drawable> imagePanels) {

		((ImageView) findViewById(R.id.sp_gallery_bck)).setImageResource(0);

		ImageAdapter imageAdapter = new ImageAdapter(getContext(), R.layout.gallery_view, imagePanels);

		panelGallery.setAdapter(imageAdapter);
		panelGallery.setCallbackDuringFling(false);
		panelGallery.setHorizontalFadingEdgeEnabled(false);
		panelGallery.setUnselectedAlpha(1);
		panelGallery.setSpacing(0);

		panelGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Opens the clicked panel through the activity, so refMain must still be set.
				refMain.get().openPanel(position);
			}
		});

		panelGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
				// Keeps nextPanel advancing from the panel actually shown, including after swipes.
				intPosition = position;
				LinearLayout ll = (LinearLayout) findViewById(R.id.sp_pages_ll);

				// Boxing i to Integer matches the Integer tags given to the dots when they were
				// built.
				for (int i = 0; i < ll.getChildCount(); i++) {
					if (i != position)
						((ImageView) ll.findViewWithTag(i)).setImageResource(R.drawable.img_dot);
					else {
						((ImageView) ll.findViewWithTag(i)).setImageResource(R.drawable.img_dot_sel);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		imageAdapter.notifyDataSetChanged();
		panelGallery.postInvalidate();

		LinearLayout ll = (LinearLayout) findViewById(R.id.sp_pages_ll);
		// Old dots are removed first, so the dot count equals the new image count.
		ll.removeAllViews();

		for (int i = 0; i < imageAdapter.mResDrawables.size(); i++) {
			ImageView imv = new ImageView(getContext());
			imv.setPadding(5, 2, 5, 0);

			if (i != 0)
				imv.setImageResource(R.drawable.img_dot);
			else
				imv.setImageResource(R.drawable.img_dot_sel);

			// This tag is how the selection listener finds each dot.
			imv.setTag(i);
			ll.addView(imv);
		}

	}

	public void firstPanel() {
		if (panelGallery != null)
			panelGallery.setSelection(0);
	}

	/**
	 * Advances the stored position and selects it. Past the end it wraps to 0. The selection
	 * listener overwrites intPosition with the shown position. Without an adapter, the exception
	 * is caught and logged.
	 */
	public void nextPanel() {
		intPosition += 1;
		int i = intPosition;

		try {
			// With 3 panels and intPosition 2, i becomes 3 and is reset to 0, and the listener
			// then sets intPosition back to 0.
			if (i >= panelGallery.getAdapter().getCount()) {
				i = 0;
			}
			panelGallery.setSelection(i);
		} catch (Exception e) {
			Log.e("Scrolling Panel", "No image to switch to");
		}
	}

	/**
	 * As an inner class it reads newWidth, bottomPart, adSpace and refMain from the enclosing
	 * view.
	 */
	public class ImageAdapter extends ArrayAdapter<Drawable> {

		final LayoutInflater mInflater;
		final int mResourceId;
		final ArrayList<Drawable> mResDrawables;

		public ImageAdapter(Context context, int textViewResourceId, ArrayList<Drawable> imgs) {
			super(context, textViewResourceId, imgs);
			mInflater = LayoutInflater.from(context);
			mResourceId = textViewResourceId;
			mResDrawables = imgs;
		}

		@Override
		public int getCount() {
			// A null list counts as empty and yields null items.
			if (mResDrawables == null)
				return 0;
			else
				return mResDrawables.size();
		}

		@Override
		public Drawable getItem(int position) {
			if (mResDrawables == null)
				return null;
			else
				return mResDrawables.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.gallery_view, null);
			// Tags the row with its current position, since recycled views are reused for other
			// positions.
			convertView.setTag(position);

			DisplayMetrics dm = new DisplayMetrics();
			refMain.get().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The unadjusted density, kept apart from the outer dpiScale that the dots use.
			float dpiScale = dm.density;

			// Same height formula as setMainRef, so the images match the gallery height.
			int newHeight = (int)
					((dm.heightPixels) - (bottomPart * dpiScale) - (adSpace * dpiScale));
			
			try {
				((ImageView) convertView.findViewById(R.id.galimg))
						.setImageDrawable(mResDrawables.get(position));

				if (newWidth > 0) {

					// The cast needs galimg's parent in gallery_view to be a RelativeLayout; any
					// failure here is caught and logged, and the view is still returned.
					RelativeLayout.LayoutParams parD = (LayoutParams)
							convertView.findViewById(R.id.galimg).getLayoutParams();
					parD.width = newWidth;
					parD.height = newHeight;
					convertView.findViewById(R.id.galimg).setLayoutParams(parD);
				}

			} catch (Exception e) {
				if (e != null) {
					Log.e("SCROLLING PANELS", (e.getMessage() + ""));
				}
			}

			return convertView;
		}

	}

}
