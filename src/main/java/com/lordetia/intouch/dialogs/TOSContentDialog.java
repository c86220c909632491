/*
 * Shows either the terms of service or the privacy policy in a WebView, depending on whether
 * setTOS is called before loadData runs. Terms are fetched with WSManager.getTOS for the company's
 * stored tosVersion, and the HTML from the reply is rendered; the policy is loaded from a fixed
 * web page. Links followed inside the page open in the same WebView and are counted, and the back
 * button or key steps back through them before closing the dialog.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDialog;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TOSContentDialog extends MxTDialog implements View.OnClickListener {
    //Components
    private ImageButton btBack;
    private TextView tvTitle;
    private WebView wvContent;

    /**
     * Defaults to false, so the privacy policy is shown unless setTOS(true) is called first.
     */
    private boolean isTOS;
    /**
     * Number of link navigations made in the WebView; while it is above zero, each back press
     * undoes one.
     */
    private int count = 0;

    public TOSContentDialog(Context context) {
        super(context);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initRootView() {
        setContentView(R.layout.dialog_tos_content);
    }

    @Override
    protected void initUIComponents(View rootView) {
        btBack = (ImageButton) rootView.findViewById(R.id.bt_back);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_tos_title);
        wvContent = (WebView) rootView.findViewById(R.id.webview);
        wvContent.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void setListeners() {
        btBack.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        if (isTOS) {
            tvTitle.setText(getContext().getString(R.string.tos));
            getTOS();
        } else {
            tvTitle.setText(getContext().getString(R.string.policy));
            wvContent.loadUrl("https://www.vendor.example/privacy-policy.aspx");
        }
    }

    public void setTOS(boolean isTOS) {
        this.isTOS = isTOS;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.bt_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // For example, after two followed links, two back presses return to the first page and the
        // third closes the dialog.
        if (count > 0) {
            count--;
            wvContent.goBack();
        } else
            super.onBackPressed();
    }
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps every link inside this WebView
            // instead of leaving it to the system.
            view.loadUrl(url);
            count++;
            return true;
        }
    }

    private void getTOS() {
        showLoadingDialog();
        WSManager.getTOS(
                CompanyObj.load().tosVersion,
                new WSManager.WSManagerCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (error.hasError()) {
                            WSManager.showErrorMessage(error, getContext());
                        } else {

                            try {
                                // The response must be a JSON object with an HTML "content"
                                // string. Otherwise the exception is logged and the user is
                                // told the terms could not be loaded.
                                String content = new JSONObject(response.getResponseString()).getString("content");
                                wvContent.loadData(content, "text/html", "UTF-8");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.tos_load_error, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Runs on both error and success, closing the loading dialog opened at the
                        // start of getTOS.
                        hideLoadingDialog();
                    }
                }
        );
    }
}
