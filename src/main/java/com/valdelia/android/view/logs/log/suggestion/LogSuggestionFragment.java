package com.valdelia.android.view.logs.log.suggestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragment;

/**
 * One page of LogSuggestionActivity: the logs of a suggestion, suggested or original, drawn from
 * the HTML that LogsController.generateLogHTML made for them.
 */
public class LogSuggestionFragment extends BaseFragment {

    String html;

    public static LogSuggestionFragment newInstance(String html) {
        LogSuggestionFragment f = new LogSuggestionFragment();
        Bundle args = new Bundle();
        args.putString("html", html);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_suggestion, container, false);

        html = getArguments().getString("html");

        // Same settings as the log preview: the page runs its script to draw the logs, is laid
        // out at its own width and zoomed out to fit, with pinch zoom.
        WebView webView = (WebView) view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        // The activity's first adapter has no HTML yet; its pages stay empty until the
        // suggestion has loaded and a new adapter replaces them.
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        return view;
    }
}
