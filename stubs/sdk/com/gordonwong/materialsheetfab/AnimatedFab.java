// Stand-in for material-sheet-fab's AnimatedFab: the button the sheet hides while it is open.
package com.gordonwong.materialsheetfab;

public interface AnimatedFab {

    void show();

    void hide();
}
