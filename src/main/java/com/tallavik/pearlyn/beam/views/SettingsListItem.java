/*
 * Holds one settings row: an image resource id, a description, and whether the row is a toggle.
 * toString returns the description, so code that renders items by toString shows that text.
 */
package com.tallavik.pearlyn.beam.views;

public class SettingsListItem
{
    private int imgResource;
    private String description;
    private boolean isToggle;

    public SettingsListItem(int imgResource, String description, boolean isToggle){
        this.imgResource = imgResource;
        this.description = description;
        this.isToggle = isToggle;
    }

    @Override
    public String toString() {
        return description;
    }

    public int getImgResource() {
        return imgResource;
    }

    public boolean getIsToggle(){
        return isToggle;
    }

}
