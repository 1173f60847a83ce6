/*
 * Binds the shared test case list from UTCenter to list rows, each showing a selection checkbox,
 * an index, a title, a status and a run button. getView inflates a row once, stores a
 * UTListItemViewHolder as its tag, and reuses that holder for recycled rows, refreshing the
 * holder's position and the displayed fields each time. The holder's listeners look up the case by
 * that position when an event fires. They then forward the change to the case, or to
 * UTMainActivity to run a case or show its detail.
 */
package com.talrobex.gpreader.unittest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrobex.gpreader.R;

import java.util.List;

public class UTListViewAdapter extends BaseAdapter {
    /**
     * This is the same list object UTCenter holds, so selection changes made here write to the
     * shared case objects.
     */
    private List<UTCaseBase> list;
    private UTMainActivity context = null;

    public UTListViewAdapter(final UTMainActivity context) {
        this.context = context;
        list = UTCenter.getInstance().getTestCaseList();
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
        // Row ids are simply list positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UTListItemViewHolder holder;

        UTCaseBase tc = list.get(position);

        // A new row gets a holder whose listeners are attached once. A recycled row keeps its
        // holder and listeners and only updates position.
        if (convertView == null) {
            holder = new UTListItemViewHolder(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_ut_case, null, true);
            holder.cbSelected = (CheckBox) convertView.findViewById(R.id.ut_list_item_selected);
            holder.tvIndex = (TextView) convertView.findViewById(R.id.ut_list_item_index);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.ut_list_item_title);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.ut_list_item_status);
            holder.btnRun = (ImageButton) convertView.findViewById(R.id.ut_list_item_run);
            holder.attachEvents();
            convertView.setTag(holder);
        } else {
            holder = (UTListItemViewHolder) convertView.getTag();
            // Position must be updated before setChecked below. The checkbox listener fires on
            // that call and looks up the case by position, so it writes the row's own selection
            // back rather than another row's.
            holder.position = position;
        }

        holder.cbSelected.setChecked(tc.isSelected());
        // Right-aligns the index in three characters, so 5 shows as "  5".
        holder.tvIndex.setText(String.format("%1$3s",tc.getIndex()));
        holder.tvTitle.setText(tc.getTitle());
        holder.updateStatusDisplay(tc.getStatus());

        return convertView;
    }

    /**
     * This is an inner class, so getItem and context inside the listeners refer to the enclosing
     * adapter.
     */
    public class UTListItemViewHolder {

        public CheckBox cbSelected;
        public TextView tvIndex;
        public TextView tvTitle;
        public TextView tvStatus;
        public ImageButton btnRun;
        /**
         * The listeners read this when an event fires rather than capturing it when they are
         * created, so the update in getView redirects them to the current row.
         */
        public int position;

        private CompoundButton.OnCheckedChangeListener liSelOnCheckedChangeListener = null;
        private View.OnClickListener liRunOnClickListener = null;
        private View.OnClickListener liShowOnClickListener = null;

        public UTListItemViewHolder(final int pos){
            position = pos;

            // set checkbox click event listener
            liSelOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton group, boolean isChecked) {
                    UTCaseBase tc = (UTCaseBase) getItem(position);
                    tc.setSelected(isChecked);
                }
            };

            // set run button click to run the test case
            liRunOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.runTestCaseOnce((UTCaseBase)getItem(position));
                }
            };

            // set test title (short description) click to show the test details
            liShowOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.showTestCaseRunningDetail((UTCaseBase)getItem(position));
                }
            };
        }

        /**
         * Must run after the views are assigned from the inflated layout, since it sets listeners
         * on those views.
         */
        public void attachEvents(){
            cbSelected.setOnCheckedChangeListener(liSelOnCheckedChangeListener);
            tvTitle.setOnClickListener(liShowOnClickListener);
            btnRun.setOnClickListener(liRunOnClickListener);
        }


        /**
         * Ignored shows in yellow, Passed in green and Failed in red. Any other status shows blank
         * text in black.
         */
        public void updateStatusDisplay(int status){
            switch(status){
                case UTCaseBase.UT_CASE_STATUS_IGNORED:
                    tvStatus.setText("Ignored");
                    tvStatus.setTextColor(Color.YELLOW);
                    break;
                case UTCaseBase.UT_CASE_STATUS_PASSED:
                    tvStatus.setText("Passed");
                    tvStatus.setTextColor(Color.GREEN);
                    break;
                case UTCaseBase.UT_CASE_STATUS_FAILED:
                    tvStatus.setText("Failed");
                    tvStatus.setTextColor(Color.RED);
                    break;
                default:
                    tvStatus.setText("");
                    tvStatus.setTextColor(Color.BLACK);
                    break;
            }
        }

    }

}
