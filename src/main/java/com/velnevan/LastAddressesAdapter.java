/*
 * Adapts a list of Addresses for a list view, showing each one's address text in a row inflated
 * from lastaddrrow.
 */
package com.velnevan;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class LastAddressesAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private List<Addresses> addressesItems;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * Keeps a reference to the given list, so getCount and getView read it as it is at call time.
	 */
	public LastAddressesAdapter(Activity activity, List<Addresses> eventItems) {
		this.activity = activity;
		this.addressesItems = eventItems;
	}

	@Override
	public int getCount() {
		return addressesItems.size();
	}

	@Override
	public Object getItem(int location) {
		return addressesItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inflater is fetched from the activity on first use and kept for later rows.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled convertView is reused as is and only its text is reset, so a recycled row
		// shows the new address.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.lastaddrrow, null);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

	    TextView myButton = ((TextView)convertView.findViewById(R.id.button));

        myButton.setText(addressesItems.get(position).getAddress());

		return convertView;
	}

}
