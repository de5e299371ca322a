package com.renrimex.model;

/**
 * Plain holder for one category's fields from the puzzle list. Every field is public and can be changed.
 */
public class PuzzleData {
    public String categoryId;
    public String displayName;
    public String title;
    public String iconUrl;
    public String imageUrl;

    public PuzzleData(String categoryId, String displayName, String title, String iconUrl, String imageUrl) {
        this.categoryId = categoryId;
        this.displayName = displayName;
        this.title = title;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
    }
}
