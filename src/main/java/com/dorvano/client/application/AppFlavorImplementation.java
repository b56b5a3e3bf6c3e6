/*
 * Overrides three flavour getters of the clone base class to return null and inherits every other
 * setting from it.
 */
package com.dorvano.client.application;

/**
 * The flavour built into this app (see BuildConfig.FLAVOR): a clone app with the defaults of
 * {@link AppFlavor.CloneImplementation}, no fixed company, the default About page and no
 * rendering licence key.
 */
final class AppFlavorImplementation extends AppFlavor.CloneImplementation {

    /**
     * Adds nothing to the base constructor; all state comes from CloneImplementation.
     */
    AppFlavorImplementation() {
        super();
    }

    @Override
    public String getCompanyCode() {
        // No company is fixed by the flavour; invitations and the user's choice decide it.
        return null;
    }

    @Override
    public String getEvvivoLicenseKey() {
        return null;
    }

    @Override
    public String getAboutURIString() {
        // Empty, so the default About page is used.
        return null;
    }
}
