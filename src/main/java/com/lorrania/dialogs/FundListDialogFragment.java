/*
 * Shows a list of Fund items in an alert dialog and reports the tapped one to the host activity
 * through FundListener. setFunds and attachListener must both be called before the dialog is
 * created, because onCreateDialog builds the adapter from funds and onItemClick calls the
 * listener. A tap reports the fund and dismisses; Cancel only dismisses.
 */
package com.lorrania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrania.R;
import com.lorrania.adapter.FundListAdapter;
import com.lorrania.model.Fund;

import java.util.ArrayList;

public class FundListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Held by reference and not saved in instance state, so a fragment recreated by the system
     * starts with null here and shows an empty list.
     */
    private ArrayList<Fund> funds;
    private ListView listView;
    private FundListener listener;

    public void setFunds(ArrayList<Fund> funds){
        this.funds = funds;
    }

    public interface FundListener{
        void onFundSelected(Fund fund);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fund_list_dialog, null);
        listView = (ListView) view.findViewById(R.id.lvFunds);
        // The fragment handles taps itself, so the clicked position indexes straight into funds.
        listView.setOnItemClickListener(this);
        populateList();
        builder.setView(view);
        builder.setTitle("Add Fund");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private void populateList() {
        // With no funds the ListView gets no adapter and shows nothing.
        if (funds != null) {
            FundListAdapter adapter = new FundListAdapter(getActivity(), funds);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fund fund = funds.get(position);
        this.listener.onFundSelected(fund);
        dismiss();
    }

    public void attachListener(AppCompatActivity activity){
        try {
            // The cast is the check: a host that does not implement FundListener gets a
            // ClassCastException naming the activity.
            this.listener = (FundListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement FundListener");
        }
    }
}
