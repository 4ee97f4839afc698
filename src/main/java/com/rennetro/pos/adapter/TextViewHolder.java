/*
 * Holds TextView references for four labels of one list row.
 */
package com.rennetro.pos.adapter;

import android.widget.TextView;

final class TextViewHolder {
	TextView label1;
	TextView label2;
	TextView label3;
	TextView label4;
}
