/*
 * Holds one image's SD card path and whether it is currently selected.
 */
package com.wellator.tools;

public class ImagePickerModel {
    /**
     * 图片SD卡路径
     */
    public String sdcardPath;
    /**
     * 是否被选中，默认为未选中状态
     */
    public boolean isSelected = false;
}
