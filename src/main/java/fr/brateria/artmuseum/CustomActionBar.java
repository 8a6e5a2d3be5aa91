/*
 * Widens the title's side padding after the parent action bar lays out its title, so the title
 * stays centred between the visible button groups. Each visible button counts as 48 dp on its
 * side, and both sides get the larger total.
 */
package fr.brateria.artmuseum;

import com.aldenor.orpheodroidui.navigation.BrateriaActionBar;
import com.aldenor.orpheodroidutils.ImageFactory;

public class CustomActionBar extends BrateriaActionBar {

    @Override
    public void updateTitleUi() {
        super.updateTitleUi();

        int leftButtonCount =
                (isMenuVisible ? 1 : 0) +
                (isBackVisible ? 1 : 0);

        int rightButtonCount =
                (isKeyboardVisible ? 1 : 0) +
                (isHomeVisible ? 1 : 0) +
                (isSearchVisible ? 1 : 0) +
                (isSoundVisible ? 1 : 0) +
                (isBleVisible ? 1 : 0) +
                (isMenuPlusVisible ? 1 : 0) +
                (isScanVisible ? 1 : 0) +
                (isCloseVisible ? 1 : 0) +
                (isScoreVisible ? 1 : 0) +
                (isRestartVisible ? 1 : 0);

        int leftPadding = (int) (leftButtonCount * ImageFactory.convertDpToPixel(activityReference.get(), 48));
        int rightPadding = (int) (rightButtonCount * ImageFactory.convertDpToPixel(activityReference.get(), 48));

        // Both sides take the larger value so the title stays centred. For example, if 48 dp
        // converts to 96 px, one left and three right buttons give 96 and 288, so each side gets
        // 288.
        int padding = Math.max(leftPadding, rightPadding);
        viewTitle.setPadding(padding, 0, padding, 0);
    }
}
