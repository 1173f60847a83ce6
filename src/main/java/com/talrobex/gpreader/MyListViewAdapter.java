/*
 * Keeps a list of measurement commands and shows each as a row with an address spinner, a command
 * spinner and a result text. setData splits a string such as "0M!1M2!" into items of one address
 * character plus a command ending in "!", and getData joins the items back into that form.
 * Touching or clicking a row calls select, which highlights one row holder and tells the listener.
 * add and remove store a pending position in newSelectPosition, and the next getView that binds
 * that position highlights it. While the pending value is above zero, spinner touches and spinner
 * callbacks change nothing.
 */
package com.talrobex.gpreader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyListViewAdapter extends BaseAdapter {
    /**
     * Called from select with true when a row is highlighted and false when the highlight is
     * cleared.
     */
    public static interface OnSelectionChangeListener {
        void onSelectionChange(boolean selected);
    }

    private List<MyListItem> list = new ArrayList<>();
    private Context context;
    /**
     * Row position to highlight when getView next binds it; -1 means nothing is pending.
     */
    private int newSelectPosition = -1;
    /**
     * Holder of the single highlighted row, or null; select turns its background back to white
     * before replacing it.
     */
    private MyListItemViewHolder selectedViewHolder = null;
    private OnSelectionChangeListener listener;


    public MyListViewAdapter(Context ctx) {
        context = ctx;
    }

    /**
     * Replaces the whole list, dropping the old items with their comments and states.
     */
    public void setData(String meaCmd) {
        list = parseMeaCmdStr(meaCmd);
    }

    public String getData() {
        return packMeaCmdStr();
    }

    /**
     * Passing null clears the highlight; the listener still fires, with false.
     */
    public void select(MyListItemViewHolder vh) {
        if (selectedViewHolder != null)
            selectedViewHolder.layout.setBackgroundColor(Color.WHITE);
        selectedViewHolder = vh;
        if (selectedViewHolder != null)
            selectedViewHolder.layout.setBackgroundColor(Color.parseColor("#E2E7E3"));
        if (listener != null) {
            listener.onSelectionChange(selectedViewHolder != null);
        }
    }

    /**
     * Appends the item "0M!" and marks it to be highlighted when it is bound.
     */
    public void add() {

        if (newSelectPosition > 0) //previous newly added items was not been processed
            return;

        MyListItem it = new MyListItem();
        it.addr = '0';
        it.cmd = "M!";              //default 0
        list.add(it);
        newSelectPosition = list.size() - 1;
        notifyDataSetChanged();
    }

    public void remove() {
        if (newSelectPosition > 0) //previous newly added items was not been processed
            return;

        if (selectedViewHolder == null)
            return;

        // Uses the holder's position, which getView sets again on every bind, so it matches the
        // current row.
        list.remove(selectedViewHolder.position);

        // Picks the row that takes the removed one's place, e.g. removing position 2 of 3 leaves 2
        // items, so position 1 is highlighted; removing position 0 of 3 gives position 0.
        if (list.size() > selectedViewHolder.position)
            newSelectPosition = selectedViewHolder.position;
        else
            newSelectPosition = selectedViewHolder.position - 1;
        // the removed row's holder is stale until the list binds the new highlight
        select(null);

        notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyListItemViewHolder vh;
        // Views are inflated and their listeners set only once; recycled views get their holder
        // back from the tag.
        if (convertView == null) {
            vh = new MyListItemViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_config, null,
                    true);

            vh.spinnerAddr = (Spinner) convertView.findViewById(R.id.list_item_cfg_spinner_addr);
            vh.spinnerCmd = (Spinner) convertView.findViewById(R.id.list_item_cfg_spinner_cmd);
            vh.tvResult = (TextView) convertView.findViewById(R.id.list_item_cfg_result);
            vh.layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            convertView.setTag(vh);


            // The holder is stored on the spinner so the listeners can find the row's current
            // position.
            vh.spinnerAddr.setTag(vh);
            vh.spinnerAddr.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the spinner handle the touch as usual, so it still
                    // opens after the row is selected.
                    if (newSelectPosition > 0) //previous newly added items was not been processed
                        return false;

                    MyListItemViewHolder vh = (MyListItemViewHolder) v.getTag();
                    select(vh);

                    return false;

                }
            });
            vh.spinnerAddr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (newSelectPosition > 0) //previous newly added items was not been processed
                        return;

                    // Writes the chosen index back into the item at this row's current position.
                    MyListItemViewHolder vh = (MyListItemViewHolder) parent.getTag();
                    MyListItem item = list.get(vh.position);
                    item.fromAddrSpinnerIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            vh.spinnerCmd.setTag(vh);
            vh.spinnerCmd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (newSelectPosition > 0) //previous newly added items was not been processed
                        return false;

                    MyListItemViewHolder vh = (MyListItemViewHolder) v.getTag();
                    select(vh);

                    return false;

                }
            });
            vh.spinnerCmd.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (newSelectPosition > 0) //previous newly added items was not been processed
                        return;

                    // Same write-back as for the address spinner, but for the command.
                    MyListItemViewHolder vh = (MyListItemViewHolder) parent.getTag();
                    MyListItem item = list.get(vh.position);
                    item.fromCmdSpinnerIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            vh.layout.setTag(vh);
            // Clicking the row background also selects the row.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyListItemViewHolder vh = (MyListItemViewHolder) v.getTag();
                    select(vh);
                }
            });

        } else {
            vh = (MyListItemViewHolder) convertView.getTag();
        }

        // Runs for new and recycled views alike, so position, spinner selections and result text
        // are refreshed on each bind.
        MyListItem item = list.get(position);
        vh.position = position;
        vh.spinnerAddr.setSelection(item.getAddrSpinnerIndex());
        vh.spinnerCmd.setSelection(item.getCmdSpinnerIndex());
        vh.tvResult.setText(item.comment);
        // Green when the item's commState equals COMM_SUCCESS, red for any other value.
        vh.tvResult.setTextColor(item.commState != CommService.COMM_SUCCESS ? Color.RED : Color.parseColor("#43A100"));

        // The pending row is highlighted when it is bound, and the pending value is cleared so
        // later binds do not select it again.
        if (position == newSelectPosition) {
            select(vh);
            newSelectPosition = -1;
        }


        return convertView;


    }


    /**
     * Splits on "!" and adds the "!" back to each command, e.g. "0M!1M2!" gives pieces "0M" and
     * "1M2", i.e. address '0' with "M!" and address '1' with "M2!".
     */
    public List<MyListItem> parseMeaCmdStr(String meaCmd) {
        List<MyListItem> items = new ArrayList<>();

        String[] strs = meaCmd.split("!");
        for (int i = 0; i < strs.length; i++) {
            String str = strs[i];
            // Skips pieces that cannot hold both an address and a command, such as the empty piece
            // before a leading "!".
            if (str.length() < 2)
                continue;

            MyListItem item = new MyListItem();
            item.addr = str.charAt(0);
            item.cmd = str.substring(1) + "!";
            item.comment = "";
            items.add(item);
        }

        return items;


    }

    /**
     * Joins each item's toString, e.g. '0' "M!" and '1' "M2!" give "0M!1M2!", the format that
     * parseMeaCmdStr reads.
     */
    public String packMeaCmdStr() {
        String meaCmd = "";
        for (MyListItem it : list) {
            meaCmd += it.toString();
        }
        return meaCmd;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener l) {
        listener = l;
    }

    public class MyListItemViewHolder {
        public int position;
        public Spinner spinnerAddr;
        public Spinner spinnerCmd;
        public TextView tvResult;
        public LinearLayout layout;
    }

    public class MyListItem {
        public char addr;  //0~9,A~Z,a~z
        public String cmd; //M!,M1!,M2!,M3!,...
        public String comment = "";

        public int commState=CommService.COMM_SUCCESS; //0-ok, other-err



        public String toString() {
            return String.format("%c%s", addr, cmd);
        }

        /**
         * Digits map to 0-9, uppercase letters to 10-35 and lowercase letters to 36-61, e.g. 'B'
         * gives 11 and 'b' gives 37; any other character gives 0.
         */
        public int getAddrSpinnerIndex() {
            if (addr >= '0' && addr <= '9')
                return addr - '0';
            if (addr >= 'A' && addr <= 'Z')
                return addr - 'A' + 10;
            if (addr >= 'a' && addr <= 'z')
                return addr - 'a' + 10 + 26;

            return 0; //default
        }

        /**
         * Reverses getAddrSpinnerIndex, e.g. 11 gives 'B' and 37 gives 'a' + 1 = 'b'.
         */
        private void fromAddrSpinnerIndex(long index) {
            if (index <= 9)
                addr = (char) ('0' + index);
            else if (index < 36)
                addr = (char) ('A' + index - 10);
            else if (index < 62)
                addr = (char) ('a' + index - 36);
            else
                addr = '0';
        }

        /**
         * Returns the command's place in the ten-entry list, or 0 when it is not in the list.
         */
        private int getCmdSpinnerIndex() {
            String[] cmdLst = new String[]{"M!", "M1!", "M2!", "M3!",
                    "M4!", "M5!", "M6!", "M7!", "M8!", "M9!"};

            for (int i = 0; i < 10; i++)
                if (cmd.compareTo(cmdLst[i]) == 0)
                    return i;

            return 0;
        }

        /**
         * Looks the index up in the same ten-entry list that getCmdSpinnerIndex uses.
         */
        private void fromCmdSpinnerIndex(long index) {
            String[] cmdLst = new String[]{"M!", "M1!", "M2!", "M3!",
                    "M4!", "M5!", "M6!", "M7!", "M8!", "M9!"};
            cmd = cmdLst[(int) index];
        }
    }
}
