/*
 * Shows the registration success screen, and when its image is tapped it tells the hosting
 * activity, which must implement RegistrationProgressListener, that registration is finished.
 */
package mobile.app.topitup.UI.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.RegistrationProgressListener;

/**
 * Fragment to be shown on successful Topitup sign up
 */
public class RegistrationSuccessFragment extends Fragment {

    public static final String FRAGMENT_TAG = "RegistrationSuccessFragment";
    private RegistrationProgressListener mRegistrationProgressListener;
    private ImageView mSuccessImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_flashcall_success, container, false);
        mSuccessImage = view.findViewById(R.id.registration_success_img);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast is done once the activity exists; a host that does not implement the listener
        // throws ClassCastException here.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mSuccessImage.setOnClickListener(setupSuccessImageOnClickListener());
    }

    private View.OnClickListener setupSuccessImageOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationProgressListener.onRegistrationFinished();
            }
        };
    }
}
