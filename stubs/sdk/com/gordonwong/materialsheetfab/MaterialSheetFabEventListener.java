// Stand-in for material-sheet-fab's MaterialSheetFabEventListener: onShowSheet is called when the
// sheet starts to show, onHideSheet when it starts to hide.
package com.gordonwong.materialsheetfab;

public abstract class MaterialSheetFabEventListener {

    public void onShowSheet() {
    }

    public void onHideSheet() {
    }
}
