/*
 * Shows a policy dialog body: a layout found by resource name is inflated into this view, its two
 * buttons forward clicks to a caller-set listener, and a TextView shows plain or HTML text with
 * clickable links. setPolicyContentWithHtml appends two drawable img tags to the given HTML, and
 * imageGetter turns each tag's src back into a resource id, scales the drawable and shifts
 * alternate images left or right. imgIndex is shared by every parse and never reset, so image
 * parity carries over between calls. onDestroy drops all references, after which the null-checked
 * setters do nothing and button clicks are ignored.
 */
package com.tencent.egame.egamepolicy;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EGamePolicyLayout extends RelativeLayout {
    private Activity mContext;
    private OnClickListener mListener;
    private RelativeLayout mPolicyLayout;
    private TextView mPolicyContentTV;
    private Button mPolicyRejectBtn;
    private Button mPolicyConfirmBtn;
    private int imgIndex = 0;
    /**
     * Sizes each image from its intrinsic size and the screen density: with density 2 and a
     * 200x100 drawable, ivWidth becomes 0.6, ivHeight 100/2*0.6=30, ivWidth 200/2*0.6=60,
     * lineWidth 916 and spaceWidth (916-120)/3≈265, so an even-indexed image gets bounds
     * 295,25,355,55 and an odd one 215,25,275,55.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // src must be a decimal resource id, as written by setPolicyContentWithHtml; any other
            // text throws NumberFormatException.
            int id = Integer.parseInt(source);
            Drawable d = getResources().getDrawable(id);
            float scale = getResources().getDisplayMetrics().density;
            int indentWidth = 30;
            float ivWidth = 0.3f * scale;
            // Height is computed before ivWidth is overwritten, because both use the 0.3*density
            // factor held in ivWidth.
            float ivHeight = d.getIntrinsicHeight() / scale * ivWidth;
            ivWidth = d.getIntrinsicWidth() / scale * ivWidth;
            float lineWidth = 458 * scale;
            float spaceWidth = (lineWidth - 2 * ivWidth) / 3;
            // Alternate images are shifted in opposite directions
            if (imgIndex % 2 != 0) {
                indentWidth = -50;
            }
            imgIndex++;

            d.setBounds((int) spaceWidth + indentWidth, 25, (int) (spaceWidth + ivWidth + indentWidth), (int) (25 + ivHeight));
            return d;
        }
    };

    public EGamePolicyLayout(Context context) {
        super(context);
        initPolicyLayout(context);
    }

    public EGamePolicyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPolicyLayout(context);
    }

    /**
     * Takes the nested listener type, not View.OnClickListener; until it is set, both buttons
     * ignore clicks.
     */
    void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }

    private void initPolicyLayout(Context context) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        mContext = (Activity) context;
        int layoutId = EGamePolicyResourceUtil.getLayoutId(context, "egame_policy_layout");
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a root given and attachment on, inflate returns that root, so mPolicyLayout is this
        // view itself.
        mPolicyLayout = (RelativeLayout) inflater.inflate(layoutId, this);
        int policy_content_id = EGamePolicyResourceUtil.getId(context, "egame_policy_content_tv");
        mPolicyContentTV = mPolicyLayout.findViewById(policy_content_id);
        mPolicyContentTV.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod makes the TextView clickable, so this call has to follow it to switch
        // that off again.
        mPolicyContentTV.setClickable(false);
        int reject_btn_id = EGamePolicyResourceUtil.getId(context, "egame_policy_reject_btn");
        mPolicyRejectBtn = mPolicyLayout.findViewById(reject_btn_id);
        mPolicyRejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    EGamePolicyLog.d("PolicyLayout - Reject Button Click");
                    mListener.onRejectBtnClick();
                }
            }
        });
        int confirm_btn_id = EGamePolicyResourceUtil.getId(context, "egame_policy_confirm_btn");
        mPolicyConfirmBtn = mPolicyLayout.findViewById(confirm_btn_id);
        mPolicyConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    EGamePolicyLog.d("PolicyLayout - Confirm Button Click");
                    mListener.onConfirmBtnClick();
                }
            }
        });
    }

    public void setPolicyContent(CharSequence content) {
        if (mPolicyContentTV != null) {
            mPolicyContentTV.setText(content);
        }
    }

    public void setPolicyContentWithHtml(String content) {
        String source = content +
                "<img src=\"" + R.drawable.permissionpos + "\"/>";
        source += "<img src=\"" + R.drawable.permissionstorage + "\"/>";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flags overload exists only from API 24.
            setPolicyContent(Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT, imageGetter, null));
        } else {
            setPolicyContent(Html.fromHtml(source, imageGetter, null));
        }
    }

    public void setLayoutVisibility(int visibility) {
        if (mPolicyLayout != null) {
            mPolicyLayout.setVisibility(visibility);
        }
    }

    public void onDestroy() {
        mContext = null;
        mListener = null;
        mPolicyLayout = null;
        mPolicyContentTV = null;
        mPolicyRejectBtn = null;
        mPolicyConfirmBtn = null;
    }

    public interface OnClickListener {
        void onRejectBtnClick();
        void onConfirmBtnClick();
    }

}
