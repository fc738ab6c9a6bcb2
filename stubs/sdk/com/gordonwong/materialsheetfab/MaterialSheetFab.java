// Stand-in for material-sheet-fab's MaterialSheetFab. The sheet starts hidden; a click on the
// button shows it (the button hides, the overlay shows), a click on the overlay hides it again.
// The stand-in does not animate or recolour.
package com.gordonwong.materialsheetfab;

import android.view.View;

public class MaterialSheetFab<FAB extends View & AnimatedFab> {

    private final FAB fab;
    private final View sheet;
    private final View overlay;
    private MaterialSheetFabEventListener eventListener;

    public MaterialSheetFab(FAB fab, View sheet, View overlay, int sheetColor, int fabColor) {
        this.fab = fab;
        this.sheet = sheet;
        this.overlay = overlay;
        sheet.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet();
            }
        });
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setEventListener(MaterialSheetFabEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void showSheet() {
        if (isSheetVisible()) return;
        if (eventListener != null) eventListener.onShowSheet();
        fab.hide();
        overlay.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
    }

    public void hideSheet() {
        if (!isSheetVisible()) return;
        if (eventListener != null) eventListener.onHideSheet();
        sheet.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.GONE);
        fab.show();
    }

    public boolean isSheetVisible() {
        return sheet.getVisibility() == View.VISIBLE;
    }
}
