package app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;

/**
 * The privacy policy page that SettingsFragment opens; back returns to the settings list.
 */
public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xhdfragment_privacy, container, false);
    }
}
