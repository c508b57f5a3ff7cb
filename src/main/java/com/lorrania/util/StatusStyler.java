/*
 * Colours a TextView by matching a status string, ignoring case, against one fixed list for
 * general statuses and another for ticket statuses. A status on neither list leaves the current
 * colour unchanged. A null status throws NullPointerException.
 */
package com.lorrania.util;

import android.graphics.Color;
import android.widget.TextView;

public class StatusStyler {

	public static void setStatusColor(TextView textView, String status) {
		// The checks are separate ifs, but the labels differ, so at most one of them matches.
		if (status.equalsIgnoreCase("PENDING")) {
			textView.setTextColor(Color.parseColor("#FF0000"));
		}

		if (status.equalsIgnoreCase("PROCESSED")) {
			textView.setTextColor(Color.parseColor("#0044FF"));
		}

		if (status.equalsIgnoreCase("FAILED")) {
			textView.setTextColor(Color.parseColor("#CCCCCC"));
		}

		if (status.equalsIgnoreCase("CANCELLED")) {
			textView.setTextColor(Color.parseColor("#FF9500"));
		}

        if (status.equalsIgnoreCase("SUCCESS")) {
            textView.setTextColor(Color.parseColor("#008800"));
        }
	}
	
	public static void setTicketStatusColor(TextView textView, String status) {
		// Matching is exact apart from case, so "Closed" or extra spaces set no colour.
		if (status.equalsIgnoreCase("Answered")) {
			textView.setTextColor(Color.parseColor("#0faf26"));
		}

		if (status.equalsIgnoreCase("Open")) {
			textView.setTextColor(Color.parseColor("#af0f0f"));
		}

		if (status.equalsIgnoreCase("In Progress")) {
			textView.setTextColor(Color.parseColor("#0f0faf"));
		}

		if (status.equalsIgnoreCase("On Hold")) {
			// "On Hold" uses the same colour value as "Answered".
			textView.setTextColor(Color.parseColor("#0faf26"));
		}

		if (status.equalsIgnoreCase("Close")) {
			textView.setTextColor(Color.parseColor("#707070"));
		}
	}

}
