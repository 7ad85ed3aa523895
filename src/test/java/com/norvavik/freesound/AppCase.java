package com.norvavik.freesound;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.valmevan.api.Sound;

/**
 * Starts the app as the start command does (AppHost) and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Launches the app and accepts the agreement.
     */
    MainActivity start() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /**
     * Closes the app, which releases the preview player that MainActivity keeps in a static field.
     */
    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    static void settle(BooleanSupplier done) {
        AppHost.settle(done);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        return (T) activity.getVisibleFragment();
    }

    /**
     * Waits until the top screen is a T whose view holds the view id, and returns that view.
     */
    <T extends View> T await(Class<? extends Fragment> screen, int id) {
        settle(() -> screen.isInstance(top()) && top().getView() != null && top().getView().findViewById(id) != null);
        return top().getView().findViewById(id);
    }

    void quickSearch(String text) {
        ((EditText) activity.findViewById(R.id.etQuickSearch)).setText(text);
        click(activity.findViewById(R.id.btnSearch));
    }

    /**
     * The names of the sounds the result screen lists, once it lists them.
     */
    List<String> results() {
        ListView list = await(ResultFragment.class, R.id.lvResults);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((Sound) list.getItemAtPosition(i)).name());
        return names;
    }

    /**
     * Opens the first sound a quick search finds.
     */
    SoundFragment open(String search) {
        quickSearch(search);
        clickRow(await(ResultFragment.class, R.id.lvResults), 0);
        await(SoundFragment.class, R.id.btnPreview);
        return top();
    }

    void click(View view) {
        view.performClick();
        settle(() -> true);
    }

    void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle(() -> true);
    }

    void drawer(int item) {
        activity.mNavigationView.getMenu().performIdentifierAction(item, 0);
        settle(() -> true);
    }

    void back() {
        activity.onBackPressed();
        settle(() -> true);
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
