package com.ralmevel.simognawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Starts the app under Robolectric: opens each player screen for the track given as -Dtrack (a URL
 * or a file path), chooses "Track info" and prints what it shows. Run with
 * mvn -q test -Dtest=TrackInfoRun -Dtrack=... [-Dtitle=... -Ddescription=...]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRun {

    @Test
    public void run() {
        for (Class<? extends Audioplayer_1602695763_0fcac33a35> screen : Arrays.asList(
                Audioplayer_1602695763_0fcac33a35.class, Audioplayer_1602695762_f6048d3448.class)) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(System.getProperty("track")), "audio/*")
                    .putExtra(Audioplayer_1602695763_0fcac33a35.EXTRA_TITLE, System.getProperty("title"))
                    .putExtra(Audioplayer_1602695763_0fcac33a35.EXTRA_DESCRIPTION, System.getProperty("description"));
            Audioplayer_1602695763_0fcac33a35 activity = Robolectric.buildActivity(screen, intent).setup().get();
            int toasts = ShadowToast.shownToastCount();
            shadowOf(activity).clickMenuItem(R.id.track_info);
            new Host().runUntil(() -> activity.infoText != null || ShadowToast.shownToastCount() > toasts);
            AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
            System.out.println(screen.getSimpleName() + ": " + (dialog == null ? "toast: " + ShadowToast.getTextOfLatestToast()
                    : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()));
        }
    }
}
