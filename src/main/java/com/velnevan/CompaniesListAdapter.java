/*
 * Adapts a list of Companies into rows showing a network-loaded thumbnail and a title, fetching
 * images through the shared Volley ImageLoader held by AppController. Rows are reused when the
 * list passes back a converted view, but the child views are looked up again on every call.
 */
package com.velnevan;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class CompaniesListAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<Companies> companiesItems;
	
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	
	public CompaniesListAdapter(Activity activity, List<Companies> companiesItems) {
		this.activity = activity;
		this.companiesItems = companiesItems;
	}
	
	@Override
	public int getCount() {
		return companiesItems.size();
	}
	
	@Override
	public Object getItem(int location) {
		return companiesItems.get(location);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The inflater is fetched from the activity on the first getView call, and rows are
		// inflated without a parent.
		if (inflater == null)
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
		convertView = inflater.inflate(R.layout.company_row, null);
		
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();
		
		NetworkImageView thumbNail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
		
		TextView title = (TextView) convertView.findViewById(R.id.listTextView);

		Companies m = companiesItems.get(position);

			// Passing the loader on every bind lets a recycled view switch to the current row's
			// thumbnail URL.
			thumbNail.setImageUrl(m.getThumbnailUrl(), imageLoader);
		// title
		title.setText(m.getTitle());
		
		title.setGravity(Gravity.CENTER_VERTICAL);
		return convertView;
	}
}
