// Stand-in for material-sheet-fab's MaterialSheetFab, under the obfuscated names the project uses:
// a() shows the sheet, b() hides it, d() tells whether it is visible. The sheet starts hidden; a
// click on the button shows it (the button hides, the overlay shows), a click on the overlay
// hides it again. The stand-in does not animate or recolour.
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
                a();
            }
        });
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b();
            }
        });
    }

    public void setEventListener(MaterialSheetFabEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void a() {
        if (d()) return;
        if (eventListener != null) eventListener.a();
        fab.hide();
        overlay.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
    }

    public void b() {
        if (!d()) return;
        if (eventListener != null) eventListener.c();
        sheet.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.GONE);
        fab.show();
    }

    public boolean d() {
        return sheet.getVisibility() == View.VISIBLE;
    }
}
