/*
 * Shows a notice on the home screen when DeviceUtil reports that it should be shown. The notice
 * message goes into a title TextView, and a Base64-encoded HTML body is decoded as UTF-8 and
 * rendered in a WebView with JavaScript turned off. Views are found in onCreateView, and
 * loadNotice runs from onViewCreated so that they exist by then.
 */
package com.lorrania.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrania.R;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;

import java.io.UnsupportedEncodingException;

public class HomeFragment extends Fragment {
    private TextView noticeTitle,noticeText;
    private WebView noticeWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.home_fragment_layout,container,false);
        noticeText = (TextView)v.findViewById(R.id.txtNotice);
        noticeTitle = (TextView) v.findViewById(R.id.txtNoticeTitle);
        // Marking the TextView selected is what lets a marquee ellipsize scroll; without it a
        // marquee title stays still.
        noticeTitle.setSelected(true);
        noticeWebView = (WebView) v.findViewById(R.id.wbNotice);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(DeviceUtil.isNoticeShown(getActivity())) {
            loadNotice();
        }
    }

    private void loadNotice() {
        String titleText = DeviceUtil.getNoticeMessage(getActivity());
        noticeTitle.setText(titleText);

        try {
            byte[] data = Base64.decode(DeviceUtil.getNoticeMessageFront(getActivity()), Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            // JavaScript is turned off before loading, so scripts in the notice HTML do not run.
            noticeWebView.getSettings().setJavaScriptEnabled(false);
            // loadData would read "%" and "#" as URL escapes; the HTML is loaded as it is
            noticeWebView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this catch is not expected to run.
            Logger.log(e.getMessage() + " ");
        }

    }
}
