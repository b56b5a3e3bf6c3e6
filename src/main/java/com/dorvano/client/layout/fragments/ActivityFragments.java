/*
 * Holds lazily described fragment slots for an activity, each built through a builder passed to
 * jfkit's Optional. Every slot made with newOptional hands its new fragment to the delegate's
 * onPrepareFragment before returning it, so the owner can configure fragments in one place. The
 * delegate is held weakly and may be gone, in which case fragments are returned unprepared.
 */
package com.dorvano.client.layout.fragments;

import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.layout.fragments.common.AboutFragment;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.client.layout.fragments.common.HelpFragment;
import com.dorvano.client.layout.fragments.common.SettingsFragment;
import com.dorvano.client.layout.fragments.common.WelcomeFragment;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Optional;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class ActivityFragments extends AppObject {
  /**
   * Weak so that this object does not keep its delegate alive; getDelegate returns null once the
   * delegate is collected or was never set.
   */
  private WeakReference<Delegate> _delegate;

  public Delegate getDelegate() {
    return Utilities.unwrapObject(_delegate);
  }

  public void setDelegate(final Delegate delegate) {
    _delegate = Utilities.weakWrapObject(delegate);
  }

  public ActivityFragments() {
    super(false);
  }

  /**
   * Subclasses reach this only through newOptional builders; with no delegate the fragment is left
   * as built.
   */
  protected void prepareFragment(Fragment fragment) {
    Delegate delegate = getDelegate();

    if (delegate != null) {
      delegate.onPrepareFragment(this, fragment);
    }
  }

  protected <T extends Fragment> Optional<T> newOptional(final Optional.Builder<T> builder) {
    // The builder closure holds only a weak reference, so the Optional it is stored in does not
    // keep this object strongly reachable through the lambda.
    WeakReference<ActivityFragments> selfReference = new WeakReference<>(this);

    return Optional.newInstance(() -> {
      T fragment = builder.build();

      ActivityFragments self = Utilities.unwrapObject(selfReference);

      // If this object has been collected, the fragment is still returned, just without delegate
      // preparation.
      if (self != null) {
        self.prepareFragment(fragment);
      }

      return fragment;
    });
  }

  public final Optional<AboutFragment> about =
      newOptional(() -> AboutFragment.newInstance(AppFlavor.get().getAboutURI().toString()));

  public final Optional<CompanyAgreementFragment> assistanceCompanyAgreement =
      newOptional(CompanyAgreementFragment::new);

  public final Optional<HelpFragment> help =
      newOptional(() -> HelpFragment.newInstance(AppFlavor.get().getHelpURI().toString()));

  /**
   * Built with Optional.newInstance directly, not newOptional, so the delegate never sees this
   * fragment; it is set up here to show inline rather than as a dialog.
   */
  public final Optional<ImageViewerFragment> imageViewer =
      Optional.newInstance(() -> {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setShowsDialog(false);
        return fragment;
      });

  public final Optional<AgreementFragment> serviceAgreement =
      newOptional(AgreementFragment::new);

  public final Optional<SettingsFragment> settings =
      newOptional(SettingsFragment::new);

  public final Optional<WelcomeFragment> welcome =
      newOptional(WelcomeFragment::new);

  /**
   * Called for each fragment created through newOptional, right after it is built and before the
   * Optional returns it.
   */
  public interface Delegate {
    void onPrepareFragment(ActivityFragments sender, Fragment fragment);
  }
}
