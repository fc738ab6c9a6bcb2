// Stand-in for material-sheet-fab's MaterialSheetFabEventListener, under the obfuscated names the
// project uses: a() is called when the sheet starts to show, c() when it starts to hide.
package com.gordonwong.materialsheetfab;

public abstract class MaterialSheetFabEventListener {

    public void a() {
    }

    public void c() {
    }
}
