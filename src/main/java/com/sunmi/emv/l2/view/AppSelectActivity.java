/*
 * Shows a dialog-styled screen, built entirely in code, where the cardholder picks one application
 * name from the list passed in the EXTRA_APP_NAME_LIST extra. Tapping a row stores its index in
 * finalSelectNo and redraws the list, and the adapter checks only the row whose index matches.
 * Confirm or Cancel then puts the index into the LinkedBlockingQueue that MemoryCache holds under
 * CACHE_FINAL_SELECT_NO, and finishes the activity. Cancel, or Confirm with no choice, sends -1.
 * That queue has to be in the cache before either button is pressed.
 */
package com.sunmi.emv.l2.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sunmi.emv.l2.cache.MemoryCache;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.utils.LogUtil;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 终端建立候选列表时，如果列表的候选应用个数大于1，则终端应显示候选列表信息，并提示持卡人选择。
 */
public class AppSelectActivity extends Activity {
    private static final String TAG = "AppSelectActivity";

    /**
     * Key of the string list extra that supplies the names; the row positions in that list are the
     * indices reported back.
     */
    public static final String EXTRA_APP_NAME_LIST = "extra_app_name_list";
    /**
     * MemoryCache key of the queue that receives the chosen index.
     */
    public static final String CACHE_FINAL_SELECT_NO = "cache_final_select_no";
    /**
     * Index of the tapped row, where -1 means nothing chosen or cancelled. The click handlers and
     * the adapter's getView share it.
     */
    private int finalSelectNo = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initView calls, because requesting a window
        // feature after content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is applied after super.onCreate and before setContentView.
        this.setTheme(android.R.style.Theme_Dialog);
        initView();
    }

    private void initView() {
        View[] views = createDialogView();

        // The indices into views follow the order in which createDialogView fills its result:
        // root, list, cancel, confirm.
        setContentView(views[0]);

        ListView lv = (ListView) views[1];
        List<String> appNameList = getIntent().getStringArrayListExtra(EXTRA_APP_NAME_LIST);
        AppSelectAdapter adapter = new AppSelectAdapter(this, appNameList);
        lv.setAdapter(adapter);
        // Only records the choice; nothing is sent until Confirm. notifyDataSetChanged rebinds
        // every visible row so that the radio button checked before is cleared.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            LogUtil.e(TAG, "建立候选列表position：" + position);
            finalSelectNo = position;
            adapter.notifyDataSetChanged();
        });

        Button bt_cancel = (Button) views[2];
        Button bt_select = (Button) views[3];
        // Resets to -1 first so that a row tapped before cancelling is not reported.
        bt_cancel.setOnClickListener(v -> {
            finalSelectNo = -1;
            setFinalSelectNo();
            finish();
        });
        // If no row was tapped, Confirm reports -1 just as Cancel does.
        bt_select.setOnClickListener(v -> {
            LogUtil.e(TAG, "finalSelectNo = " + finalSelectNo);
            setFinalSelectNo();
            finish();
        });

    }

    /**
     * Builds a white card of 280 by 300 dp with 6 dp corners, stacking a 32 dp header, the list, a
     * 1 dp divider and a 45 dp button bar. Returns the views initView needs, in a fixed order.
     */
    private View[] createDialogView() {
        View[] result = new View[4];

        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(lp1);

        int width = ContextUtil.dp2px(this, 280);
        int height = ContextUtil.dp2px(this, 300);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(ContextUtil.dp2px(this, 6));
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(lp2);
        ll.setBackground(shape);
        ll.setOrientation(LinearLayout.VERTICAL);

        int dp6 = ContextUtil.dp2px(this, 6);
        // setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the header's top two corners are rounded, matching the card.
        float[] radius = new float[]{dp6, dp6, dp6, dp6, 0, 0, 0, 0};
        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(0xffECECEC);
        shape.setCornerRadii(radius);
        height = ContextUtil.dp2px(this, 32);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText("Cardholder select app");
        tv.setTextColor(0xff999999);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setLayoutParams(lp3);
        ll.addView(tv);

        ListView lv = new ListView(this);
        // A height of 0 with weight 1 gives the list whatever height is left: 300 - 32 - 1 - 45 =
        // 222 dp.
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lp4.setMarginStart(ContextUtil.dp2px(this, 15));
        lp4.setMarginEnd(ContextUtil.dp2px(this, 15));
        lv.setLayoutParams(lp4);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setClickable(false);
        lv.setDivider(new ColorDrawable(0xffeeeeee));
        lv.setDividerHeight(ContextUtil.dp2px(this, 1));
        ll.addView(lv);

        View view = new View(this);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ContextUtil.dp2px(this, 1));
        view.setLayoutParams(lp5);
        view.setBackgroundColor(0xffdcdcdc);
        ll.addView(view);

        LinearLayout lh = new LinearLayout(this);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ContextUtil.dp2px(this, 45));
        lh.setLayoutParams(lp6);
        lh.setOrientation(LinearLayout.HORIZONTAL);
        lh.setBackgroundColor(Color.TRANSPARENT);

        Button btnCancel = new Button(this);
        // Both buttons have width 0 and weight 1, so they split the width left after the 1 dp
        // divider equally: (280 - 1) / 2 = 139.5 dp each.
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp7.weight = 1;
        btnCancel.setLayoutParams(lp7);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(0xff222222);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lh.addView(btnCancel);

        view = new View(this);
        LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(ContextUtil.dp2px(this, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp8);
        view.setBackgroundColor(0xffdcdcdc);
        lh.addView(view);

        Button btnConfirm = new Button(this);
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp9.weight = 1;
        btnConfirm.setLayoutParams(lp9);
        btnConfirm.setText("Confirm");
        btnConfirm.setTextColor(0xff222222);
        btnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lh.addView(btnConfirm);

        ll.addView(lh);

        root.addView(ll);

        // initView casts these by index, so this order must stay in step with it.
        result[0] = root;
        result[1] = lv;
        result[2] = btnCancel;
        result[3] = btnConfirm;
        return result;
    }

    /**
     * The cast is unchecked. If the cache holds no queue, or some other object, under the key, the
     * exception is printed and swallowed, and no index is delivered.
     */
    private void setFinalSelectNo() {
        try {
            LinkedBlockingQueue<Integer> queue =
                    (LinkedBlockingQueue<Integer>) MemoryCache.getInstance().get(CACHE_FINAL_SELECT_NO);
            queue.put(finalSelectNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static so that getView can read the enclosing activity's finalSelectNo.
     */
    private class AppSelectAdapter extends BaseAdapter {

        private final Context context;
        private final List<String> list;

        public AppSelectAdapter(Context context, List<String> data) {
            this.context = context;
            this.list = data;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, the same number that finalSelectNo is compared with.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioButton radioButton;
            TextView name;
            ViewHolder holder = null;
            // Builds a new row only when the list has no view to recycle; a recycled row brings
            // its ViewHolder in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                View[] views = createContentView();
                convertView = views[0];
                radioButton = (RadioButton) views[1];
                name = (TextView) views[2];
                holder.radioButton = radioButton;
                holder.name = name;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String data = list.get(position);
            holder.name.setText(data);
            // The checked state is set on every bind, since a recycled row keeps whatever state it
            // last showed.
            holder.radioButton.setChecked(finalSelectNo == position);
            return convertView;
        }

        /**
         * Builds one 50 dp row holding a radio button followed by the name. Returns the row, the
         * radio button and the text view, in that order, for getView.
         */
        private View[] createContentView() {
            View[] result = new View[3];

            LinearLayout root = new LinearLayout(context);
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ContextUtil.dp2px(context, 50));
            root.setLayoutParams(lp1);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setOrientation(LinearLayout.HORIZONTAL);

            RadioButton rdoBtn = new RadioButton(context);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rdoBtn.setLayoutParams(lp2);
            // The radio button can take neither focus nor clicks, so a tap on it reaches the row and
            // the list's item click still fires.
            rdoBtn.setFocusable(false);
            rdoBtn.setClickable(false);
            root.addView(rdoBtn);

            TextView txtView = new TextView(context);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ContextUtil.dp2px(context, 50));
            lp3.setMarginStart(ContextUtil.dp2px(context, 15));
            txtView.setLayoutParams(lp3);
            txtView.setGravity(Gravity.CENTER_VERTICAL);
            txtView.setSingleLine(true);
            txtView.setTextColor(0xff222222);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            root.addView(txtView);

            result[0] = root;
            result[1] = rdoBtn;
            result[2] = txtView;
            return result;
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row is rebound
     * without building it again.
     */
    private static class ViewHolder {
        private TextView name;
        private RadioButton radioButton;
    }
}
