/*
 * Shows the app guide in a WebView, with a progress dialog over it until the page finishes
 * loading. onCreateView builds the dialog and starts the load. The WebViewClient and onDestroyView
 * both close that dialog through the shared loader field. onStart and onStop log Flurry events,
 * and onResume and onPause turn ToastHandler visibility on and off.
 */
package com.calremex.torrent.downloader.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.NetworkInfo;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;

public class FaqFragment extends Fragment {
	
	private final String FLURRYAGENT_START_EVENT = "STARTED_FAQ_SCREEN_FRAGMENT";
	private final String FLURRYAGENT_STOP_EVENT = "STOPPED_FAQ_SCREEN_FRAGMENT";
	
	private View v;
	private ProgressDialog loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.faq_layout, container, false);
		
		// Without an attached activity, no dialog is made and no page is loaded, so the view stays
		// blank and loader stays null.
		if (getActivity() != null) {
			loader = new ProgressDialog(getActivity());
			loader.setTitle(R.string.faq);
			loader.setMessage("Инициализация...");
			loader.show();

			WebView webView = (WebView)v.findViewById(R.id.faq_view);
			// The client closes the dialog when a page finishes. Pages also load inside this
			// WebView instead of being handed to another app.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					loader.dismiss();
				}
			});
			
			// Online guide when connected, bundled copy otherwise
			if(NetworkInfo.haveInternetConnection(getActivity().getApplicationContext())) {
				webView.loadUrl("http://www.torrent-client.example/android/application-guide");
			} else {
				webView.loadUrl("file:///android_asset/faq/faq.html");
			}	
		}
		
		// With no container the inflated view is not returned, so the fragment shows nothing.
		return container == null ? null : v;
	}

	@Override
	public void onDestroyView() {
		// A page still loading leaves the dialog up; it goes with the view.
		if (loader != null) {
			// The null check covers a view built without an activity, where no dialog was ever
			// made.
			loader.dismiss();
		}
		super.onDestroyView();
	}

    @Override
    public void onStart() {
        super.onStart();
        // The event is logged only when Flurry is enabled, the activity is not finishing and a
        // session is active.
        if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive()) {
            FlurryAgent.logEvent(FLURRYAGENT_START_EVENT);
        }
    }
	
	@Override
	public void onStop() {
		if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive()) {
			FlurryAgent.logEvent(FLURRYAGENT_STOP_EVENT);
		}
		super.onStop();
	}


    @Override
    public void onResume() {
        super.onResume();
        // Toasts are allowed only between onResume and onPause.
        ToastHandler.setVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ToastHandler.setVisible(false);
    }
	
}
