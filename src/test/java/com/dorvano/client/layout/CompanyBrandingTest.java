/*
 * Checks that applying a company skin at runtime recolours a screen that is already on display. It
 * reads the home fragment's background before and after AppSkin.applySkin. It then checks that the
 * server counted exactly one skin install and that LayoutResourcesFactory now hands out the skin's
 * text colour.
 */
package com.dorvano.client.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.dorvano.client.application.AppSkin;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.data.Company;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * X3: the company's skin, fetched from the server by AppSkin, recolours the home screen already shown
 * through LayoutResourcesFactory, and the server is told the skin is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyBrandingTest {
    @Test
    public void companySkinRecoloursTheShownHomeScreen() {
        backendstub.BackendServer server = Backend.start();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        // Once the agreement is accepted, the active fragment is the home screen whose view is
        // held below.
        Ui.acceptServiceAgreement(activity);
        View home = activity.getActiveFragment().requireView();
        // The background starts as #F5F5F5, so the later change to #FFFFFF can only come from the
        // skin.
        assertEquals(Color.parseColor("#F5F5F5"), ((ColorDrawable) home.getBackground()).getColor());

        AtomicReference<Company> applied = new AtomicReference<>();
        // The error callback does nothing, so a failed fetch shows up only as the timeout on the
        // next wait.
        AppSkin.applySkin("ACME", new Blocks.Completion<>(applied::set, error -> { }));
        Await.until("the skin applied", 5000, () -> applied.get() != null);
        assertEquals("ACME", AppSkin.getCompanyCode());
        assertNotNull(AppSkin.getTheme());
        Await.until("the server told of the installed skin", 5000,
                () -> server.getStore().companies.get("ACME").skinInstalls == 1);

        Await.until("the home screen recoloured", 3000,
                () -> ((ColorDrawable) home.getBackground()).getColor() == Color.parseColor("#FFFFFF"));
        assertEquals(Color.parseColor("#202020"), LayoutResourcesFactory.getSharedInstance().getTextColor(activity));
    }
}
