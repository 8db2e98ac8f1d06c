package com.nordedex.curio.custom;

import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import com.nordedex.curio.answers.CurioEventsFabric;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper {

    // Removes the shiftingMode of the BottomNavigationView.
    // By default, this flag is enabled when the number of menu items is greater than three.
    public static void removeShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view. Any other child throws ClassCastException,
        // which neither catch covers.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // Reads a private field by name through reflection. If the field is missing,
            // NoSuchFieldException is reported before the loop, and the items keep shifting.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Each item must also drop shifting mode. Re-applying its checked state makes it
            // redraw.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            CurioEventsFabric.sendBottomNavException(e);
        } catch (IllegalAccessException e) {
            CurioEventsFabric.sendBottomNavException(e);
        }
    }
}
