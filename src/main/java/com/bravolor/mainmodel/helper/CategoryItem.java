/*
 * Category node built on DictItem, holding its parent id, position indexes, item and folder
 * counts, and status flags. Static helpers resolve category drawables by name, with caching and a
 * default folder icon, and provide one shared root category.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.os.Bundle;

import com.bravolor.model.R;

import java.util.HashMap;

public class CategoryItem extends DictItem {
    /**
     * Static cache keyed by resource name, including fallback results, so each name is looked up
     * through getIdentifier at most once per process.
     */
    static private HashMap<String, Integer> iconMap = new HashMap<>();
    static private final int smallIcon = R.drawable.ic_folder_single_small;
    private static final int largeIcon = R.drawable.ic_folder_personal;
    private static CategoryItem root;
    public int parentId;

    public int index_1;
    public int index_2;
    /**
     * This field and isAdded hide the DictItem fields of the same names: code that holds a
     * DictItem-typed reference reads the inherited fields, not these.
     */
    public String searchTitle;
    public int itemCount;
    public int folderCount;
    public boolean hasIcon;
    public boolean isNew;
    public boolean isUpdated;
    public Bundle bundle;
    public boolean isAdded;


    public static int defaultLargeIcon() {
        return largeIcon;
    }

    public static int defaultSmallIcon() {
        return smallIcon;
    }

    /**
     * Example: id 5 with isLarge true looks up "ic_category_large_5"; if no such drawable exists
     * getIdentifier returns 0, and the default large folder icon is cached and returned instead.
     */
    public static int getIcon(int id, boolean isLarge, Context context) {
        String resourceName = isLarge ? "ic_category_large_" + id : "ic_category_" + id;
        if (!iconMap.containsKey(resourceName)) {
            int icon = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            if (icon == 0) {
                icon = isLarge ? CategoryItem.defaultLargeIcon() : CategoryItem.defaultSmallIcon();
            }
            iconMap.put(resourceName, icon);
            return icon;
        } else {
            return iconMap.get(resourceName);
        }
    }

    /**
     * Created lazily with id 0, parentId 0 and folderCount 1; the same instance is returned every
     * time, so changes made to it are seen by all callers.
     */
    public static CategoryItem root() {
        if (root == null) {
            root = new CategoryItem();
            root.folderCount = 1;
            root.id = 0;
            root.parentId = 0;
        }
        return root;
    }

    @Override
    public String toString() {
        return "CategoryItem{" +
                "title='" + title + '\'' +
                ", searchTitle='" + searchTitle + '\'' +
                ", parentId=" + parentId +
                ", index_1=" + index_1 +
                ", index_2=" + index_2 +
                ", itemCount=" + itemCount +
                ", folderCount=" + folderCount +
                ", hasIcon=" + hasIcon +
                ", isNew=" + isNew +
                ", isUpdated=" + isUpdated +
                ", bundle=" + bundle +
                ", isAdded=" + isAdded +
                '}';
    }
}
