/*
 * Shows a help page in a WebView and keeps a progress dialog up until the page finishes loading.
 * It loads a remote page when the network is reachable and a bundled asset otherwise. It also
 * turns ToastHandler visibility on when resumed and off when paused.
 */
package com.calremex.torrent.downloader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FaqFragment extends Fragment
{

	private View v; 
	private ProgressDialog loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.faq_layout, container, false);
		// Without an activity no view is set up, so the layout is returned empty.
		if (getActivity() != null)
		{
			loader = new ProgressDialog(getActivity());
			loader.setTitle(R.string.faq);
			loader.setMessage("Loading...");
			loader.show();
			WebView webView = (WebView) v.findViewById(R.id.faq_view);
			
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url) {
					// The loader is dismissed on every finished page, including pages reached
					// through links.
					loader.dismiss();
				}
			});
			
			// Online guide when connected, bundled copy otherwise
			if (NetworkInfo.haveInternetConnection(getActivity().getApplicationContext()))
			{
				webView.loadUrl("http://www.torrent-app.example/android/application-guide");
			} 
			else
			{
				webView.loadUrl("file:///android_asset/faq/faq.html");
			}	
			
		}
		// With no container, no view is returned.
		return (container == null ? null : v);
	}

	@Override
	public void onDestroyView()
	{
		// A page still loading leaves the loader up; it goes with the view.
		if (loader != null)
		{
			loader.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ToastHandler.setVisible(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		ToastHandler.setVisible(false);
	}
}
