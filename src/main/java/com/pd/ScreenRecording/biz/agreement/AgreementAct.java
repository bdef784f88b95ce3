/*
 * Shows the agreement text with two tappable titles that open WebAct pages, and counts page entry
 * and button taps through UMUtils. Agree stores the flag in SPManager, opens MainAct and finishes
 * this screen, while disagree only finishes it.
 */
package com.pd.ScreenRecording.biz.agreement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.web.WebAct;
import com.pd.ScreenRecording.constants.GlobalConstants;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * First-run agreement: agreeing is remembered and opens the home screen, refusing closes the app.
 */
public class AgreementAct extends BaseActivity {

    /**
     * These bracketed titles appear inside the text built in initData and are the search keys for
     * addLink, so they must match it exactly.
     */
    private static final String USER_AGREEMENT = "《用户协议》";
    private static final String PRIVACY_STATEMENT = "《隐私声明》";

    private TextView mTvContent;
    private TextView mTvAgree;
    private TextView mTvDisagree;

    /**
     * Page entry is counted under the key "XieYiYe", the same key countClick uses with the
     * button's name.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AgreementAct.class);
        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put("XieYiYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_agreement;
    }

    /**
     * initViews must run before initData, which uses the views it finds; BaseActivity has already
     * set the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        mTvContent = findViewById(R.id.tv_aa_content);
        mTvAgree = findViewById(R.id.tv_aa_agree);
        mTvDisagree = findViewById(R.id.tv_aa_disagree);
    }

    @Override
    protected void initData() {
        String text = "感谢您使用录屏！请在使用前仔细阅读" + USER_AGREEMENT + "和" + PRIVACY_STATEMENT
                + "。我们会按照约定收集和使用必要的信息，用于录制、保存和管理您的屏幕视频。"
                + "点击“同意”即表示您已阅读并同意上述条款。";
        SpannableString span = new SpannableString(text);
        addLink(span, text, USER_AGREEMENT, "用户协议", GlobalConstants.USER_AGREEMENT_URL);
        addLink(span, text, PRIVACY_STATEMENT, "隐私声明", GlobalConstants.PRIVACY_STATEMENT_URL);
        mTvContent.setText(span);
        // Spans get taps only through LinkMovementMethod.
        mTvContent.setMovementMethod(LinkMovementMethod.getInstance());

        mTvAgree.setOnClickListener(v -> {
            // The flag is saved before MainAct starts with 0, and finish keeps back navigation
            // from returning here.
            SPManager.INSTANCE.setAgreement(true);
            countClick("TongYi");
            MainAct.actionStart(this, 0);
            finish();
        });
        // Disagree stores nothing and finishes only this activity.
        mTvDisagree.setOnClickListener(v -> {
            countClick("BuTongYi");
            finish();
        });
    }

    private void addLink(SpannableString span, String text, String link, String title, String url) {
        // indexOf takes the first occurrence, so link must occur in text; otherwise start is -1
        // and setSpan throws.
        int start = text.indexOf(link);
        int end = start + link.length();
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebAct.actionStart(AgreementAct.this, title, url);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The color span covers the same range so the link shows in colorPrimary, and
        // EXCLUSIVE_EXCLUSIVE keeps both spans from growing over text inserted at their edges.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Counts a button tap as a function event under "XieYiYe", with the button name as the value.
     */
    private void countClick(String button) {
        Map<String, String> map = new HashMap<>();
        map.put("XieYiYe", button);
        UMUtils.getInstance(this).funcNum(map);
    }
}
