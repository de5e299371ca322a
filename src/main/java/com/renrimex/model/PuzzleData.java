package com.renrimex.model;

/**
 * Plain holder for one puzzle's display fields. Every field is public and can be changed.
 */
public class PuzzleData {
    public String title;
    public String imagePath;
    public String thumbPath;
    public String category;
    public String difficulty;

    public PuzzleData(String title, String imagePath, String thumbPath, String category, String difficulty) {
        this.title = title;
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
        this.category = category;
        this.difficulty = difficulty;
    }
}
