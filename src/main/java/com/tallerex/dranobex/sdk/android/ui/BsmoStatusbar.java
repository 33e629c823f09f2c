/*
 * A FrameLayout that inflates the SDK's status bar layout, resolved by name through the shared SDK
 * instance, and adds it as its single child; both constructors run the same init.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;

/**
 * 上辺に常に表示されるアクションバー<br>
 * 所属しているActivityの一番上に表示したいときに使うようにする
 *
 */
public class BsmoStatusbar extends FrameLayout {

    /**
     * 初期化
     * @param context インスタンス化するViewのコンテキスト
     */
    public BsmoStatusbar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflating with a null root drops the layout root's own layout params, so addView gives the
     * child FrameLayout's default params.
     */
    private void init(Context c) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Dranobex sdk = Dranobex.getSharedInstance();
        View view = inflater.inflate(sdk.getResourceId(R.layout.bsmo_statusbar, "layout", "bsmo_statusbar"), null);
        addView(view);
    }

    public BsmoStatusbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
