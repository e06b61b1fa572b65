package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs a screen as Android would from its launcher entry: the real activity with the app's real
 * services (through ServiceHost), a MediaPlayer shadow that accepts the app's sources (each a
 * minute long) and mounted external storage. Helpers to read and drive the screen.
 */
final class ScreenHost {
    static final int TRACK_MILLIS = 60000;

    final ServiceHost services = new ServiceHost()
            .bindable(AudioService.class, ServiceHost.P + "audio.action.START")
            .bindable(AudioCacheService.class, ServiceHost.P + "AudioCache.action.START");
    private final Intent launchIntent;
    private ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenHost(String screen) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launchIntent = launcherEntry(screen);
        start();
    }

    /** The launcher entry of the manifest whose class is named screen. */
    private static Intent launcherEntry(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    private void start() {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, launchIntent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity = controller.get();
        run(200);
    }

    /** Leaves the screen and opens it again from the launcher. */
    void restart() {
        controller.pause().stop().destroy();
        run(100);
        start();
    }

    /** Leaves the screen and ends the services, so nothing of them answers a later test. */
    void close() {
        controller.pause().stop().destroy();
        services.close();
    }

    /** A configuration change such as a rotation. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        run(200);
    }

    /**
     * A rotation while the managed dialog dialogId shows. Android creates and prepares that dialog
     * again as the new screen restores its state; Robolectric leaves this out, so it is done here.
     */
    void recreateShowing(int dialogId) {
        controller.recreate();
        activity = controller.get();
        Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                ClassParameter.from(int.class, dialogId));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, dialogId), ClassParameter.from(Dialog.class, dialog));
        run(200);
    }

    void run(long millis) {
        services.runFor(millis);
    }

    boolean until(BooleanSupplier done) {
        return services.runUntil(done, 10000);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        run(50);
    }

    void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        run(50);
    }

    /** The options menu as the screen creates and prepares it. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The drawable resource an image button shows. */
    int icon(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The number of rows the list holds (0 without a list). */
    int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    MenuItem refreshItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The text of the ACTION_SEND activity the screen started. */
    String sharedText() {
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for the track info of a row and returns the track-info dialog once it shows. */
    Dialog trackInfoDialog(int position) {
        contextMenu(position, 6);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the app modify system settings, or not (an AppOpsManager mode). */
    void allowWriteSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Picks a set-as-sound item of a row's context menu without write-settings access, accepts the
     * dialog and returns the request for the system's write-settings screen.
     */
    Intent askForTheWriteSettingsScreen(int position, int group) {
        contextMenu(position, group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.mivorio.dev628627.app956934", settings.getDataString());
        return settings;
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view of a row, or null when that view is not shown. */
    String rowText(int position, int id) {
        TextView view = (TextView) row(position).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The item of the row's context menu in group, or null. */
    MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Selects the row's context menu item of group. */
    void contextMenu(int position, int group) {
        activity.onContextItemSelected(contextItem(position, group));
        run(50);
    }

    /** The texts of the window that are shown, in layout order. */
    List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes a picture of the window as PNG. */
    void picture(File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
