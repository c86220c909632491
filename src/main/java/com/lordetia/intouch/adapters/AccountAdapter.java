/*
 * Lists companies. Recycled rows are reused through the AccountCell kept in each view's tag, and
 * each row's background depends on its position.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.AccountCell;
import com.lordetia.intouch.objects.CompanyObj;

import java.util.List;

public class AccountAdapter extends NMArrayAdapter<CompanyObj> {

	public AccountAdapter(Context context, List<CompanyObj> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CompanyObj company = getItem(position);
		View view = convertView;

		AccountCell cell;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_account, parent, false);
			cell = new AccountCell(getContext(), view);
			view.setTag(cell);
		} else {
			cell = (AccountCell) view.getTag();
		}

		cell.setData(company);

		// The first row gets the top shape, the last row the bottom shape and the rest the middle
		// shape. A one-item list takes the top shape because position 0 is checked first.
		if (position == 0) {
			view.setBackgroundResource(R.drawable.shape_list_company_bg_top);
		} else if (position == getCount() - 1) {
			view.setBackgroundResource(R.drawable.shape_list_company_bg_bottom);
		} else {
			view.setBackgroundResource(R.drawable.shape_list_company_bg);
		}

		return view;
	}
}
