/*
 * Shows the tunnel log in a fragment whose single text view follows StunnelIntentService.logData.
 */
package ai.obderel.app.gui;

import ai.obderel.app.R;
import ai.obderel.app.service.StunnelIntentService;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LogFragment extends Fragment {


    public LogFragment() {
        // Required empty public constructor
    }

    static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView logText = view.findViewById(R.id.logtext);
        // With no attached activity, no observer is added and the text stays empty.
        if (getActivity() == null)
            return;
        // The observer is tied to the view lifecycle, not the fragment, so it is removed when the
        // view is destroyed and a recreated view does not stack a second one; each value replaces
        // the whole text.
        StunnelIntentService.logData.observe(getViewLifecycleOwner(), logText::setText);

    }

}
