package com.dalvonor.healthy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalvonor.healthy.R;

/**
 * Inflates a fixed layout and keeps no state of its own.
 */
public class HistoryFragment_temperature extends Fragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_history_temperature, container, false);
        return view;
    }


}
