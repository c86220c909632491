/*
 * Binds one company row: its title with an unread count appended, and its small light logo loaded
 * into the image view through ImageLoader.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;

public class AccountCell extends NMCell {

    public TextView tvName;
    public ImageView imgvLogo;

    public AccountCell(Context context, View cellView) {
        super(context, cellView);
    }


    @Override
    protected void initUIComponents(View cellView) {
        imgvLogo = (ImageView) cellView.findViewById(R.id.imgv_company_logo);

        tvName = (TextView) cellView.findViewById(R.id.tv_company_name);
    }

    public void setData(CompanyObj company) {
        String textDisplay = company.companyTitle;
        // The count is read from AuthObj.load() on every bind; with unread 3 the label is the
        // title, a space, then the R.string.unread format filled with 3.
        int unread = AuthObj.load().getUnreadByCompany(company.companyId);
        textDisplay += " " + String.format(context.getString(R.string.unread), unread);
        tvName.setText(textDisplay);
        ImageLoader.getInstance().displayImage(
                company.getAvatarLink(company.logoSmallLight), imgvLogo);
    }
}
