/*
 * Checks that a RemoteCommandPicture parsed from snake-case JSON keeps its assistance id and
 * attachment id through writeToParcel and CREATOR. A plain Application is configured, so the test
 * runs without the app's own application class.
 */
package com.dorvano.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * E3, picture gallery: a picture the server names in snake case reaches the full-screen gallery
 * through a parcel with both of its ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteCommandPictureTest {
    @Test
    public void pictureFromServerJsonSurvivesTheParcel() {
        // The keys are snake case, assistance_id and attachment_id, and fromJson returns the
        // filled picture.
        RemoteCommandPicture picture = new RemoteCommandPicture()
                .fromJson("{\"assistance_id\":\"a-17\",\"attachment_id\":\"p-3\"}");

        Parcel parcel = Parcel.obtain();
        picture.writeToParcel(parcel, 0);
        // The read position is reset to the start. Otherwise CREATOR would read from the end of
        // the written data.
        parcel.setDataPosition(0);
        RemoteCommandPicture copy = RemoteCommandPicture.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("a-17", copy.getAssistanceId());
        assertEquals("p-3", copy.getAttachmentId());
    }
}
