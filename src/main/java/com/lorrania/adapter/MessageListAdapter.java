/*
 * Backs a chat-style list of Message items and draws each message on the right or the left
 * depending on its side. getItemViewType and getView apply the same test, a side of "right" in any
 * case. The list therefore hands back only a recycled row built with the matching layout, and the
 * MessageViewHolder on its tag then refreshes the sender, text and date.
 */
package com.lorrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrania.R;
import com.lorrania.model.Message;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Message> messages;

    public MessageListAdapter(Context c, ArrayList<Message> messages) {
        this.context = c;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    // A recycled row keeps its side's layout, so each side has its own view type.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a side of "right" in any case and 0 for anything else. A null side throws
        // NullPointerException.
        return messages.get(position).getSide().equalsIgnoreCase("right") ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        MessageViewHolder holder = null;
        Message message = messages.get(position);

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            if(message.getSide().equalsIgnoreCase("right")) {

                view = inflater.inflate(R.layout.list_item_message_right, viewGroup, false);

            } else {

                view = inflater.inflate(R.layout.list_item_message_left, viewGroup, false);

            }

            holder = new MessageViewHolder();

            holder.fromText = view.findViewById(R.id.txtMsgFrom);
            holder.bodyText = view.findViewById(R.id.txtMsg);
            holder.dateText = view.findViewById(R.id.txtDate);

            view.setTag(holder);

        } else {

            // The recycled row already has the right layout for this message, because its view
            // type matched, so only the texts change.
            holder = (MessageViewHolder) view.getTag();

        }

        holder.fromText.setText(message.getSender());
        holder.bodyText.setText(message.getText());
        // The date is shown as given, after a fixed label.
        holder.dateText.setText("Posted on: " + message.getDate());


        return view;
    }


    private class MessageViewHolder {

        TextView fromText;
        TextView bodyText;
        TextView dateText;

    }

}
