/*
 * Placeholder view for a loading, offline or load-failed screen, with a message, an image and one
 * action button. `setState` picks the text, image and button for a numeric state and stores it.
 * The shared click listener reads that stored state to decide what the button does: open system
 * settings or call the refresh callback.
 */
package com.alnolia.anime.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.anime.R;

public class ErrorView extends RelativeLayout {

    private TextView tipText;

    private ImageView errorImage;

    private Button actionButton;

    /**
     * Must match the cases in `setState` and the click listener. Other values are stored but
     * change no views, and they make the button do nothing.
     */
    private int state = 0;

    private RefreshListener refreshListener;

    /**
     * Only one listener is attached to the button. In state 0 the button is hidden, so it only
     * reacts in states 1 and 2.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (state) {
                case 1:
                    Context context = v.getContext();
                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                    context.startActivity(i);
                    break;
                case 2:
                    // Without a registered listener, the refresh button silently does nothing.
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both inflation paths end in `initView`; the two-argument form delegates here with a default
     * style of 0.
     */
    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context) {
        super(context);
        initView();
    }

    public static interface RefreshListener {
        public void onRefresh();
    }

    /**
     * 设置显示状态
     *
     * @param myState 0,为loading状态
     *                1,为断网状态
     *                2,为加载失败状态
     */
    public void setState(int myState) {
        state = myState;
        switch (state) {
            case 0:
                tipText.setText(R.string.loading_data);
                errorImage.setImageDrawable(null);
                actionButton.setVisibility(View.GONE);
                break;
            case 1:
                tipText.setText(R.string.no_avaliable_network);
                errorImage.setImageResource(R.drawable.no_network);
                actionButton.setText(R.string.setting_net);
                actionButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                tipText.setText(R.string.load_data_fail);
                errorImage.setImageResource(R.drawable.load_fail);
                actionButton.setText(R.string.refresh);
                actionButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 设置刷新回调
     *
     * @param listener
     */
    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Views must be looked up before `setState(0)`, because `setState` dereferences them. Each
     * construction therefore starts in the loading state with the button hidden.
     */
    protected void initView() {
        inflate(getContext(), R.layout.error_view_layout, this);
        tipText = (TextView) findViewById(R.id.tv_tip);
        errorImage = (ImageView) findViewById(R.id.iv_error);
        actionButton = (Button) findViewById(R.id.btn_set);
        actionButton.setOnClickListener(clickListener);
        setState(0);
    }
}
