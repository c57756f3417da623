/*
 * Builds a vertical, translucent-black panel whose children are rebuilt for one of two screens.
 * effectShow lists sticker buttons after copying the asset stickers into Config.getStickerPath().
 * filterShow lists three beauty checkboxes and six 0-100 sliders. Each control reports through the
 * OnEventListener set on the view, and with a null listener the controls do nothing. Config.init
 * must have run before effectShow, since effectShow asks Config for the sticker folder.
 */
package com.draviria.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The broadcast screen's face filter panel. effectShow lists the stickers in the sticker folder
 * (the app's asset stickers are copied there first); filterShow shows the beauty switches and
 * levels. Its events go to the OnEventListener.
 */
public class KwControlView extends LinearLayout {
    /**
     * Type codes for onBeautyValue. They double as indexes into BEAUTY_VALUE_NAMES, so the two
     * must stay in the same order.
     */
    public static final int SKIN_WHITENING = 0;
    public static final int SKIN_BLEMISH_REMOVAL = 1;
    public static final int SKIN_TENDERNESS = 2;
    public static final int SKIN_SATURATION = 3;
    public static final int EYE_MAGNIFYING = 4;
    public static final int CHIN_SLIMING = 5;
    /**
     * Slider labels, one per type code 0 to 5; filterShow makes one slider per entry and passes
     * its index as the type.
     */
    private static final String[] BEAUTY_VALUE_NAMES = {"미백", "잡티 제거", "혈색", "채도", "눈 확대", "턱 갸름"};

    public interface OnEventListener {
        void onStickerChanged(StickerConfig stickerConfig);

        void onBeautyEnabled(boolean enabled);

        void onBeauty2Enabled(boolean enabled);

        void onBeautyFaceEnabled(boolean enabled);

        /** type: SKIN_WHITENING ... CHIN_SLIMING; progress 0-100 */
        void onBeautyValue(int type, int progress);

        void onClose();
    }

    private OnEventListener onEventListener;

    public KwControlView(Context context) {
        this(context, null);
    }

    public KwControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 0xCC000000 is ARGB black at alpha 0xCC, about 80% opaque.
        setBackgroundColor(0xCC000000);
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public void effectShow() {
        // Rebuilds from scratch on each call, so no earlier controls or selection survive.
        removeAllViews();

        File stickerDir = new File(Config.getStickerPath());
        try {
            // copyAssets keeps existing files, so only missing ones are written. A failure is only
            // logged, and whatever the folder already holds is still listed.
            copyAssets(getContext().getAssets(), "sticker", stickerDir);
        } catch (IOException e) {
            Log.e("KwControlView", "sticker copy failed : " + e.getMessage());
        }

        // The no-sticker button always comes first, ahead of the sorted folders.
        addButton("없음", StickerConfig.NO_STICKER);
        File[] dirs = stickerDir.listFiles();
        if (dirs != null) {
            // All entries share one parent, so sorting the File objects orders them by name and
            // gives a stable button order.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                // Only folders containing a config.json become buttons; a loose file has nothing
                // inside it and is skipped as well.
                if (new File(dir, "config.json").exists()) {
                    addButton(dir.getName(), new StickerConfig(dir.getName()));
                }
            }
        }
        addCloseButton();
        setVisibility(View.VISIBLE);
    }

    public void filterShow() {
        // New checkboxes start unchecked and sliders start at 0, whatever the listener applied
        // before.
        removeAllViews();

        addCheckBox("뷰티", 0);
        addCheckBox("피부 보정", 1);
        addCheckBox("얼굴 보정", 2);

        for (int i = 0; i < BEAUTY_VALUE_NAMES.length; i++) {
            // Copied to a final local so the anonymous listener captures this slider's type rather
            // than the loop variable.
            final int type = i;
            addView(label(BEAUTY_VALUE_NAMES[i]));

            SeekBar seekBar = new SeekBar(getContext());
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are forwarded; progress set from code produces no event.
                    if (fromUser && onEventListener != null) {
                        onEventListener.onBeautyValue(type, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            addView(seekBar);
        }
        addCloseButton();
        setVisibility(View.VISIBLE);
    }

    private TextView label(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    private void addButton(String text, final StickerConfig stickerConfig) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEventListener != null) {
                    onEventListener.onStickerChanged(stickerConfig);
                }
            }
        });
        addView(button);
    }

    private void addCheckBox(String text, final int which) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(text);
        checkBox.setTextColor(Color.WHITE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onEventListener == null) return;
                // which 0 maps to onBeautyEnabled, 1 to onBeauty2Enabled, and any other value to
                // onBeautyFaceEnabled; filterShow passes 0, 1 and 2.
                if (which == 0) {
                    onEventListener.onBeautyEnabled(isChecked);
                } else if (which == 1) {
                    onEventListener.onBeauty2Enabled(isChecked);
                } else {
                    onEventListener.onBeautyFaceEnabled(isChecked);
                }
            }
        });
        addView(checkBox);
    }

    private void addCloseButton() {
        Button button = new Button(getContext());
        button.setText("닫기");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEventListener != null) {
                    onEventListener.onClose();
                }
            }
        });
        addView(button);
    }

    /**
     * Copies the asset folder path into dest, keeping files already there.
     */
    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        // AssetManager.list returns no names for a plain file, and that is how a file is told
        // apart from a folder here.
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            // An existing destination file is left untouched, so files already on disk are not
            // replaced.
            if (!dest.exists()) {
                dest.getParentFile().mkdirs();
                InputStream in = assets.open(path);
                OutputStream out = new FileOutputStream(dest);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
            return;
        }
        // For a folder, the method creates it and recurses into each child. For example, asset
        // sticker/a/config.json is copied to a/config.json under dest.
        dest.mkdirs();
        for (String name : names) {
            copyAssets(assets, path + "/" + name, new File(dest, name));
        }
    }
}
