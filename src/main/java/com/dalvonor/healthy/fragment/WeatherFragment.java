package com.dalvonor.healthy.fragment;

import androidx.fragment.app.Fragment;

/**
 * The weather page: MainActivity creates it but never shows it, so it has no view of its own.
 */
public class WeatherFragment extends Fragment {
}
