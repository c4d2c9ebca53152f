// Hands on to the served com.github.machinarius:preferencefragment, which holds this class under another package.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
