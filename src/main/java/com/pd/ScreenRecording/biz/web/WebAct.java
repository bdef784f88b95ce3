/*
 * Shows a titled page in a WebView. actionStart passes the title and URL as extras and logs a page
 * visit; initData reads them, sets up the header and back button, then initWebView configures the
 * view and loads the URL. Link navigation stays inside the same WebView. An SSL certificate error
 * opens a dialog whose two buttons and the back key each cancel the load. JavaScript, DOM storage,
 * network images and mixed content are enabled.
 */
package com.pd.ScreenRecording.biz.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * webView
 */
public class WebAct extends BaseActivity {
    private static final String TAG = "WebAct";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_URL = "key_url";
    /**
     * header
     */
    private TextView mTvTitle;
    private ImageView mIvBack;
    /**
     * web
     */
    private WebView mWebView;
    /**
     * data
     */
    private String mTitle;
    private String mUrl;

    public static void actionStart(Context context, String title, String url) {
        Intent intent = new Intent(context, WebAct.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        // Starting an activity from a non-Activity context, such as the application or a service,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // 处理友盟统计
        Map<String, String> map = new HashMap<>();
        map.put("WebYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come first, since initData sets text and a listener on the header views
        // found there.
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        mTvTitle = findViewById(R.id.tv_header_title);
        mIvBack = findViewById(R.id.iv_header_back);
        mWebView = findViewById(R.id.wv_aw);
    }

    @Override
    protected void initData() {
        mTitle = getIntent().getStringExtra(KEY_TITLE);
        mUrl = getIntent().getStringExtra(KEY_URL);
        mTvTitle.setText(mTitle);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initWebView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_web;
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            //发生SSL错误时提示用户，并取消加载页面
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebAct.this);
                dialog.setMessage("ssl证书验证失败");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() stops loading the page; both buttons end the same way.
                        handler.cancel();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the key-up of back is handled; returning true consumes it, so the
                        // dialog's own back handling does not run as well.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                final AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        //允许加载网络图片
        webSettings.setBlockNetworkImage(false);

        // setMixedContentMode exists only from API 21; ALWAYS_ALLOW lets an HTTPS page load HTTP
        // subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Loaded last, so the client and settings above apply from the first request.
        mWebView.loadUrl(mUrl);
    }
}
